/*
 * Builds and wires the Android views that capture form field values. getFieldView picks an input
 * widget from the field's "type" parameter. setupInput then attaches any data set, fills the
 * widget with the stored value as a REMOTE change, applies error display and text-type rules,
 * re-announces the current state and locks read-only fields. createControlOverlay and
 * setupControlOverlay add an optional companion layout whose buttons act on that input, and
 * attachInputListeners subscribes to the input's changes to update form title metadata and pass
 * local edits to FormActivity.saveFieldState. The activity, inflater, form and form metadata are
 * captured once in the constructor and shared by every later call.
 */
package com.evnerel.nuftechforms.view;

import android.Manifest;
import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.MapView;
import com.google.android.material.snackbar.Snackbar;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.activities.BaseActivity;
import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.fragments.formelement.FormInputFragment;
import com.evnerel.nuftechforms.managers.DataSetManager;
import com.evnerel.nuftechforms.model.ChangePayload;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.model.ValueChangePayload;
import com.evnerel.nuftechforms.model.assets.Asset;
import com.evnerel.nuftechforms.model.assets.AssetChangePayload;
import com.evnerel.nuftechforms.model.assets.AssetType;
import com.evnerel.nuftechforms.model.forms.interfaces.IDataSetConsumer;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.IMetadata;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.model.network.FieldAssetChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FieldChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FieldValueChangeEventArgs;
import com.evnerel.nuftechforms.util.ActivityTags;
import com.evnerel.nuftechforms.util.AndroidImageManager;
import com.evnerel.nuftechforms.util.AndroidLogHelper;
import com.evnerel.nuftechforms.util.DatasetIterator;
import com.evnerel.nuftechforms.util.IntentCodes;
import com.evnerel.nuftechforms.util.LogHelper;
import com.evnerel.nuftechforms.util.ParamUtils;
import com.evnerel.nuftechforms.util.RepeaterHelper;
import com.evnerel.nuftechforms.util.ScanUtils;
import com.evnerel.nuftechforms.util.UiUtils;
import com.evnerel.nuftechforms.view.inputs.UiCheckbox;
import com.evnerel.nuftechforms.view.inputs.UiColourButton;
import com.evnerel.nuftechforms.view.inputs.UiDraw;
import com.evnerel.nuftechforms.view.inputs.UiEditableImage;
import com.evnerel.nuftechforms.view.inputs.UiImage;
import com.evnerel.nuftechforms.view.inputs.UiLocation;
import com.evnerel.nuftechforms.view.inputs.UiPhoto;
import com.evnerel.nuftechforms.view.inputs.UiRating;
import com.evnerel.nuftechforms.view.inputs.UiScribble;
import com.evnerel.nuftechforms.view.inputs.UiSegment;
import com.evnerel.nuftechforms.view.inputs.UiSignature;
import com.evnerel.nuftechforms.view.inputs.UiSlider;
import com.evnerel.nuftechforms.view.inputs.UiSpinner;
import com.evnerel.nuftechforms.view.inputs.UiSwitch;
import com.evnerel.nuftechforms.view.inputs.UiText;
import com.evnerel.nuftechforms.view.interfaces.IAssetInput;
import com.evnerel.nuftechforms.view.interfaces.IBarcodeInput;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValidatableView;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one activity and one form per instance, and every view it builds uses that activity as its
 * context and that activity's inflater.
 */
public class FormElementViewFactory {

    /**
     * Logging tag taken from the runtime class name, used by the permission and value-change error
     * logs below.
     */
    final String TAG = getClass().getName();

    FragmentActivity mActivity;
    private LayoutInflater mInflater;
    private IForm mForm;
    private IMetadata mFormMetadata;
    /**
     * Starts false and is changed only by setShowErrorsInFields, so it must be set before
     * setupInput runs to affect the views created afterwards.
     */
    private boolean showErrorsInFields;

    /**
     * A null form leaves both mForm and mFormMetadata null, while the activity and inflater are
     * always set.
     */
    public FormElementViewFactory(FragmentActivity activity, IForm form){
        this.mActivity = activity;
        this.mInflater = LayoutInflater.from(activity);

        if(form != null) {
            this.mForm = form;

            this.mFormMetadata = form.getMetadata();
        }
    }

    public FragmentActivity getActivity(){
        return this.mActivity;
    }

    public IForm getForm(){
        return this.mForm;
    }

    /**
     * createInputView - Create the "Input" control to be used when capturing a field value
     * @param field - Source data field
     * @return control
     */
    public View createInputView(final IField field){
        // getFieldView chooses and constructs the widget from the field parameters, and setupInput
        // then fills and configures it, so the returned view already shows the stored value.
        IFormInput fieldView = getFieldView(field);

        if(fieldView != null){
            setupInput(field, fieldView);
        }

        // Every input class built by getFieldView is cast to View here, so each of them must be an
        // Android View.
        return (View) fieldView;
    }

    public View createRepeaterView(ISection section) {
        return mInflater.inflate(R.layout.section_repeater, null, false);
    }

    private IFormInput getFieldView(final IField field){
        // Type names are compared case-insensitively below. A missing or blank "type" becomes
        // "text", which, like any unrecognised type, ends in the UiText branch at the bottom.
        String type = ParamUtils.GetValue(field.getParams(), "type");
        if(StringUtils.isBlank(type)) type = "text";

        // Built once per field but passed only to the location, signature, photo, image and text
        // inputs; the other widgets are constructed without validation settings.
        InputValidationSettings validationSettings = new InputValidationSettings(field);

        if(type.equalsIgnoreCase("location")) {
            return new UiLocation(this.mActivity, validationSettings);
        }

        if(type.equalsIgnoreCase("signature")) {
            return new UiSignature(this.mActivity, validationSettings);
        }

        if(type.equalsIgnoreCase("checkbox")) {
            return new UiCheckbox(this.mActivity);
        }

        if(type.equalsIgnoreCase("switch")) {
            return new UiSwitch(this.mActivity);
        }

        // Both "photo" and "photoUrl" produce the same photo input.
        if(type.equalsIgnoreCase("photo") || type.equalsIgnoreCase("photoUrl")) {
            UiPhoto photoInput = new UiPhoto(this.mActivity, validationSettings);
            // A result of -1 is taken as not set and replaced with 10, so a field without
            // maxPhotos allows up to 10 photos, while maxPhotos=3 gives 3.
            int maxPhotos = ParamUtils.GetIntValue(field, "maxPhotos");
            photoInput.setMaxPhotos(maxPhotos == -1 ? 10 : maxPhotos);
            return photoInput;
        }

        if(type.equalsIgnoreCase("image")) {
            return new UiEditableImage(this.mActivity, validationSettings);
        }

        if(type.equalsIgnoreCase("colourButton")) {
            return new UiColourButton(this.mActivity);
        }

        if(type.equalsIgnoreCase("slider")) {
            UiSlider slider = new UiSlider(this.mActivity);

            // Both bounds are optional, and a null result leaves the slider's own default in
            // place.
            Integer minValue = ParamUtils.GetIntValueOrNull(field, "minimum");
            Integer maxValue = ParamUtils.GetIntValueOrNull(field, "maximum");

            // The minimum is applied only on Android O (API 26) or newer, so older devices ignore
            // "minimum" while still honouring "maximum".
            if(minValue != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                slider.setMin(minValue);
            }

            if(maxValue != null){
                slider.setMax(maxValue);
            }

            return slider;
        }
        if(type.equalsIgnoreCase("rating")) {
            return new UiRating(this.mActivity);
        }

        if(type.equalsIgnoreCase("spinner")) {
            return new UiSpinner(this.mActivity);
        }

        if(type.equalsIgnoreCase("segment")) {
            final UiSegment segmentInput = new UiSegment(this.mActivity);
            // Unlike the slider, this uses GetIntValue, and its result goes to setMaxPerLine
            // unchanged, including the -1 that the photo branch treats as absent.
            Integer maxPerLine = ParamUtils.GetIntValue(field, "maxPerLine");
            segmentInput.setMaxPerLine(maxPerLine);

            return segmentInput;
        }

        // Fallback for "text" and for every type not matched above.
        UiText textInput = new UiText(this.mActivity, validationSettings);

        // Prefix and suffix are set only when non-empty, so an empty parameter keeps the widget's
        // defaults.
        String fieldPrefix = ParamUtils.GetValue(field, "prefix");
        if(!TextUtils.isEmpty(fieldPrefix)){
            textInput.setPrefixText(fieldPrefix);
        }

        String fieldSuffix = ParamUtils.GetValue(field, "suffix");
        if(!TextUtils.isEmpty(fieldSuffix)){
            textInput.setSuffixText(fieldSuffix);
        }

        // Decimal places are applied only when a "decimals" parameter yields an integer; otherwise
        // the text input keeps its own setting.
        Integer decimalPlaces = ParamUtils.GetIntValueOrNull(field, "decimals");
        if(decimalPlaces != null){
            textInput.setDecimalPlaces(decimalPlaces);
        }

        return textInput;
    }

    /**
     * The order matters. The data set is attached before populate, so the stored value is set on
     * an input that already holds its data. Error and text settings follow, the current state is
     * then re-emitted through the input handler, and read-only is applied last.
     */
    public void setupInput(IField field, IFormInput view){
        // If the field is flagged as linked to a data set, attempt to set here...
        if (ParamUtils.HasKey(field, "dataset")) {

            String datasetName = ParamUtils.GetValue(field, "dataset");
            this.initializeDataSet(view, datasetName);
        }

        // Populate values (if already present)
        this.populate(field, view);

        if(view instanceof IValidatableView && this.showErrorsInFields){

            // Error display is suppressed for fields whose collectionId names a repeater template
            // section anywhere in the form. For example, a field with collectionId "items" and a
            // repeat template section with slug "items" never gets setShowErrors here.
            boolean isRepeater = false;

            String collectionId = ParamUtils.GetValue(field.getParams(), "collectionId");

            // Scans every section of every page, and once isRepeater is true no later section
            // resets it.
            for(IPage page: this.mForm.getPages()){
                for (ISection section : page.getSections()){
                    if(section.getSlug().equals(collectionId)) {
                        if (RepeaterHelper.isRepeaterTemplate(section)) {
                            isRepeater = true;
                        }
                    }
                }
            }

            // Reached only when showErrorsInFields is true, so this always passes true.
            if(!isRepeater){
                ((IValidatableView) view).setShowErrors(this.showErrorsInFields);
            }
        }

        // If the field is a Simple text input...
        if(view instanceof UiText){
            // setupTextField treats an absent textType as "line".
            String textType = ParamUtils.GetValue(field, "textType");
            setupTextField(this.mActivity, (UiText) view, textType);
        }

        // Checkbox and switch labels come from the field name.
        if(view instanceof UiCheckbox) {
            ((UiCheckbox)view).setText(field.getName());
        }

        if(view instanceof UiSwitch) {
            ((UiSwitch)view).setText(field.getName());
        }

        if(view instanceof IAssetInput) {
            // Initialize the view with it's real set of assets...
            IAssetInput assetView = (IAssetInput)view;
            // Pushes the assets just loaded by populate through the handler so its subscribers see
            // the current set.
            view.getFormInputHandler().notifyAssetsChanged(assetView.getAssets());
        }

        if(view instanceof IValueInput){
            // Initialize the view with it's real value...
            IValueInput valueInput = (IValueInput) view;
            // Value inputs are handled the same way: the value written by populate is announced
            // again to the handler's subscribers.
            view.getFormInputHandler().notifyValueChanged(valueInput.getInputValue());
        }

        // Read-only is applied after populate, so stored values are still written into inputs that
        // end up locked.
        if(getFieldReadOnly(field)) {
            view.setReadOnly(true);
        }
    }

    /**
     * A field is read-only when it has a "formula" or "useValueFrom" parameter, whatever their
     * values. Otherwise only a "readonly" parameter that ParamUtils.toBoolean reads as true locks
     * it. For example, formula present with readonly=false gives true, and neither key with
     * readonly=true also gives true.
     */
    private boolean getFieldReadOnly(IField field) {
        boolean result = ParamUtils.HasKey(field, "formula");

        if(!result) {
            result = ParamUtils.HasKey(field, "useValueFrom");
        }

        if(!result && ParamUtils.HasKey(field, "readonly")) {
            result = ParamUtils.toBoolean(ParamUtils.GetValue(field, "readonly"));
        }

        return result;
    }

    /**
     * Affects only views passed to later setupInput calls; views already set up keep their
     * setting.
     */
    public void setShowErrorsInFields(boolean showErrors) {
        this.showErrorsInFields = showErrors;
    }

    /**
     * Each matching check overwrites the layout chosen by an earlier one, so the last match wins.
     * A signature field with barcodeEnabled=true gets the barcode overlay, not the signature one.
     * The method returns null when nothing matches, and the overlay is inflated without a parent.
     */
    public View createControlOverlay(IFormElement element, View control){
        Integer overlayLayoutResourceId = null;

        // Check for options at the Field level...
        if (element instanceof IField) {
            try {
                // UiSignature and UiDraw share the signature overlay layout.
                if (control != null && control instanceof UiSignature) {
                    overlayLayoutResourceId = R.layout.control_overlay_signature;
                }
                if (control != null && control instanceof UiDraw) {
                    overlayLayoutResourceId = R.layout.control_overlay_signature;
                }
                if (control != null && control instanceof UiScribble) {
                    overlayLayoutResourceId = R.layout.control_overlay_scribble;
                }

                if (control != null && control instanceof UiEditableImage) {
                    overlayLayoutResourceId = R.layout.control_overlay_editable_image;
                }

                // Basic handling of the requirement for 'Location' selection
                if (control != null && control instanceof UiLocation) {
                    overlayLayoutResourceId = R.layout.control_overlay_location;
                }

                // Basic handling of the requirement for 'Barcode' selection
                if (ParamUtils.CheckParamsForValue(element.getParams(), "barcodeEnabled", "true") ||
                        ParamUtils.CheckParamsForValue(element.getParams(), "barcodeOnly", "true")) {
                        // Either barcodeEnabled or barcodeOnly set to "true" selects the barcode
                        // overlay, whatever control was matched before.
                        overlayLayoutResourceId = R.layout.control_overlay_barcode;
                }
            } catch (NullPointerException e){
                // Keep the layout resolved before the failing check
            }
        }

        // Handle Repeater section headers
        if (element instanceof ISection) {
            // Sections get an overlay only when their type is "repeat", compared
            // case-insensitively.
            String type = ParamUtils.GetValue(element.getParams(), "type");
            if(type.equalsIgnoreCase("repeat")) {
                overlayLayoutResourceId = R.layout.control_overlay_repeater;
            }
        }

        // Finally add a button for capture on Page elements (eg auto-confirmation)
        if (element instanceof IPage) {
            // Pages get an overlay only for type "confirmation", which setupControlOverlay wires
            // to FormActivity.onConfirmation.
            String type = ParamUtils.GetValue(element.getParams(), "type");
            if(type.equalsIgnoreCase("confirmation")) {
                overlayLayoutResourceId = R.layout.control_overlay_confirmation;
            }
        }

        View overlayView = null;

        if(overlayLayoutResourceId != null){
            overlayView = this.mInflater.inflate(overlayLayoutResourceId, null, false);
            // The overlay is wired before it is returned, so callers receive it with its listeners
            // already attached.
            this.setupControlOverlay(element, overlayView, control);
        }

        return overlayView;
    }

    /**
     * Dispatches on the concrete input class. The location, scribble, editable image and barcode
     * branches return early, while the signature and draw branch does not, so the later checks
     * still run after it.
     */
    private void setupControlOverlay(IFormElement element, View overlayView, final View inputView){
        List<IParameter> elementParams = element.getParams();

        // Basic handling of the requirement for 'Location' selection
        if(inputView instanceof UiLocation){

            // The location input handles the button click itself, and manual entry is turned off
            // so the value comes only through the overlay controls.
            final View locButton = overlayView.findViewById(R.id.control_overlay_location_button);
            final UiLocation locationInput = (UiLocation)inputView;
            locButton.setOnClickListener(locationInput);
            ((IFormInput)inputView).setManualInputEnabled(false);

            MapView mapView = overlayView.findViewById(R.id.control_overlay_location_mapview);
            ImageButton clearLocationButton = overlayView.findViewById(R.id.control_overlay_ClearLocationButton);
            TextView noNetworkTextView = overlayView.findViewById(R.id.control_overlay_no_network_textview);

            // The map, clear button and no-network label all live in the overlay layout and are
            // handed to the input, which drives them from then on.
            locationInput.setMapView(mapView);
            locationInput.setClearButton(clearLocationButton);
            locationInput.setNoNetworkTextView(noNetworkTextView);

            return;
        }

        if(inputView instanceof UiScribble){
            final UiScribble scribbleInput = (UiScribble)inputView;
            // The clear button is found by a tag string from resources rather than by id.
            ImageButton clearSigButton = overlayView.findViewWithTag(this.mActivity.getResources().getString(R.string.tag_formpagefield_clearsigbutton));
            clearSigButton.setOnClickListener(view -> scribbleInput.clear());

            return;
        }

        // Signature and draw inputs do not collect strokes in place. Their button opens a separate
        // scribble dialog, and its result replaces the input's assets.
        if((inputView instanceof UiSignature) || (inputView instanceof UiDraw)){
            // Add a button to use the overlay
            final View overlayToUse = overlayView;
            TextView validationTV = overlayToUse.findViewById(R.id.control_overlay_signature_validation_label);

            //Dictate to the 'control overlay' where we would like the error message to be displayed
            ((UiImage)inputView).setValidationErrorView(validationTV, overlayToUse);

            // Configure button...
            ImageButton sigOverlayButton = overlayToUse.findViewById(R.id.control_overlay_signature_sign_button);
            // Storage read and write permissions are checked on every tap, and the dialog opens
            // only after BaseActivity reports them granted. This requires the host activity to be
            // a BaseActivity.
            sigOverlayButton.setOnClickListener(
                    view -> ((BaseActivity) mActivity).checkPermission(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new BaseActivity.IPermissionListener() {
                                @Override
                                public void permissionGranted() {
                                    try {
                                        // A new UiScribble is created for each dialog, so strokes
                                        // from an earlier dialog are never shown again.
                                        final UiScribble scribble = new UiScribble(mActivity);
                                        final FormInputFragment fragment = FormInputFragment.newInstance(scribble, null);
                                        fragment.show(mActivity.getSupportFragmentManager(), ActivityTags.DIALOG_SIGNATURE_TAG);
                                        // The first listener accepts the drawing and the second
                                        // cancels it; both close the dialog.
                                        fragment.setClickListeners(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {

                                                        // Get the signature image
                                                        String sigImage = scribble.getInputValue();
                                                        // The scribble's value becomes a local SIGNATURE
                                                        // asset. The assets are cleared first, so after
                                                        // accepting the field holds this one signature only.
                                                        Asset asset = Asset.createLocal(AssetType.SIGNATURE, sigImage);

                                                        ((IAssetInput)inputView).clearAssets();
                                                        ((IAssetInput) inputView).addAsset(asset, InputChangeSource.LOCAL);

                                                        fragment.dismiss();
                                                    }
                                                }, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        ((IAssetInput) inputView).clearAssets();
                                                        // Cancelling removes any signature the field already
                                                        // held, not only the unsaved drawing.
                                                        fragment.dismiss();
                                                    }
                                                }
                                        );
                                    } catch (IllegalStateException ex) {
                                        // An IllegalStateException while building or showing the
                                        // dialog is logged, and the tap otherwise has no effect.
                                        Log.w(TAG, "Couldn't handle permission grant", ex);
                                    }
                                }

                                @Override
                                public void permissionDenied() {
                                    // When permission is refused the user sees a toast and the
                                    // field is left unchanged.
                                    UiUtils.MakeToast(mActivity, mActivity.getResources().getString(R.string.permission_denied_storage));
                                }
                            })
            );
        }

        // Editable image inputs get a full photo toolbar, with errors routed to the overlay's
        // validation label.
        if(inputView instanceof UiEditableImage){

            // Configure button...
            TextView validationLabel = overlayView.findViewById(R.id.image_validation_label);

            //Dictate to the 'control overlay' where we would like the error message to be displayed
            ((UiImage)inputView).setValidationErrorView(validationLabel);

            final ImageButton takeImageButton = overlayView.findViewById(R.id.photoControl_takeImageButton);
            final ImageButton selectImageButton = overlayView.findViewById(R.id.photoControl_selectImageButton);
            ImageButton prevImageButton = overlayView.findViewById(R.id.photoControl_prevImageButton);
            ImageButton nextImageButton = overlayView.findViewById(R.id.photoControl_nextImageButton);
            ImageButton removeImageButton = overlayView.findViewById(R.id.photoControl_discardImageButton);
            ImageButton annotateImageButton = overlayView.findViewById(R.id.photoControl_annotateImageButton);
            ImageButton imageInfoButton = overlayView.findViewById(R.id.photoControl_imageInfo);

            // photoType "picker" hides the camera button and "camera" hides the picker button. Any
            // other value, or none, shows both.
            Boolean isSelectOnly = ParamUtils.CheckParamsForValue(elementParams, "photoType", "picker");
            Boolean isCaptureOnly = ParamUtils.CheckParamsForValue(elementParams, "photoType", "camera");
            boolean allowCapture = !isSelectOnly;
            boolean allowSelection = !isCaptureOnly;

            takeImageButton.setVisibility(allowCapture ? View.VISIBLE : View.GONE);
            selectImageButton.setVisibility(allowSelection ? View.VISIBLE : View.GONE);

            // If a ClassCastException is thrown while wiring, it is logged at debug level and the
            // buttons not yet reached keep no listeners.
            try {
                final UiImage image = (UiImage)inputView;
                takeImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Capture and selection both go through the shared AndroidImageManager,
                        // given the activity, the target image input and a request code.
                        AndroidImageManager.get().DispatchTakePictureIntent(mActivity, image, IntentCodes.IMAGE_CAPTURE_REQUEST_CODE);
                    }
                });

                selectImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AndroidImageManager.get().DispatchChoosePictureIntent(mActivity, image, IntentCodes.IMAGE_CHOOSE_REQUEST_CODE);
                    }
                });

                prevImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        image.prevImage();
                    }
                });

                nextImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        image.nextImage();
                    }
                });

                removeImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        image.removeImage(true);
                    }
                });

                // After a removal, a long "Image deleted" snackbar is shown on the activity's
                // content view. If that view cannot be found, null is passed to
                // showImageRemovedSnackbar.
                image.setOnImageRemovedListener(() -> {
                    // Show a simple undo option 'Snackbar'...
                    Snackbar snackBar = null;
                    View selectionView = mActivity.findViewById(android.R.id.content);

                    if (selectionView != null) {
                        snackBar = Snackbar.make(selectionView, "Image deleted", Snackbar.LENGTH_LONG);
                        snackBar.show();
                    }

                    image.showImageRemovedSnackbar(snackBar);
                });

                annotateImageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Annotation passes the current image input to AndroidImageManager's edit
                        // intent, and the info button opens a metadata dialog for the same input.
                        AndroidImageManager.get().DispatchEditImageIntent(mActivity, image);
                    }
                });

                imageInfoButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UiUtils.showImageMetaDataDialog(mActivity, image);
                    }
                });
            } catch( ClassCastException ex ){
                AndroidLogHelper.d("viewFactory", "Class cast exception setting up image view");
            }

            // This return keeps editable images out of the barcode and page branches below.
            return;
        }

        // Handle Barcode specific configuration
        if(inputView instanceof IBarcodeInput && overlayView != null) {

            // Handle an 'Only' input types..
            if (ParamUtils.CheckParamsForValue(elementParams, "barcodeOnly", "true")) {
                ((IFormInput) inputView).setManualInputEnabled(false);
            }

            // Configure BARCODE button...
            final View overlayToUse = overlayView;
            // With barcodeOnly=true, typing was disabled above, so the value can only come from
            // scanning. The scan button is shown and wired only if the layout contains it, and it
            // starts a scan that reports back to this barcode input.
            View barcodeButton = overlayToUse.findViewById(R.id.ScanButton);
            if (barcodeButton != null) {
                barcodeButton.setVisibility(View.VISIBLE);
                barcodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScanUtils.StartBarcodeScan((IBarcodeInput)inputView, mActivity);
                    }
                });
            }

            // Returning here means a barcode input never reaches the page branch.
            return;
        }

        // Handle any Page level capture of overlay data, e.g. Button Taps
        if (element instanceof IPage) {
            // Pages reach this point with the confirmation overlay, whose button calls
            // FormActivity.onConfirmation; in any other activity the tap does nothing.
            View confirmButton = overlayView.findViewById(R.id.control_overlay_confirmation_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActivity instanceof FormActivity) {
                        ((FormActivity) mActivity).onConfirmation();
                    }
                }
            });
        }
    }

    /**
     * The formTitle parameter marks a field whose value becomes the form's main or sub identifier.
     * Both flags are computed once here and captured by the observer.
     */
    public void attachInputListeners(IField field, final IFormInput input, TextView valueDisplayView){
        List<IParameter> fieldParams = field.getParams();

        // "formTitle"="main" sets only the main identifier, and "sub" only the sub identifier.
        Boolean fieldIdentMain = ParamUtils.CheckParamsForValue(fieldParams, "formTitle", "main");
        Boolean fieldIdentSub = ParamUtils.CheckParamsForValue(fieldParams, "formTitle", "sub");

        // Listen for Value Change events from the input row, Add tracking info to the field object
        ObserveValueChange(mActivity, this.mFormMetadata, field, input, valueDisplayView, fieldIdentMain, fieldIdentSub);
    }

    /**
     * Mirrors the input's value into a separate TextView. The view is first given the current
     * value, then updated on every later ValueChangePayload; asset payloads are ignored.
     */
    public void subscribeValueDisplayView(IFormInput view, final TextView valueViewToUpdate){

        Observer<ChangePayload> valueObserver = new Observer<ChangePayload>() {
            // Kept so that onComplete can dispose of the subscription received in onSubscribe.
            private Disposable subscription;

            @Override
            public void onSubscribe(Disposable subscription) {
                this.subscription = subscription;
            }

            @Override
            public void onNext(ChangePayload payload) {
                if(payload instanceof ValueChangePayload) {
                    ValueChangePayload valuePayload = (ValueChangePayload) payload;
                    valueViewToUpdate.setText(valuePayload.getValue());
                }
            }

            // Errors are swallowed, leaving the display at its last value.
            @Override
            public void onError(Throwable e) { }

            @Override
            public void onComplete() {
                if(this.subscription != null){
                    this.subscription.dispose();
                }
            }
        };

        // With no display view, nothing is subscribed at all.
        if(valueViewToUpdate != null){
            // Listen for updates and add to the value view...
            if (view instanceof IValueInput){
                valueViewToUpdate.setText(((IValueInput)view).getInputValue());
            }

            // Uses subscribeTracked, while ObserveValueChange uses subscribe.
            view.getFormInputHandler().subscribeTracked(valueObserver);
        }
    }

    /**
     * populate - populate any 'View' controls with the stored data value(s)
     * @param data - Source data field
     * @param view - View control
     */
    private void populate(IField data, IFormInput view){
        // Non-blank stored values are written as they are, and null or blank ones become "", for
        // example "  " is written as "". Both are tagged REMOTE, so ObserveValueChange does not
        // save them back.
        String fieldValue = data.getValue();

        if(view instanceof IValueInput){
            final IValueInput valueInput = (IValueInput)view;

            if(StringUtils.isNotBlank(fieldValue)){
                // Mark the input as a REMOTE change, i.e. loaded from a DB Value...
                valueInput.setInputValue(fieldValue, InputChangeSource.REMOTE);
            }
            else{
                // Set to a blank value, but noting that it came from the same source...
                valueInput.setInputValue("", InputChangeSource.REMOTE);
            }
        }

        if(view instanceof IAssetInput){
            // Assets are loaded only when the host is a FormActivity; otherwise the asset input
            // keeps whatever it already held.
            if (mActivity instanceof FormActivity){
                ((IAssetInput)view).setAssets(((FormActivity) mActivity).getAssets(data));
            }
        }
    }

    // Observe the change of a 'Value' of the specified view
    private void ObserveValueChange(final Activity context, final IMetadata metaData, final IField field, IFormInput view, TextView valueDisplayView, final boolean fieldIdentMain, final boolean fieldIdentSub) {

        // Turns each change into event args: asset payloads become FieldAssetChangeEventArgs and
        // value payloads become FieldValueChangeEventArgs.
        Observer<ChangePayload> valueObserver = new Observer<ChangePayload>() {
            @Override
            public void onNext(ChangePayload payload) {

                FieldChangeEventArgs eventArgs = null;

                // Update metatData...
                if(payload instanceof AssetChangePayload){
                    AssetChangePayload change = (AssetChangePayload) payload;
                    FieldAssetChangeEventArgs assetEventArgs = new FieldAssetChangeEventArgs(field, change.getAsset(), change.getType());
                    eventArgs = assetEventArgs;
                }

                if(payload instanceof ValueChangePayload) {

                    ValueChangePayload valuePayload = (ValueChangePayload) payload;
                    String fieldValue = valuePayload.getValue();

                    FieldValueChangeEventArgs valueEventArgs = new FieldValueChangeEventArgs(field, fieldValue);
                    eventArgs = valueEventArgs;

                    // Title metadata follows every value change that reaches this observer, REMOTE
                    // ones included. Any failure here is logged and not rethrown, so saving below
                    // still happens.
                    try {
                        if (fieldIdentMain) {
                            metaData.setIdentMain(fieldValue);
                        }
                        if (fieldIdentSub) {
                            metaData.setIdentSub(fieldValue);
                        }
                    } catch (Exception ex) {
                        LogHelper.severe(TAG, "Error in value change observer", ex);
                    }
                }

                // Only non-REMOTE changes are saved, so values loaded from storage are not written
                // straight back. Payloads of any other kind leave eventArgs null and are skipped.
                if(eventArgs != null && payload.getSource() != InputChangeSource.REMOTE) {
                    if (context instanceof FormActivity) {
                        ((FormActivity)context).saveFieldState(eventArgs);
                    }
                }
            }

            @Override
            public void onSubscribe(Disposable d) { }

            @Override
            public void onError(Throwable e) { }

            @Override
            public void onComplete() { }
        };

        // Create an observable from the input as required
        if(view instanceof IAssetInput || view instanceof UiLocation) {
            // Asset and location inputs subscribe without the extra argument, and every other
            // input passes 100.
            view.getFormInputHandler().subscribe(valueObserver);
        } else {
            view.getFormInputHandler().subscribe(valueObserver, 100);
        }

        // The display view is wired in the same call, so with a display view each
        // attachInputListeners call adds two subscriptions to the handler.
        subscribeValueDisplayView(view, valueDisplayView);
    }

    /**
     * Each textType check is an independent if, compared case-insensitively, and each match sets
     * the input type again. For example, "email" gives TYPE_CLASS_TEXT |
     * TYPE_TEXT_VARIATION_EMAIL_ADDRESS, and "postcode" adds capitals with no suggestions.
     */
    private void setupTextField(final Activity activity, final UiText textInput, String textType){
        if(textInput == null)
            return;

        if(StringUtils.isBlank(textType))
            textType = "line";              // Default to standard, single line text

        if(textType.equalsIgnoreCase("line"))          textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if(textType.equalsIgnoreCase("area"))          textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if(textType.equalsIgnoreCase("name"))          textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if(textType.equalsIgnoreCase("email"))         textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if(textType.equalsIgnoreCase("address"))       textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if(textType.equalsIgnoreCase("postcode"))      textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if(textType.equalsIgnoreCase("plain") || textType.equalsIgnoreCase("nofrills")) textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Prompt types are display-only: they are made read-only, collapse when empty and keep the
        // widget's existing input type.
        if(textType.equalsIgnoreCase("prompt") || textType.equalsIgnoreCase("longPrompt") || textType.equalsIgnoreCase("currentUserPrompt")) {
            textInput.setReadOnly(true);

            textInput.setCollapseWhenEmpty(true);
        }

        if(textType.equalsIgnoreCase("longPrompt")) {
        }

        if(textType.equalsIgnoreCase("capChars"))      textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        if(textType.equalsIgnoreCase("capWords"))      textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if(textType.equalsIgnoreCase("capSentences"))  textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // "number" allows signs and decimals, "integer" allows signs only, and "phone" uses the
        // phone keypad.
        if(textType.equalsIgnoreCase("number"))        textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if(textType.equalsIgnoreCase("integer"))       textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if(textType.equalsIgnoreCase("phone"))         textInput.setInputType(InputType.TYPE_CLASS_PHONE);

        if(textType.equalsIgnoreCase("datetime"))      textType = "date";  // Allow for legacy usage of 'datetime' in favour of 'date'
        // Picker types make the field non-focusable and open a dialog on click, passing it the
        // text input to write the chosen value into.
        if(textType.equalsIgnoreCase("date")){
            textInput.setFocusable(false);
            textInput.setOnClickListener(view -> UiUtils.showDatePickerDialog(activity, textInput));

            // Prevent opening of keyboard for pickers...
            textInput.setOnTouchListener((v, event) -> {
                // The touch listener consumes every event and turns only ACTION_UP into a click,
                // so the keyboard never opens and each tap opens one dialog.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            });

        }

        // Same pattern as date, opening the time picker.
        if(textType.equalsIgnoreCase("time")){
            textInput.setFocusable(false);
            textInput.setOnClickListener(view -> UiUtils.showTimePickerDialog(activity, textInput));

            // Prevent opening of keyboard for pickers...
            textInput.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            });

        }

        // Same pattern again, opening the duration picker.
        if(textType.equalsIgnoreCase("duration")){
            textInput.setFocusable(false);
            textInput.setOnClickListener(view -> UiUtils.showDurationPickerDialog(activity, textInput));

            // Prevent opening of keyboard for pickers...
            textInput.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            });

        }
    }

    /**
     * Only inputs that implement IDataSetConsumer take data. When DataSetManager has no data set
     * for the name, the input is left without data.
     */
    private void initializeDataSet(IFormInput view, String datasetName){

        if(view instanceof IDataSetConsumer) {
            DatasetIterator dataSet = DataSetManager.getDataSet(datasetName);
            if (dataSet != null) {
                ((IDataSetConsumer)view).setData(dataSet.getDataset());
            }
        }
    }
}
