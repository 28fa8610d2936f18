/*
 * An image input that also shows or hides the photo controls found in its grandparent view:
 * capture, selector, discard, annotate, progress wheel and metadata info. Each refresh first runs
 * the base count and validation, then picks visibilities from the image count and the waiting
 * state. A read-only flag then hides capture, discard and annotate whatever was asked. setReadOnly
 * only stores that flag and reapplies the visibilities; it does not call the base setReadOnly, so
 * the view's enabled state is left as it was.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.view.InputValidationSettings;

public class UiEditableImage extends UiImage {

    private boolean readOnly;
    protected Boolean isSquare = true;

    public UiEditableImage(Context context) {
        // The casts pick the overload that takes validation settings, passing null for them.
        this(context, (InputValidationSettings) null);
    }

    public UiEditableImage(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public UiEditableImage(Context context, InputValidationSettings inputValidationSettings) {
        super(context, inputValidationSettings);
    }

    public UiEditableImage(Context context, AttributeSet attrs, InputValidationSettings inputValidationSettings) {
        super(context, attrs, inputValidationSettings);
    }

    @Override
    public void showControls(){
        super.showControls();

        int numImages = getNumImages();

        // The capture and discard controls are passed false in every branch, so this class never
        // shows them.
        if(numImages == 0){
            // Hide all controls if there are no images
            showControls
                    (
                            false,
                            false,
                            false,
                            false,
                            false,
                            false
                    );

        } else if(numImages == 1){
            // A single image needs no selector; annotate and info are offered, and the wheel
            // follows the current load.
            showControls
                    (
                            false,
                            false,
                            false,
                            true,
                            getIsWaiting(),
                            true
                    );
        } else {
            // With two or more images, the selector is shown as well, so the user can step between
            // them.
            showControls
                (
                    false,
                    true,
                    false,
                    true,
                    getIsWaiting(),
                    true
                );

        }

    }


    /**
     * Looks up each control by id in the grandparent, the view that holds both the image's
     * container and the controls. Any control that is missing is skipped. When the view is not yet
     * attached, nothing changes.
     */
    protected void showControls(
            Boolean showCamera,
            Boolean showSelector,
            Boolean showDiscardButton,
            Boolean showAnnotateButton,
            Boolean showWaiting,
            Boolean showInfo


    ) {
        ViewGroup mainImageViewContainer = (ViewGroup) getParent();
        if(mainImageViewContainer == null) return;

        ViewGroup topLevelParentView = (ViewGroup)mainImageViewContainer.getParent();
        if(topLevelParentView == null) return;

        ViewGroup cameraControlsContainer = topLevelParentView.findViewById(R.id.imageCaptureControls);
        ViewGroup imageSelectControlsContainer = topLevelParentView.findViewById(R.id.imageSelectionControls);
        View discardButton = topLevelParentView.findViewById(R.id.photoControl_discardImageButton);
        View annotateButton = topLevelParentView.findViewById(R.id.photoControl_annotateImageButton);
        View progressWheel = topLevelParentView.findViewById(R.id.photoControl_waiting);
        ViewGroup imageInfoContainer = topLevelParentView.findViewById(R.id.imageInfoControls);

        if(cameraControlsContainer!=null) {
            int visibility = (showCamera && !readOnly) ? View.VISIBLE : View.GONE;
            cameraControlsContainer.setVisibility(visibility);
        }

        if(imageSelectControlsContainer!=null) {
            int visibility = showSelector ? View.VISIBLE : View.GONE;
            imageSelectControlsContainer.setVisibility(visibility);
        }

        if(discardButton!=null){
            int visibility = (showDiscardButton && !readOnly) ? View.VISIBLE : View.GONE;
            discardButton.setVisibility(visibility);
        }

        if(progressWheel!=null) {
            int visibility = showWaiting ? View.VISIBLE : View.GONE;
            progressWheel.setVisibility(visibility);
        }

        if(annotateButton!=null){
            int visibility = (showAnnotateButton && !readOnly) ? View.VISIBLE : View.GONE;
            annotateButton.setVisibility(visibility);
            // Annotate stays visible during a load but cannot be pressed until the image has
            // finished loading.
            annotateButton.setEnabled(!showWaiting);
        }

        if(imageInfoContainer!=null){
            // Info is shown only when the image on display has a non-empty metadata string, which
            // showImage sets.
            int visibility = showInfo && currentImageHasMetaData? View.VISIBLE : View.GONE;
            imageInfoContainer.setVisibility(visibility);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // Reapplies the visibilities at once, so the read-only rules take effect without a new
        // image.
        showControls();
    }

}
