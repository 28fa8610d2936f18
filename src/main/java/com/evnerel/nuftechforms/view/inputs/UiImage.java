/*
 * Shows a list of image assets one at a time. Each image loads through Picasso from its local file
 * when that file exists, or else from its remote path, and can be cropped to a centred square.
 * addAsset and removeAsset do not touch the list: they only send a change notification through the
 * InputChangeManager, and the shown list changes only when setAssets is called. Each refresh
 * writes a "current/total" counter into the grandparent view and runs validation. The result
 * appears in an optional error TextView, with a red background highlight while errors are shown. A
 * removed image is held so that an undo can add it back until its snackbar is dismissed.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.model.UpdateOperation;
import com.evnerel.nuftechforms.model.assets.Asset;
import com.evnerel.nuftechforms.model.assets.AssetChangePayload;
import com.evnerel.nuftechforms.model.assets.AssetType;
import com.evnerel.nuftechforms.util.AndroidImageUtils;
import com.evnerel.nuftechforms.util.SaveImageTarget;
import com.evnerel.nuftechforms.view.InputValidationSettings;
import com.evnerel.nuftechforms.view.InputValidator;
import com.evnerel.nuftechforms.view.interfaces.IAssetInput;
import com.evnerel.nuftechforms.view.interfaces.IControlOverlay;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValidatableView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UiImage extends ImageView implements IFormInput, IAssetInput, IControlOverlay, IValidatableView {

    private InputChangeManager mInputHandler = new InputChangeManager();

    /**
     * When true, onMeasure makes the view as tall as it is wide and each load gets a square crop.
     */
    protected Boolean isSquare = true;
    /**
     * A zero-based position into mAssets. It can fall out of range when the list shrinks;
     * showImage clamps it before use.
     */
    protected int currentImageIndex;
    protected List<Asset> mAssets = new ArrayList<>();
    /**
     * Held for undo. It is cleared by undo, by the snackbar closing, or at once when no snackbar
     * is given.
     */
    private Asset removedAsset;
    /**
     * Set when a load starts and cleared only by Picasso's success callback, so a failed load
     * leaves it true.
     */
    private Boolean mIsWaiting = false;
    protected boolean currentImageHasMetaData;
    protected String currentImageMetaDataString;

    // validation
    private View redHighlightView = this;
    private String warningMessage;
    private TextView validationErrorView;
    private boolean showErrors;
    private InputValidator inputValidator;
    private SaveImageTarget imageSaveTarget;
    private OnImageRemovedListener onImageRemovedListener;

    /**
     * Crops a centred square whose side is the shorter edge. For example, 400x300 gives size 300,
     * x 50, y 0. The source bitmap is recycled only when a new one was made. Any exception returns
     * the source unchanged.
     */
    public class SquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            try{
                int size = Math.min(source.getWidth(), source.getHeight());

                int x = (source.getWidth() - size) / 2;
                int y = (source.getHeight() - size) / 2;

                Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
                if (result != source) {
                    source.recycle();
                }
                return result;
            } catch (Exception e){
                return source;
            }
        }

        @Override
        public String key() {
            // Picasso uses this key to tell cached transformed results apart from untransformed
            // ones.
            return "square()";
        }
    }

    public Boolean getIsWaiting() {
        return mIsWaiting;
    }

    public String getCurrentImageMetaDataString() {
        return currentImageMetaDataString;
    }

    public interface OnImageRemovedListener {
        public void onRemoveImage();
    }

    /**
     * A null list becomes empty. If the new list is longer than the old, the index jumps to the
     * last item so the newly added image shows; going from 2 to 3 images sets the index to 2. The
     * list is stored as given, and then the view is refreshed.
     */
    @Override
    public void setAssets(List<Asset> value) {
        if(value==null){
            value = new ArrayList<>();
        }

        if(value.size() > mAssets.size()){
            currentImageIndex = value.size()-1;
        }
        mAssets = value;
        updateView();
    }

    @Override
    public List<Asset> getAssets() {
        return mAssets;
    }

    /**
     * Sends one removal notification per asset; the list itself empties only when setAssets later
     * supplies the result.
     */
    @Override
    public void clearAssets(){
        for(Asset asset : mAssets){
            removeAsset(asset);
        }
    }

    /**
     * Only reports the addition; nothing is shown until setAssets is called with the updated list.
     */
    @Override
    public void addAsset(Asset asset, InputChangeSource source) {
        mInputHandler.notifyAssetChanged(new AssetChangePayload(UpdateOperation.ADD, asset, source));
    }

    public void removeAsset(Asset asset){
        mInputHandler.notifyAssetChanged(new AssetChangePayload(UpdateOperation.REMOVE, asset, InputChangeSource.LOCAL));
    }

    public UiImage(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public UiImage(Context context) {
        this(context, (InputValidationSettings) null);
    }

    /**
     * A null settings object is passed straight to InputValidator, which validate relies on.
     */
    public UiImage(Context context, InputValidationSettings inputValidationSettings) {
        super(context);
        init();
        inputValidator = new InputValidator(inputValidationSettings);
    }

    public UiImage(Context context, AttributeSet attrs, InputValidationSettings inputValidationSettings) {
        super(context, attrs);
        init();
        inputValidator = new InputValidator(inputValidationSettings);
    }

    protected void init(){
        setAdjustViewBounds(true);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With no images, the normal measured height is kept, so an empty input does not take up a
        // square. With images, a 600-pixel width gives 600x600.
        if(isSquare && getNumImages()>0){
            int width  = getMeasuredWidth();
            setMeasuredDimension(width, width);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidate();
    }

    private void showImage(){
        this.showImage(currentImageIndex);
    }

    /**
     * Clamps the index into 0..size-1; for example, 5 with three assets becomes 2. An empty list
     * clamps to 0 and then falls through to clearing the bitmap.
     */
    protected void showImage(int index){

        if((index > mAssets.size()-1)){
            index = mAssets.size()-1;
        }

        if(index<0){
            index = 0;
        }

        if(mAssets.size()>0){

            currentImageIndex = index;

            Asset nextImage = mAssets.get(currentImageIndex);
            String path = getPath(nextImage);

            mIsWaiting = true;

            // With no usable path, the waiting state stays on and the minimum height is set to the
            // current width to reserve square space. It returns before metadata and controls are
            // refreshed.
            if(path == null) {
                mIsWaiting = true;
                setMinimumHeight(getWidth());
                setImageBitmap(null);
                return;
            }

            setMinimumHeight(0);

            File file = new File(path);
            RequestCreator picassoRequest;

            // The path from getPath may be local or remote, so a file that exists is loaded as a
            // file and anything else as a path string.
            if (file.exists()) {
                picassoRequest = Picasso.get().load(file);
            } else {
                picassoRequest = Picasso.get().load(path);
            }

            if(isSquare){
                picassoRequest = picassoRequest.transform(new SquareTransformation());
            }

            // Only success clears the waiting state and refreshes the controls; errors are
            // ignored.
            picassoRequest.into(this, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    setIsWaiting(false);
                }

                @Override
                public void onError(Exception e) {
                }
            });

            // Metadata is read from the same path while the image load is still running, and
            // drives the info control.
            currentImageMetaDataString = AndroidImageUtils.getMetaDataString(path);
            currentImageHasMetaData = !TextUtils.isEmpty(currentImageMetaDataString);

            showControls();

        } else {
            setImageBitmap(null);
        }
    }

    public void setIsWaiting(boolean newIsWaiting ){
        mIsWaiting = newIsWaiting;
        showControls();
    }

    /**
     * Prefers a non-blank local path whose file exists, then a non-blank remote path, and
     * otherwise returns null.
     */
    public String getPath(Asset asset){
        String localPath = asset.getLocalPath();
        if(StringUtils.isNotBlank(localPath)){
            File localFile = new File(localPath);
            if(localFile.exists()) return asset.getLocalPath();
        }

        String remotePath = asset.getRemotePath();
        if(StringUtils.isNotBlank(remotePath)) return remotePath;

        return null;
    }

    /**
     * showImage refreshes the controls only when there are images, so the second call covers an
     * empty list.
     */
    protected void updateView(){
        showImage();
        showControls();
    }

    public void addImage(String fullPath){

        addAsset(Asset.createLocal(AssetType.IMAGE, fullPath), InputChangeSource.LOCAL);
    }

    /**
     * Wraps at the end: with three images, index 2 moves to 0.
     */
    public void nextImage(){
        ++currentImageIndex;
        if(currentImageIndex >= mAssets.size()) currentImageIndex = 0;
        showImage();
    }

    /**
     * Wraps at the start: index 0 moves to size-1. On an empty list that is -1, which showImage
     * clamps.
     */
    public void prevImage() {
        --currentImageIndex;
        if(currentImageIndex < 0) currentImageIndex = mAssets.size()-1;
        showImage();
    }

    /**
     * Nothing happens when the index is past the end. The asset is kept for undo before the
     * removal is reported, and the listener is called only when a message is wanted.
     */
    public void removeImage(boolean displayMessage){
        if(mAssets.size()>currentImageIndex) {
            removedAsset = mAssets.get(currentImageIndex);
            removeAsset(removedAsset);
            if(displayMessage && onImageRemovedListener!=null){
                onImageRemovedListener.onRemoveImage();
            }

        }
    }

    /**
     * Re-adds the held asset as a local change and drops it, so a second undo does nothing.
     */
    public void undoRemoveImage(){
        if(removedAsset!=null){
            addAsset(removedAsset, InputChangeSource.LOCAL);
            removedAsset = null;
        }
    }

    /**
     * The dismiss callback clears the held asset on any dismissal, so Undo works only while the
     * snackbar is up.
     */
    public void showImageRemovedSnackbar(Snackbar snackbar){
        if(snackbar!=null) {
            snackbar.setAction("Undo", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoRemoveImage();
                }
            });
            snackbar.addCallback(new Snackbar.Callback(){
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    removedAsset = null;
                }
            });
        } else {
            removedAsset = null;
        }
    }

    /**
     * Needs at least one image and a valid index, since the list is indexed without a check.
     */
    public String getCurrentImagePath(){
        Asset currentImage = mAssets.get(currentImageIndex);
        return getPath(currentImage);
    }

    public int getNumImages() {return mAssets.size(); }

    /**
     * The base refresh only updates the counter and validation; subclasses add control visibility
     * on top.
     */
    @Override
    public void showControls(){

        updateCount();
        validate();

    }

    /**
     * Shows a one-based counter, so index 1 of 3 gives "2/3". It does nothing until the view sits
     * inside a grandparent that holds the count TextView.
     */
    protected void updateCount() {
        int currentNumber = currentImageIndex + 1;
        int numImages = getNumImages();

        ViewGroup mainImageViewContainer = (ViewGroup) getParent();
        if(mainImageViewContainer == null) return;

        ViewGroup topLevelParent = (ViewGroup)mainImageViewContainer.getParent();
        if(topLevelParent == null) return;

        String count = currentNumber + "/" + numImages;

        TextView countView = topLevelParent.findViewById(R.id.photoControl_imagesCount);
        if(countView == null) return;

        countView.setText(count);

    }

    @Override
    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    @Override
    public void setInputHint(String hint) {
    }

    @Override
    public void setManualInputEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setManualInputEnabled(!readOnly);
    }

    @Override
    public void setShowErrors(boolean show) {
        showErrors = show;
        refreshWarningView();
    }

    /**
     * Reports errors from the stored message whether or not they are being shown.
     */
    @Override
    public boolean getHasErrors() {
        return !TextUtils.isEmpty(warningMessage);
    }

    /**
     * The validator checks this view; a failure stores its message and a pass clears it.
     */
    public void validate() {
        if(!inputValidator.validate(this)){
            setWarningText(inputValidator.getErrorMessage());
        } else {
            setWarningText(null);
        }
    }

    private void setWarningText(String warningText){
        warningMessage = warningText;
        refreshWarningView();
    }

    /**
     * Has no effect until an error view is set. Errors appear only when showErrors is on and a
     * message exists; otherwise the text is cleared and the highlight becomes transparent.
     */
    private void refreshWarningView(){

        if(validationErrorView!=null) {
            if (showErrors && !TextUtils.isEmpty(warningMessage)) {
                validationErrorView.setText(warningMessage);
                validationErrorView.setVisibility(View.VISIBLE);
                redHighlightView.setBackgroundColor(getResources().getColor(R.color.red_validation_highlight));
            } else {
                validationErrorView.setText("");
                validationErrorView.setVisibility(View.GONE);
                redHighlightView.setBackgroundColor(Color.argb(0,0,0,0));
            }
        }
    }

    public void setValidationErrorView(TextView errorView) {
        setValidationErrorView(errorView, this);
    }

    /**
     * The background view takes the red highlight; the one-argument form highlights this image.
     */
    public void setValidationErrorView(TextView errorView, View backgroundView) {
        validationErrorView = errorView;
        redHighlightView = backgroundView;
    }

    public void setImageSaveTarget(SaveImageTarget imageSaveTarget){
        this.imageSaveTarget = imageSaveTarget;
    }

    public void clearImageSaveTarget(){
        this.imageSaveTarget = null;
    }

    public void  setOnImageRemovedListener(OnImageRemovedListener listener){
        this.onImageRemovedListener = listener;
    }
}
