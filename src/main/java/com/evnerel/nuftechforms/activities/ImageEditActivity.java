/*
 * Full-screen photo editor built on the PhotoEditor library. launch passes the source path and a
 * derived output name, and onCreate loads the image and reads its EXIF data. The toolbar buttons
 * switch between brush, eraser, text, undo and redo, while brush settings and stickers come back
 * through the bottom-sheet callbacks. Saving asks for storage permission and writes to the public
 * Pictures folder when the user preference and storage allow it, or otherwise to the app's
 * internal image folder. It then copies the original EXIF onto the result and finishes with its
 * URI. Back and discard ask about saving only when edits exist.
 */
package com.evnerel.nuftechforms.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.RuggedApplication;
import com.evnerel.nuftechforms.imageeditor.PropertiesBSFragment;
import com.evnerel.nuftechforms.imageeditor.StickerBSFragment;
import com.evnerel.nuftechforms.imageeditor.TextEditorDialogFragment;
import com.evnerel.nuftechforms.managers.LocalStorageController;
import com.evnerel.nuftechforms.util.AndroidImageUtils;
import com.evnerel.nuftechforms.util.UiUtils;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class ImageEditActivity extends BaseActivity implements OnPhotoEditorListener,
        View.OnClickListener,
        PropertiesBSFragment.Properties,
        StickerBSFragment.StickerListener {

    private static final String TAG = ImageEditActivity.class.getSimpleName();

    public static final String EXTRA_IMAGE_PATHS = "extra_image_paths";

    private PhotoEditor mPhotoEditor;
    private PhotoEditorView mPhotoEditorView;
    private PropertiesBSFragment mPropertiesBSFragment;
    private StickerBSFragment mStickerBSFragment;
    /**
     * URI of the file being written, set before the save starts and returned as the activity
     * result on success.
     */
    private Uri mOutputUri;
    /**
     * EXIF data of the source image, read in onCreate and written onto the saved file so its
     * metadata carries over to the edited copy.
     */
    ExifInterface originalMetaData;
    /**
     * File name only; the folder is chosen at save time.
     */
    private String outputFilename;

    /**
     * imagePaths must hold at least one entry: only the first is edited, and an empty list throws
     * at get(0).
     */
    public static void launch(Context context, ArrayList<String> imagePaths) {
        Intent starter = new Intent(context, ImageEditActivity.class);
        starter.putExtra(EXTRA_IMAGE_PATHS, imagePaths);
        // The editor works on the first image and saves it with "_edited" added to its name, as
        // it does for a form's photos.
        String inputFilepath = imagePaths.get(0);
        starter.putExtra("inputFilepath", inputFilepath);
        // Example: /sdcard/a/photo.jpg gives photo_edited.jpg.
        starter.putExtra("outputFilename", FilenameUtils.getBaseName(inputFilepath) + "_edited." + FilenameUtils.getExtension(inputFilepath));
        context.startActivity(starter);
    }

    /**
     * Convenience overload that wraps one path in a list.
     */
    public static void launch(Context context, String imagePath) {
        ArrayList<String> imagePaths = new ArrayList<>();
        imagePaths.add(imagePath);
        launch(context, imagePaths);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        makeFullScreen();
        setContentView(R.layout.activity_edit_image);


        initViews();

        mPropertiesBSFragment = new PropertiesBSFragment();
        mStickerBSFragment = new StickerBSFragment();
        mStickerBSFragment.setStickerListener(this);
        mPropertiesBSFragment.setPropertiesChangeListener(this);

        PhotoEditor.Builder builder = new PhotoEditor.Builder(this, mPhotoEditorView);
        // Lets text added to the image be resized with a pinch.
        builder.setPinchTextScalable(true);
        mPhotoEditor = builder.build();
        mPhotoEditor.setOnPhotoEditorListener(this);
        Intent intent = getIntent();
        // A plain file path parses to a URI without a scheme, and getPath then returns the path
        // unchanged for the metadata read.
        Uri inputUri = Uri.parse(intent.getStringExtra("inputFilepath"));
        outputFilename = intent.getStringExtra("outputFilename");

        mPhotoEditorView.getSource().setImageURI(inputUri);
        originalMetaData = AndroidImageUtils.getMetaData(inputUri.getPath(), inputUri, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_editor, menu);
        return true;
    }

    private void initViews() {
        mPhotoEditorView = findViewById(R.id.photoEditorView);

        ImageView imgUndo = findViewById(R.id.btnUndo);
        imgUndo.setOnClickListener(this);

        ImageView btnRedo = findViewById(R.id.btnRedo);
        btnRedo.setOnClickListener(this);

        ImageView imgBrush = findViewById(R.id.btnBrush);
        imgBrush.setOnClickListener(this);

        ImageView imgEraser = findViewById(R.id.btnEraser);
        imgEraser.setOnClickListener(this);

        ImageView imgText = findViewById(R.id.btnText);
        imgText.setOnClickListener(this);

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and discard are checked separately, and every item is still passed to the
        // superclass afterwards.
        int id = item.getItemId();

        if (id == R.id.editor_action_save) {
            saveImage();
        }

        if (id == R.id.editor_action_discard) {
            promptForSave();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEditTextChangeListener(final View rootView, String text, int colorCode) {
        TextEditorDialogFragment textEditorDialogFragment =
                TextEditorDialogFragment.show(this, text, colorCode);
        textEditorDialogFragment.setOnTextEditorListener((inputText, newColorCode) -> {
            mPhotoEditor.editText(rootView, inputText, newColorCode);
            setCurrentToolText(R.string.label_text);
        });
    }

    private void promptForSave() {
        // With no edits recorded, the editor closes without asking.
        if (!mPhotoEditor.isCacheEmpty()) {
            showSaveDialog();
        } else {
            finishActivity();
        }
    }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
        // The view add, remove and change callbacks only log.
        Log.d(TAG,
                "onAddViewListener() called with: viewType = [" + viewType +
                        "], numberOfAddedViews = [" + numberOfAddedViews + "]");
    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
        Log.d(TAG, "onRemoveViewListener() called with: numberOfAddedViews = [" + numberOfAddedViews + "]");
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        Log.d(TAG, "onStartViewChangeListener() called with: viewType = [" + viewType + "]");
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        Log.d(TAG, "onStopViewChangeListener() called with: viewType = [" + viewType + "]");
    }

    /**
     * Undo and redo buttons take the visibility the editor reports.
     */
    public void onUndoVisibilityChangeListener(int visibility) {
        findViewById(R.id.btnUndo).setVisibility(visibility);
    }

    public void onRedoVisibilityChangeListener(int visibility) {
        findViewById(R.id.btnRedo).setVisibility(visibility);
    }

    @Override
    public void onTouchSourceImage(MotionEvent event) {
    }

    @Override
    public void onClick(View view) {
        boolean eraseModeOn = false;

        // Brush, eraser and text also collapse the floating tools menu; undo, redo and back leave
        // it as it is.
        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnBrush:
                mPhotoEditor.setBrushDrawingMode(true);
                setCurrentToolText(R.string.label_brush);
                mPropertiesBSFragment.show(getSupportFragmentManager(), mPropertiesBSFragment.getTag());
                closeToolsMenu();
                break;
            case R.id.btnEraser:
                mPhotoEditor.brushEraser();
                setCurrentToolText(R.string.label_eraser);
                closeToolsMenu();
                eraseModeOn = true;
                break;
            case R.id.btnRedo:
                mPhotoEditor.redo();
                break;
            case R.id.btnText:
                TextEditorDialogFragment textEditorDialogFragment = TextEditorDialogFragment.show(this);
                textEditorDialogFragment.setOnTextEditorListener((inputText, colorCode) -> {
                    mPhotoEditor.addText(inputText, colorCode);
                    setCurrentToolText(R.string.label_text);
                });
                closeToolsMenu();
                break;
            case R.id.btnUndo:
                mPhotoEditor.undo();
                break;
        }
        // Every button except the eraser re-applies brush drawing mode when it is already on. The
        // eraser tap is left out so that the eraser it just chose is not overridden here.
        if (!eraseModeOn && mPhotoEditor.getBrushDrawableMode()) mPhotoEditor.setBrushDrawingMode(true);
    }

    private void closeToolsMenu() {
        FloatingActionsMenu fam = findViewById(R.id.fab_tools);
        fam.collapse();
    }

    private void saveImage() {
        ImageEditActivity activity = this;
        // All saving work runs inside the permission callback; a denial shows a toast and keeps
        // the editor open.
        checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new IPermissionListener() {
            @Override
            public void permissionGranted() {
                showLoading("Saving...");
                File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuggedApplication.getAppContext());
                // The public Pictures folder is used only when pref_save_photos_to_device is on
                // (it defaults to off) and hasExternalStorage accepts that path. Otherwise the
                // internal image folder is used and created if needed.
                boolean savePhotosToDeviceFilesystem =  prefs.getBoolean ("pref_save_photos_to_device", false)
                        && LocalStorageController.hasExternalStorage(saveDir.getAbsolutePath(), true);
                if (!savePhotosToDeviceFilesystem){
                    saveDir = LocalStorageController.get().getInternalImageDir();
                    saveDir.mkdirs();
                }

                final File file = new File(saveDir.toString(), outputFilename);

                // Set before saving starts so the success callback can return it.
                mOutputUri = Uri.fromFile(file);
                try {
                    // The empty file is created first so a failed save has something to delete. If
                    // creating it throws, the attempt ends before the library writes anything.
                    file.createNewFile();
                    mPhotoEditor.saveAsFile(file.getAbsolutePath(), new PhotoEditor.OnSaveListener() {
                        @Override
                        public void onSuccess(String imagePath) {
                            hideLoading();
                            showSnackbar("Image Saved Successfully");
                            // On success the editor shows the saved file, the media scanner is
                            // notified, the original EXIF is copied on, and the activity finishes
                            // with RESULT_OK and mOutputUri.
                            Uri imageUri = Uri.fromFile(new File(imagePath));
                            mPhotoEditorView.getSource().setImageURI(imageUri);
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                            AndroidImageUtils.copyMetaData(imagePath, originalMetaData);
                            finishActivity(Uri.parse(mOutputUri.toString()));
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            hideLoading();
                            // A failed save removes the partial file and keeps the editor open for
                            // another try.
                            if(file.exists())
                                file.delete();
                            showSnackbar("Failed to save Image");
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }

            @Override
            public void permissionDenied() {
                UiUtils.MakeToast(activity, getResources().getString(R.string.permission_denied_storage));
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save prompt as the discard action.
        promptForSave();
    }

    private void finishActivity() {
        finish();
    }

    private void finishActivity(Uri imageUri) {
        Intent intent = new Intent();
        intent.setData(imageUri);
        // A null URI reports RESULT_CANCELED. The no-argument finishActivity sets no result, so
        // the activity's default result applies.
        setResult(imageUri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    public void onColorChanged(int colorCode) {
        // Brush colour, opacity and size from the properties sheet go straight to the editor.
        mPhotoEditor.setBrushColor(colorCode);
        setCurrentToolText(R.string.label_brush);
    }

    @Override
    public void onOpacityChanged(int opacity) {
        mPhotoEditor.setOpacity(opacity);
        setCurrentToolText(R.string.label_brush);
    }

    @Override
    public void onBrushSizeChanged(int brushSize) {
        mPhotoEditor.setBrushSize(brushSize);
        setCurrentToolText(R.string.label_brush);
    }

    @Override
    public void onStickerClick(Bitmap bitmap) {
        // The chosen sticker is added to the image as a movable view.
        mPhotoEditor.addImage(bitmap);
        setCurrentToolText(R.string.label_sticker);
    }

    // No current-tool label is shown, so this does nothing
    private void setCurrentToolText(int resId) {
    }

    private void showSaveDialog() {
        // Save runs the full save path, Discard closes without saving, and Cancel only closes the
        // dialog and stays in the editor.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you wish to save the changes");
        builder.setPositiveButton("Save", (dialog, which) -> {
            saveImage();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.setNeutralButton("Discard", (dialog, which) -> {
            finishActivity();
        });
        builder.create().show();

    }
}
