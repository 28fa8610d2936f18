/*
 * Static helpers that turn camera or gallery images into resized, upright JPEG files while keeping
 * key EXIF data. Callers create a target with createImageFile, decode a path or content URI with
 * power-of-two subsampling, rotate by the EXIF orientation tag, scale with resizeImage and write
 * with saveBitmap. Re-encoding with Bitmap.compress writes no EXIF, so metadata must be read with
 * getMetaData before saving and put back afterwards with copyMetaData. Date tags use the EXIF
 * "yyyy:MM:dd HH:mm:ss" form, and getMetaDataString turns them, plus any coordinates, into display
 * text.
 */
package com.evnerel.nuftechforms.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;
import androidx.loader.content.CursorLoader;

import com.evnerel.nuftechforms.managers.LocalStorageController;
import com.evnerel.nuftechforms.view.inputs.UiImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AndroidImageUtils
{
    /**
     * Writes the bitmap as a quality-100 JPEG to filePath, replacing any existing file. A null
     * bitmap raises IOException, so callers handle it in the same catch as a write failure.
     */
    public static void saveBitmap(Bitmap bitmap, String filePath) throws IOException
    {
        if (bitmap == null){
            throw new IOException("Bitmap is null, cannot save");
        }
        FileOutputStream out = new FileOutputStream(filePath);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
        out.close();
    }

    //NOTE: this does not fix rotation issues, for that must call AndroidImageUtils.fixImageRotation()
    public static Bitmap loadImage(String sourcePath, int targetRes)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the image bounds into options and allocates no pixels,
            // so the sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourcePath, options);
            int scale = 1;
            // Doubles scale while one more halving would keep both sides at or above targetRes.
            // For a 4000x3000 file and targetRes 800, scale stops at 2 because 3000/2/2 = 750 is
            // below 800, which gives a 2000x1500 bitmap.
            while (options.outWidth / scale / 2 >= targetRes && options.outHeight / scale / 2 >= targetRes)
            {
                scale *= 2;
            }
            BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
            scaledOptions.inSampleSize = scale;

            // Returns null when the file cannot be decoded. The catch below also turns errors such
            // as running out of memory into null.
            return BitmapFactory.decodeFile(sourcePath, scaledOptions);
        }
        catch (Throwable ex)
        {
            AndroidLogHelper.d("AndroidImageManager", "Cannot load image" + ex.getMessage());
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the same subsampling as the path overload but reads through the content resolver.
     * Unlike that overload, it also applies the EXIF rotation before returning.
     */
    public static Bitmap loadImage(Uri inputSrc, int size, Activity activity)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            ContentResolver cr = activity.getContentResolver();
            InputStream inputStream = cr.openInputStream(inputSrc);
            // With inJustDecodeBounds set, this call returns no pixels and only fills options. It
            // also consumes the stream, so a second stream is opened below.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (inputStream != null)
            {
                inputStream.close();
            }

            int scale = 1;
            while (options.outWidth / scale / 2 >= size && options.outHeight / scale / 2 >= size)
            {
                scale *= 2;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;

            try (InputStream inputStream2 = cr.openInputStream(inputSrc))
            {
                bitmap = BitmapFactory.decodeStream(inputStream2, null, options2);
            }
            return fixImageRotation(bitmap, inputSrc, activity);
        }
        catch (Throwable ex)
        {
            AndroidLogHelper.d("AndroidImageManager", "Cannot load image" + ex.getMessage());
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Creates an empty .jpg in the public Pictures folder when savePhotosToDevice is true and that
     * folder is writable. Otherwise it uses the app's internal image folder, creating it if
     * absent.
     */
    public static File createImageFile(boolean savePhotosToDevice) throws IOException
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";

        File destinationDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (savePhotosToDevice && LocalStorageController.hasExternalStorage(destinationDirectory.getAbsolutePath(), true) == false)
        {
            savePhotosToDevice = false;
            AndroidLogHelper.d("file", "Cannot write to external folder");
        }

        if (savePhotosToDevice == false)
        {
            destinationDirectory = LocalStorageController.get().getInternalImageDir();
            destinationDirectory.mkdirs();
        }

        AndroidLogHelper.d("file",destinationDirectory.getAbsolutePath());
        // createTempFile adds a unique part after the timestamp prefix, so two calls in the same
        // second still get different files. The file already exists on return, so a failed save
        // must delete it.
        return File.createTempFile(imageFileName, ".jpg", destinationDirectory);
    }

    /**
     * Recycles source after building the rotated copy, so callers must use only the returned
     * bitmap.
     */
    public static Bitmap rotateImage(Bitmap source, int angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedImage = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotatedImage;
    }

    public static Bitmap fixImageRotation(Bitmap srcBitmap, String imagePath)
    {
        try
        {
            ExifInterface ei = new ExifInterface(imagePath);
            // Only the three pure rotations are handled. Mirrored or other orientation values, and
            // a missing tag, leave the bitmap unchanged.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    srcBitmap = AndroidImageUtils.rotateImage(srcBitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    srcBitmap = AndroidImageUtils.rotateImage(srcBitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    srcBitmap = AndroidImageUtils.rotateImage(srcBitmap, 270);
                    break;
            }
        }
        catch (Exception exc)
        {
            // Any read failure is logged, and the bitmap is returned as it was passed in.
            LogHelper.warning("Error fixing image rotation", exc);
        }

        return srcBitmap;
    }

    public static Bitmap fixImageRotation(Bitmap srcBitmap, Uri imageUri, Activity activity)
    {
        try
        {
            // A null path skips the file read, and an empty path makes the constructor throw
            // inside the try. Either way ei stays null for the fallback below.
            String imagePath = getImagePathFromUri(imageUri, activity);

            ExifInterface ei = null;
            try
            {
                if (imagePath != null)
                {
                    ei = new ExifInterface(imagePath);
                }
            }
            catch (Exception ex)
            {
            }

            // The stream fallback runs only on API 24 and above. On older versions no rotation is
            // applied when the path cannot be read.
            if (imagePath == null || ei == null)
            {
                //if the exif information can't be read from the path, read it through the content resolver instead
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    try (InputStream inputStream = activity.getContentResolver().openInputStream(imageUri))
                    {
                        ei = new ExifInterface(inputStream);
                    }
                }
            }

            if (ei != null)
            {
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        srcBitmap = AndroidImageUtils.rotateImage(srcBitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        srcBitmap = AndroidImageUtils.rotateImage(srcBitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        srcBitmap = AndroidImageUtils.rotateImage(srcBitmap, 270);
                        break;
                }
            }
        }
        catch (Exception exc)
        {
            LogHelper.warning("Error fixing image rotation", exc);
        }

        return srcBitmap;
    }

    //NOTE: this is only required to get the image path for the purpose of exif data extraction
    public static String getImagePathFromUri(Uri _uri, Activity activity)
    {
        if (_uri != null)
        {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            CursorLoader cl = new CursorLoader(activity, _uri, filePathColumn, null, null, null);
            // loadInBackground runs the query synchronously on the calling thread.
            Cursor imagecursor = cl.loadInBackground();
            // Returns "" rather than null when the query yields no cursor, and returns null only
            // for a null uri. getColumnIndexOrThrow throws when the provider has no DATA column.
            String imagePath = "";

            if (imagecursor != null)
            {
                int column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                imagecursor.moveToFirst();
                imagePath = imagecursor.getString(column_index);
                imagecursor.close();
            }

            return imagePath;
        }

        return null;
    }

    /**
     * Scales so the longer side equals maxResolution, keeping the aspect ratio. For example,
     * 2000x1500 with 800 gives ratio 0.4 and 800x600. Smaller images are enlarged, so 400x300 also
     * becomes 800x600, and square images take the height branch.
     */
    public static Bitmap resizeImage(Bitmap source, int maxResolution)
    {
        Bitmap resizedImage;

        try
        {
            int width = source.getWidth();
            int height = source.getHeight();
            float ratio;
            if (width > height)
            {
                ratio = (float)maxResolution / (float)width;
            }
            else
            {
                ratio = (float)maxResolution / (float)height;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            // source is not recycled, so both bitmaps stay alive until the caller drops the old
            // one.
            resizedImage = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        catch (Exception e)
        {
            //we don't throw any errors here - just return the source image
            e.printStackTrace();
            resizedImage = source;
        }

        return resizedImage;
    }

    public static ExifInterface getMetaData(Uri inputSrc, Activity activity)
    {
        String imagePath = getImagePathFromUri(inputSrc, activity);
        return getMetaData(imagePath, inputSrc, activity);
    }

    /**
     * Tries the file path first. It reads through the content resolver only when that path raises
     * FileNotFoundException and both inputSrc and activity are given. Any other IOException yields
     * null.
     */
    public static ExifInterface getMetaData(String imagePath, Uri inputSrc, Activity activity)
    {
        try
        {
            return new ExifInterface(imagePath);
        }
        catch (FileNotFoundException ex)
        {
            //if the image path is invalid, we revert to trying to read the meta data via the content resolver
            if (inputSrc != null && activity != null)
            {
                try (InputStream inputStream = activity.getContentResolver().openInputStream(inputSrc))
                {
                    return new ExifInterface(inputStream);
                }
                catch (Exception ex2)
                {
                    ex2.printStackTrace();
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public static void copyMetaData(String destinationImagePath, ExifInterface metaData)
    {
        // With no metadata there is nothing to copy, and the destination file is left untouched.
        if (metaData == null)
        {
            return;
        }

        try
        {
            // The orientation tag is not in this list. Pixels already turned by fixImageRotation
            // are therefore not turned again by viewers that honour that tag.
            List<String> metaDataTagsToCopy = new ArrayList<>();
            metaDataTagsToCopy.add(ExifInterface.TAG_DATETIME);
            metaDataTagsToCopy.add(ExifInterface.TAG_GPS_DATESTAMP);
            metaDataTagsToCopy.add(ExifInterface.TAG_GPS_ALTITUDE);
            metaDataTagsToCopy.add(ExifInterface.TAG_GPS_ALTITUDE_REF);
            metaDataTagsToCopy.add(ExifInterface.TAG_GPS_LATITUDE);
            metaDataTagsToCopy.add(ExifInterface.TAG_GPS_LATITUDE_REF);
            metaDataTagsToCopy.add(ExifInterface.TAG_GPS_LONGITUDE);
            metaDataTagsToCopy.add(ExifInterface.TAG_GPS_LONGITUDE_REF);
            metaDataTagsToCopy.add(ExifInterface.TAG_GPS_PROCESSING_METHOD);
            metaDataTagsToCopy.add(ExifInterface.TAG_GPS_TIMESTAMP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                //these tags are only copied on >= 7.0
                metaDataTagsToCopy.add(ExifInterface.TAG_DATETIME_DIGITIZED);
                metaDataTagsToCopy.add(ExifInterface.TAG_DATETIME_ORIGINAL);
            }

            ExifInterface destinationExif = new ExifInterface(destinationImagePath);
            for (String tag : metaDataTagsToCopy)
            {
                String attributeValue = metaData.getAttribute(tag);
                // Tags absent from the source are skipped rather than cleared on the destination.
                if (attributeValue != null)
                {
                    destinationExif.setAttribute(tag, attributeValue);
                }
            }
            // saveAttributes rewrites the destination file. A failure is only printed, which
            // leaves the image without the copied tags.
            destinationExif.saveAttributes();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public static String getCurrentImageMetaDataString(UiImage uiImage)
    {
        return uiImage.getCurrentImageMetaDataString();
    }

    public static String getMetaDataString(String imagePath)
    {
        try
        {
            // Paths starting with "http" are treated as remote and yield null, as does an
            // unreadable file. The ExifInterface overload, by contrast, returns "" when no date
            // parses.
            if (!imagePath.startsWith("http"))
            {
                ExifInterface metaData = new ExifInterface(imagePath);
                return getMetaDataString(metaData);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static String getMetaDataString(ExifInterface metaData)
    {
        // Returns "" when there is no parsable date. Coordinates are appended only when a date was
        // found and getLatLong succeeds, giving "Date & Time:" and the yyyy-MM-dd HH:mm:ss value,
        // then optionally a blank line and "Coordinates:" with (lat, long).
        String metaDataText = "";
        String exifDateStr;
        // On API 24 and above the original capture time is read; on older versions the generic
        // date/time tag is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            exifDateStr = metaData.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        }
        else
        {
            exifDateStr = metaData.getAttribute(ExifInterface.TAG_DATETIME);
        }

        Date exifDate = parseExifDate(exifDateStr);
        if (exifDate != null)
        {
            metaDataText = "Date & Time:\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(exifDate);

            float[] latLong = new float[2];
            if (metaData.getLatLong(latLong))
            {
                metaDataText += "\n\nCoordinates:\n(" + latLong[0] + ", " + latLong[1] + ")";
            }
        }

        return metaDataText;
    }

    private static Date parseExifDate(String exifDateString)
    {
        if (TextUtils.isEmpty(exifDateString))
        {
            return null;
        }

        // EXIF dates use colons between the date parts, as in this pattern. Null, empty or
        // malformed strings give null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        try
        {
            return sdf.parse(exifDateString);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    //formats the date as an exif date string, the counterpart of parseExifDate
    public static String getExifDate(Date date)
    {
        // Formats in the device's default time zone, matching how parseExifDate reads the value
        // back.
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(date);
    }

    //manually populates TAG_DATETIME with the current date, as well as TAG_DATETIME_ORIGINAL on >= 7.0
    public static void manuallyPopulateDateMetaData(ExifInterface metaData)
    {
        // Only the in-memory object changes. The date reaches a file only when this object is
        // later passed to copyMetaData.
        if (metaData == null)
        {
            return;
        }

        String sCurrentDate = getExifDate(Calendar.getInstance().getTime());
        metaData.setAttribute(ExifInterface.TAG_DATETIME, sCurrentDate);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            metaData.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, sCurrentDate);
        }
    }
}
