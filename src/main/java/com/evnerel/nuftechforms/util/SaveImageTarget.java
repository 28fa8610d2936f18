/*
 * Picasso target that writes the loaded bitmap to a new image file, reports the outcome to
 * AndroidImageManager, and then clears the waiting state of the UiImage that asked for it. Success
 * goes to imageSavedForEditCallBack along with the activity. A load failure or an IOException goes
 * to imageSaveFailedCallback.
 */
package com.evnerel.nuftechforms.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.evnerel.nuftechforms.view.inputs.UiImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;

public class SaveImageTarget implements Target {

    private Activity mActivity;
    private final UiImage mReturnTarget;

    public SaveImageTarget(Activity activity, UiImage returnTarget) {
        mActivity = activity;
        mReturnTarget = returnTarget;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

        File savedImage = null;

        try {
            savedImage = AndroidImageUtils.createImageFile(true);
            AndroidImageUtils.saveBitmap(bitmap, savedImage.getAbsolutePath());
            AndroidImageManager.get().imageSavedForEditCallBack(mActivity, savedImage);

            stopLoaderOnImage();
            // Returning here keeps the failure callback below from also running after a successful
            // save.
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // savedImage is still null if creating the file threw; otherwise it is the file that
        // failed to be written.
        AndroidImageManager.get().imageSaveFailedCallback(savedImage);
        stopLoaderOnImage();

    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        AndroidImageManager.get().imageSaveFailedCallback(null);
        stopLoaderOnImage();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    private void stopLoaderOnImage() {
        if (mReturnTarget != null) {
            mReturnTarget.setIsWaiting(false);
            mReturnTarget.clearImageSaveTarget();
        }
    }
}
