package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;

import com.evnerel.nuftechforms.view.InputValidationSettings;

/**
 * Editable image that can also take and pick photos, up to a maximum number of images.
 */
public class UiPhoto extends UiEditableImage {

    private int maxPhotos = 10;

    public UiPhoto(Context context, InputValidationSettings inputValidationSettings) {
        super(context, inputValidationSettings);
    }

    public void setMaxPhotos(int maxPhotos) {
        this.maxPhotos = maxPhotos;
    }

    /**
     * Used as the picker's selection limit. It is 0 or less once the field is full.
     */
    public int getRemainingPhotoCount() {
        return maxPhotos - getNumImages();
    }

    /**
     * Same visibilities as UiEditableImage, except that the capture controls show while more
     * photos may be added, and a photo can be deleted.
     */
    @Override
    public void showControls() {
        super.showControls();

        int numImages = getNumImages();

        showControls
                (
                        getRemainingPhotoCount() > 0,
                        numImages > 1,
                        numImages > 0,
                        numImages > 0,
                        numImages > 0 && getIsWaiting(),
                        numImages > 0
                );
    }
}
