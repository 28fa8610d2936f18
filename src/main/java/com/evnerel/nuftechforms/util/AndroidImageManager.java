package com.evnerel.nuftechforms.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.esafirm.imagepicker.features.ImagePicker;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.RuggedApplication;
import com.evnerel.nuftechforms.activities.BaseActivity;
import com.evnerel.nuftechforms.activities.ImageEditActivity;
import com.evnerel.nuftechforms.view.inputs.UiImage;
import com.evnerel.nuftechforms.view.inputs.UiPhoto;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class to handle functionality around selecting and saving photos/images
 */
public class AndroidImageManager
{
    /**
     * Lazily created single instance; the pending request maps live here between dispatching an
     * intent and handling its result.
     */
    private static AndroidImageManager instance;

    public static final String EDIT_INTENT_EXTRA_KEY_INPUT_FILENAME = "inputFilename";
    public static final String EDIT_INTENT_EXTRA_KEY_INPUT_FILEPATH = "inputFilepath";
    public static final String EDIT_INTENT_EXTRA_KEY_OUTPUT_FILENAME = "outputFilename";

    /**
     * Both maps are keyed by request code, so each code holds one pending request and a new
     * dispatch with the same code replaces the old entry.
     */
    private HashMap<Integer, UiImage> returnTargets;
    private HashMap<Integer, File> targetFiles;

    //we limit photos received from the camera/gallery to a certain size, this does mean that we lose resolution
    private static final int STANDARD_IMAGE_SIZE = 800;

    private AndroidImageManager()
    {
        returnTargets = new HashMap<>();
        targetFiles = new HashMap<>();
    }

    public static AndroidImageManager get()
    {
        if (instance == null)
        {
            instance = new AndroidImageManager();
        }

        return instance;
    }

    /**
     * Returns and removes the target, or null if nothing is registered under the key.
     */
    private UiImage removeReturnTarget(int key)
    {
        if (returnTargets.containsKey(key))
        {
            UiImage uiImage = returnTargets.get(key);
            returnTargets.remove(key);
            return uiImage;
        }

        return null;
    }

    //retrieves a target, does not remove it
    private UiImage getReturnTarget(int key)
    {
        if (returnTargets.containsKey(key))
        {
            return returnTargets.get(key);
        }

        return null;
    }

    private File RemoveTargetFile(int key)
    {
        if (targetFiles.containsKey(key))
        {
            File file = targetFiles.get(key);
            targetFiles.remove(key);
            return file;
        }

        return null;
    }

    /**
     * Does nothing, not even a toast, unless the activity is a BaseActivity.
     */
    public void DispatchTakePictureIntent(final Activity activity, final UiImage returnTarget, final int requestCode)
    {
        if (activity instanceof BaseActivity)
        {
            BaseActivity baseActivity = (BaseActivity)activity;

            String requiredPermissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            baseActivity.checkPermission(requiredPermissions, new BaseActivity.IPermissionListener()
            {
                @Override
                public void permissionGranted()
                {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuggedApplication.getAppContext());
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Only camera captures honour the save-to-device preference (default false);
                    // gallery picks always pass false.
                    DispatchGetPictureIntent(takePictureIntent, activity, returnTarget, requestCode, sp.getBoolean("pref_save_photos_to_device", false));
                }

                @Override
                public void permissionDenied()
                {
                    UiUtils.MakeToast(activity, activity.getResources().getString(R.string.permission_denied));
                }
            });
        }
    }

    public void DispatchChoosePictureIntent(final Activity activity, final UiImage returnTarget, final int requestCode)
    {
        if (activity instanceof BaseActivity)
        {
            BaseActivity baseActivity = (BaseActivity)activity;
            String requiredPermissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            baseActivity.checkPermission(requiredPermissions, new BaseActivity.IPermissionListener()
            {
                @Override
                public void permissionGranted()
                {
                    int maxSelection;
                    // A UiPhoto caps the selection at its remaining photo count; any other image
                    // input takes a single image.
                    if (returnTarget instanceof UiPhoto)
                    {
                        UiPhoto uiPhoto = (UiPhoto)returnTarget;
                        maxSelection = uiPhoto.getRemainingPhotoCount();
                    }
                    else
                    {
                        maxSelection = 1;
                    }

                    final String TOOLBAR_TITLE = "Select folder";
                    Intent choosePictureIntent = ImagePicker.create(activity)
                            .limit(maxSelection)
                            .showCamera(false)
                            .folderMode(true)
                            .toolbarFolderTitle(TOOLBAR_TITLE).theme(R.style.ImagePickerTheme)
                            .getIntent(activity);

                    DispatchGetPictureIntent(choosePictureIntent, activity, returnTarget, requestCode, false);
                }

                @Override
                public void permissionDenied()
                {
                    UiUtils.MakeToast(activity, activity.getResources().getString(R.string.permission_denied_storage));
                }
            });
        }
    }

    /**
     * Returns silently without registering anything if no app can handle the intent; when the
     * target file cannot be created, the user is told.
     */
    private void DispatchGetPictureIntent(Intent getPictureIntent, Activity activity, UiImage returnTarget, int requestCode, boolean saveToDevice)
    {
        if (getPictureIntent.resolveActivity(activity.getPackageManager()) != null)
        {
            File imageFile = createTargetFile(saveToDevice);

            if (imageFile != null)
            {
                Uri fileUri = Uri.fromFile(imageFile);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    getPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                }
                else {
                    File outputFile = new File(fileUri.getPath());
                    Uri authUrl = FileProvider.getUriForFile(activity.getApplicationContext(), "com.evnerel.nuftechforms.provider.files", outputFile);
                    getPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, authUrl);
                }

                getPictureIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                //keep references of what we need to handle the response
                returnTargets.put(requestCode, returnTarget);
                targetFiles.put(requestCode, imageFile);

                activity.startActivityForResult(getPictureIntent, requestCode);
            }
            else
            {
                onImageSaveError(null);
            }
        }
    }

    /**
     * Returns null when the file cannot be created; callers treat null as "don't dispatch".
     */
    private File createTargetFile(boolean saveToDevice)
    {
        File imageFile = null;
        try
        {
            imageFile = AndroidImageUtils.createImageFile(saveToDevice);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return imageFile;
    }

    /**
     * 1888 must match the request code passed to DispatchTakePictureIntent. Target and file are
     * both removed up front, so a failed attempt is never retried.
     */
    public Uri onPhotoTaken()
    {
        File imageFile = null;

        //TakePicture action (request code 1888) retrieve the ui target & image file
        UiImage takePictureTarget = removeReturnTarget(IntentCodes.IMAGE_CAPTURE_REQUEST_CODE);
        imageFile = RemoveTargetFile(IntentCodes.IMAGE_CAPTURE_REQUEST_CODE);

        if (takePictureTarget == null || imageFile == null)
        {
            //target is null which can happen if the activity for result cycle gets killed on low memory, or the target is not implemented correctly
            onImageSaveError(null);
            return null;
        }

        String filePath = imageFile.getAbsolutePath();

        //retrieve image exif info, saving the bitmap below clears out the actual EXIF data so this is used to recreate it
        ExifInterface metaData = AndroidImageUtils.getMetaData(filePath, null, null);

        Bitmap bm = AndroidImageUtils.loadImage(filePath, STANDARD_IMAGE_SIZE);

        //note: the image file already exists at this point, so on failure we delete the file
        if (bm == null)
        {
            onImageSaveError(imageFile);
            return null;
        }

        // Rotation is applied to the pixels before saving; copyMetaData does not copy the
        // orientation tag, so the saved file is not rotated a second time.
        bm = AndroidImageUtils.fixImageRotation(bm, filePath);
        // Scales the longer side to exactly 800, e.g. a 2000x1500 decode becomes 800x600; smaller
        // images are scaled up.
        bm = AndroidImageUtils.resizeImage(bm, STANDARD_IMAGE_SIZE);
        try
        {
            AndroidImageUtils.saveBitmap(bm, filePath);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            onImageSaveError(imageFile);
            return null;
        }

        //if the meta data has no date timestamp we manually populate it with the current date,
        //other metadata (coordinates for example) is kept and copied to the image along with it
        if (metaData != null)
        {
            // manuallyPopulateDateMetaData only changes the in-memory object; copyMetaData below
            // is what writes it to the file.
            if (TextUtils.isEmpty(metaData.getAttribute(ExifInterface.TAG_DATETIME)))
            {
                AndroidImageUtils.manuallyPopulateDateMetaData(metaData);
            }
        }

        // A null metaData is allowed here; copyMetaData returns without touching the file.
        AndroidImageUtils.copyMetaData(filePath, metaData);

        takePictureTarget.addImage(imageFile.getAbsolutePath());

        return Uri.fromFile(imageFile);
    }

    //callback for having images chosen from the gallery
    public void onImagesChosen(ArrayList<Uri> imageSrcUriList, Activity activity)
    {
        for (int i = 0; i < imageSrcUriList.size(); i++)
        {
            Uri imageSrcUri = imageSrcUriList.get(i);

            //request code 3888 is used for choosing images
            UiImage chooseTarget = getReturnTarget(IntentCodes.IMAGE_CHOOSE_REQUEST_CODE);
            File imageFile = RemoveTargetFile(IntentCodes.IMAGE_CHOOSE_REQUEST_CODE);
            if (chooseTarget == null || imageFile == null)
            {
                //target is null which can happen if the activity for result cycle gets killed on low memory, or the target is not implemented correctly
                onImageSaveError(null);
                return;
            }

            Bitmap bm = AndroidImageUtils.loadImage(imageSrcUri, STANDARD_IMAGE_SIZE, activity);
            if (bm == null)
            {
                AndroidLogHelper.d("AndroidImageManager", "Cannot load image");
                onImageSaveError(imageFile);
                return;
            }

            ExifInterface metaData = AndroidImageUtils.getMetaData(imageSrcUri, activity);

            bm = AndroidImageUtils.resizeImage(bm, STANDARD_IMAGE_SIZE);

            String filePath = imageFile.getAbsolutePath();
            try
            {
                AndroidImageUtils.saveBitmap(bm, filePath);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                onImageSaveError(imageFile);
                return;
            }

            AndroidImageUtils.copyMetaData(filePath, metaData);

            chooseTarget.addImage(filePath);

            if (i < imageSrcUriList.size() - 1)
            {
                //we use the same key in the request map but create a new file for the next chosen image
                //note the current file is removed before saving, so if this fails, we won't try and save the previous one again
                imageFile = createTargetFile(false);

                // If no new file can be created, the next iteration finds no file and stops
                // through onImageSaveError(null).
                if (imageFile != null)
                {
                    targetFiles.put(IntentCodes.IMAGE_CHOOSE_REQUEST_CODE, imageFile);
                }
            }
            else
            {
                //clear others
                removeReturnTarget(IntentCodes.IMAGE_CHOOSE_REQUEST_CODE);
            }
        }
    }

    /**
     * Deletes the partial file if one exists and always shows the toast, even for a null file.
     */
    public void onImageSaveError(File imageFile)
    {
        if (imageFile != null)
        {
            if (imageFile.exists())
            {
                imageFile.delete();
            }
        }

        UiUtils.MakeToast("Couldn't save image, is your device storage full?");
    }

    /**
     * 2888 must match the code used in launchEditor and onEditComplete.
     */
    public void DispatchEditImageIntent(Activity activity, UiImage uiImage)
    {
        //request code 2888 is used for editing images
        returnTargets.put(IntentCodes.IMAGE_EDIT_REQUEST_CODE, uiImage);

        String imagePath = uiImage.getCurrentImagePath();
        if (StringUtils.isBlank(imagePath))
        {
            return;
        }

        File imageFile = new File(imagePath);

        if (ImageUtils.isRemotePath(imagePath))
        {
            //need to save remote images to local storage before we try to edit them
            uiImage.setIsWaiting(true);
            SaveImageTarget saveImageTarget = new SaveImageTarget(activity, uiImage);
            // Picasso holds targets only weakly, so the UiImage keeps this reference to stop the
            // target being collected before the download finishes.
            uiImage.setImageSaveTarget(saveImageTarget);

            Picasso.get().load(imagePath).into(saveImageTarget);

            //we return after starting saving the image, once that process finishes the editor is launched from the save callback
            return;
        }

        launchEditor(activity, imageFile);
    }

    //callback from editor activity being finished
    public void onEditComplete(Intent intent)
    {
        UiImage uiImage = removeReturnTarget(IntentCodes.IMAGE_EDIT_REQUEST_CODE);
        String outputFilePath = intent.getData().getPath();
        if (uiImage != null)
        {
            uiImage.removeImage(false);
            uiImage.addImage(outputFilePath);
        }
    }

    public void imageSavedForEditCallBack(Activity activity, File imageFile)
    {
        launchEditor(activity, imageFile);
    }

    public void imageSaveFailedCallback(File imageFile)
    {
        onImageSaveError(imageFile);
        AndroidLogHelper.d("edit", "Failed to save image locally, cannot start editor");
    }

    private void launchEditor(Activity activity, File imageFile)
    {
        AndroidLogHelper.d("edit", "Launching editor : " + imageFile.getPath());
        Intent intent = getEditImageIntent(activity, imageFile);
        activity.startActivityForResult(intent, IntentCodes.IMAGE_EDIT_REQUEST_CODE);
    }

    /**
     * The output name is derived from the input, e.g. "photo.jpg" gives "photo_edited.jpg"; a name
     * with no extension gives "photo_edited." with a trailing dot.
     */
    public Intent getEditImageIntent(Activity activity, File inputFile)
    {
        String inputFilename = inputFile.getName();
        String inputFilepath = inputFile.getAbsolutePath();

        String fileExtension = FilenameUtils.getExtension(inputFilename);
        String filenameWithoutExtension = FilenameUtils.removeExtension(inputFilename);
        String outputFilename = filenameWithoutExtension + "_edited" + "." + fileExtension;

        Intent editIntent = new Intent(activity, ImageEditActivity.class);
        editIntent.putExtra(EDIT_INTENT_EXTRA_KEY_INPUT_FILENAME, inputFilename);
        editIntent.putExtra(EDIT_INTENT_EXTRA_KEY_INPUT_FILEPATH, inputFilepath);
        editIntent.putExtra(EDIT_INTENT_EXTRA_KEY_OUTPUT_FILENAME, outputFilename);

        return editIntent;
    }

    /**
     * fetch() only warms Picasso's cache; nothing is displayed.
     */
    public void preloadImages(List<String> imagePaths)
    {
        for (String imagePath : imagePaths)
        {
            Picasso.get().load(imagePath).fetch();
        }
    }
}
