/*
 * Shows a list of form elements as RecyclerView rows that all use one layout. Each element gets a
 * FormElementInstanceHolder, built once in the constructor in list order, which caches the input
 * and control overlay views the view factory creates on first bind. Later binds move those same
 * views into whichever row is showing the element, so their state survives recycling.
 * onBindViewHolder clears a row and then binds it with visibilities, names and the current value.
 * The two updateState methods push model values into the cached inputs and rebind only rows whose
 * visibility changed since their last bind.
 */
package com.evnerel.nuftechforms.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.managers.RepeaterManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.IHaveValue;
import com.evnerel.nuftechforms.model.forms.interfaces.IObservableVisibility;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.model.network.FieldChangeEventArgs;
import com.evnerel.nuftechforms.util.ParamUtils;
import com.evnerel.nuftechforms.view.interfaces.IAssetInput;
import com.evnerel.nuftechforms.view.interfaces.IControlOverlay;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValidatableView;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormElementRecyclerAdapter extends RecyclerView.Adapter<FormElementRecyclerAdapter.FormElementViewHolder> {

    /**
     * Row view references, looked up by id once per inflated row and reused for every element
     * bound to it.
     */
    protected class FormElementViewHolder extends RecyclerView.ViewHolder {

        ViewGroup contentView;
        RelativeLayout innerLayout;
        TextView titleView;
        TextView valueView;
        TextView labelView;
        ViewGroup inputPlaceholder;
        View paddingView;

        FormElementViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.listItem_formElement);
            innerLayout = itemView.findViewById(R.id.listItem_formElement_innerLayout);
            titleView = itemView.findViewById(R.id.listItem_formElement_title);
            valueView = itemView.findViewById(R.id.listItem_formElement_value);
            labelView = itemView.findViewById(R.id.listItem_formElement_label);
            inputPlaceholder = itemView.findViewById(R.id.listItem_formElement_inputPlaceholder);
            paddingView = itemView.findViewById(R.id.listItem_formElement_padding);
        }

        /**
         * Fills a row for one element. The model visibility is recorded first so updateState can
         * later spot a change and rebind; hideOnApp then hides the inner layout without altering
         * that record. updateValue runs before the input is created, so on a first bind it returns
         * early and only rebinds refresh a cached input.
         */
        private void bind(FormElementInstanceHolder instanceHolder)
        {
            Boolean visible = instanceHolder.isVisible();
            innerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            instanceHolder.setCurrentVisiblity(visible);

            IFormElement element = instanceHolder.getElement();
            if ( ParamUtils.toBoolean( ParamUtils.GetValue(element, "hideOnApp") ) )
            {
                innerLayout.setVisibility(View.GONE);
            }
            
            setComponentVisibilities(instanceHolder);
            titleView.setText(element.getName());
            labelView.setText(element.getName());

            View input = instanceHolder.getInput();
            View controlOverlay = instanceHolder.getControlOverlay();

            //check if the value has changed
            updateValue(instanceHolder);

            if(input == null) {
                // A repeat section gets a repeater list view plus an overlay, both handed to the
                // RepeaterManager the activity keeps for that section. That manager then drives
                // the list, the empty view, the repeat button and the error label.
                if(element instanceof ISection && ParamUtils.CheckParamsForValue(element.getParams(), "type", "repeat")) {
                    input = mViewFactory.createRepeaterView((ISection) element);
                    controlOverlay = mViewFactory.createControlOverlay(element, input);

                    RepeaterManager repeaterManager = mActivity.getRepeaterManager((ISection) element);

                    //pass objects created by the view factory to the repeaterManager
                    if (controlOverlay != null)
                    {
                        TextView errorLabel = controlOverlay.findViewById(R.id.repeater_validation_label);
                        repeaterManager.setValidationErrorLabel(errorLabel);
                    }
                    View repeatButton = controlOverlay.findViewById(R.id.control_overlay_repeater_button);
                    repeaterManager.setupViews((ListView) input.findViewById(R.id.repeaterSection_listView),
                            input.findViewById(R.id.repeaterSection_emptyElement),
                            repeatButton,
                            controlOverlay);

                }

                // Fields get an input and overlay from the factory, with listeners wired to this
                // row's value text view.
                if(element instanceof IField) {
                    input = mViewFactory.createInputView((IField) element);
                    controlOverlay = mViewFactory.createControlOverlay(element, input);
                    mViewFactory.attachInputListeners((IField) element, (IFormInput) input, valueView);
                }

                //save for later use
                instanceHolder.setInput(input);
                instanceHolder.setControlOverlay(controlOverlay);
            }

            // A cached view may still sit in the row that showed it before; adding a child that
            // already has a parent throws IllegalStateException, so both views are detached first.
            removeFromParent(input);
            removeFromParent(controlOverlay);

            //the input goes into the overlay's inner placeholder when the overlay has one
            ViewGroup inputParent = inputPlaceholder;

            // Example: an overlay with an inner placeholder ends up holding the input, and only
            // the overlay goes into the row; without one, input and overlay sit side by side in
            // inputPlaceholder.
            if (controlOverlay != null) {
                ViewGroup overlayPlaceholder = controlOverlay.findViewById(R.id.control_overlay_inner_placeholder);
                if (overlayPlaceholder != null) {
                    inputParent = overlayPlaceholder;
                }
            }

            //attach ui elements to the plcaholders
            if (input != null) {
                inputParent.addView(input);
            }

            if (controlOverlay != null) {
                inputPlaceholder.addView(controlOverlay);
            }

            // Make sure inputs with their own controls show them again after rebinding
            if (input instanceof IControlOverlay) {
                ((IControlOverlay) input).showControls();
            }

            if (input instanceof IFormInput && element instanceof IField)
            {
                //drop observers left from an earlier binding before subscribing the value display again
                ((IFormInput) input).getFormInputHandler().unsubscribeAllTrackedObservers();
                // Subscribing the current row's valueView ties the displayed value to the row now
                // showing this element.
                mViewFactory.subscribeValueDisplayView((IFormInput) input, valueView);
            }
        }

        /**
         * Shows or hides each row part by element kind and its type param; the padding always
         * matches the value text view.
         */
        private void setComponentVisibilities(FormElementInstanceHolder instanceHolder)
        {
            IFormElement element = instanceHolder.getElement();
            String type = ParamUtils.GetValue(element.getParams(), "type");

            titleView.setVisibility(getTitleVis(element));
            inputPlaceholder.setVisibility(getInputVis(element));
            labelView.setVisibility(getLabelVis(element, type));
            valueView.setVisibility(getValueVis(element, type));
            paddingView.setVisibility(valueView.getVisibility());
        }

        private int boolToVis(Boolean visible){
            return visible ? View.VISIBLE : View.GONE;
        }

        /**
         * Titles are shown for non-field elements such as sections; fields use the label instead.
         */
        private int getTitleVis(IFormElement element) {
            return boolToVis(!( element instanceof IField ));
        }

        /**
         * The input area is needed for fields and for repeat sections, which host the repeater
         * list.
         */
        private int getInputVis(IFormElement element) {
            if(element instanceof ISection && ParamUtils.HasValue(element,"type","repeat"))
                return boolToVis(true);
            return boolToVis(element instanceof IField);
        }

        /**
         * Only slider fields show a separate value text, matched ignoring case.
         */
        private int getValueVis(IFormElement element, String type) {
            if(element instanceof IField && type != null && type.equalsIgnoreCase("slider"))
                return boolToVis(true);

            return boolToVis(false);
        }

        /**
         * Fields with a blank type count as text, and the listed built-in types show a label by
         * default. The showLabel param then overrides that: true forces it on, and false, checked
         * last, forces it off. Example: a rating field with showLabel false is GONE, while a
         * section with showLabel true is VISIBLE.
         */
        private int getLabelVis(IFormElement element, String type) {
            String trimmedType = type.trim();

            Boolean isInputType = false;
            if(element instanceof IField){
                if(StringUtils.isBlank(trimmedType)){
                    trimmedType = "text";
                }
                //default app versions of the components get the label
                if(trimmedType.equalsIgnoreCase("slider") ||
                        trimmedType.equalsIgnoreCase("rating") ||
                        trimmedType.equalsIgnoreCase("location") ||
                        trimmedType.equalsIgnoreCase("signature") ||
                        trimmedType.equalsIgnoreCase("colourButton") ||
                        trimmedType.equalsIgnoreCase("spinner") ||
                        trimmedType.equalsIgnoreCase("segment") ||
                        trimmedType.equalsIgnoreCase("text")
                        ) {
                    isInputType = true;
                }
            }

            Boolean show = ParamUtils.HasValue(element,"showLabel","true") ? true : isInputType;
            show = ParamUtils.HasValue(element,"showLabel","false") ? false : show;

            return boolToVis(show);
        }
    }

    /**
     * Per-element state that outlives recycled rows: the element, its cached input and overlay
     * views, its address and the visibility last applied by bind.
     */
    protected class FormElementInstanceHolder{
        private IFormElement mElement;
        private View mInput;
        private View mControlOverlay;
        private String mCollectionId = "";
        private String mItemId = "";
        private String mFieldId = "";

        /**
         * Visibility the element had when last bound; true until the first bind.
         */
        private Boolean currentVisiblity=true;

        /**
         * The address comes from the collectionId and collectionItemId params and the element
         * slug; missing params leave the empty string.
         */
        FormElementInstanceHolder(IFormElement element){
            mElement = element;
            if(ParamUtils.HasKey(element,"collectionId")){
                mCollectionId = ParamUtils.GetValue(element,"collectionId");
            }
            if(ParamUtils.HasKey(element,"collectionItemId")){
                mItemId = ParamUtils.GetValue(element,"collectionItemId");
            }
            mFieldId = element.getSlug();
        }

        /**
         * All three parts must be equal, so an element without collection params matches only
         * empty ids.
         */
        public Boolean AddressMatch(String collectionId, String itemId, String fieldId){
            return mCollectionId.equals(collectionId) && mItemId.equals(itemId) && mFieldId.equals(fieldId);
        }

        protected View getInput() {
            return mInput;
        }

        protected IFormElement getElement() {
            return mElement;
        }

        protected void setInput(View input) {
            this.mInput = input;
        }

        private void setControlOverlay(View controlOverlay) {
            this.mControlOverlay = controlOverlay;
        }

        private View getControlOverlay() {
            return this.mControlOverlay;
        }

        /**
         * Elements that don't expose observable visibility are treated as always visible.
         */
        public boolean isVisible() {
            if(mElement instanceof IObservableVisibility) {
                return ((IObservableVisibility)mElement).getVisible();
            } else {
                return true;
            }
        }

        public Boolean getCurrentVisiblity() {
            return currentVisiblity;
        }

        public void setCurrentVisiblity(Boolean currentVisiblity) {
            this.currentVisiblity = currentVisiblity;
        }
    }

    private FormActivity mActivity;
    private List<FormElementInstanceHolder> mElements;
    private Fragment mFragment;
    private FormElementViewFactory mViewFactory;

    /**
     * The factory starts with the activity's current error display mode so inputs it builds later
     * follow it.
     */
    public FormElementRecyclerAdapter(List<IFormElement> elements, FormActivity activity, Fragment fragment, IForm form) {
        mActivity = activity;
        mViewFactory = new FormElementViewFactory(activity, form);
        mViewFactory.setShowErrorsInFields(activity.getShowErrorsInFields());
        mElements = new ArrayList<>();

        if (fragment != null) {
            mFragment = fragment;
        }

        // One holder per element in list order, so adapter position i always refers to element i.
        for (IFormElement element : elements) {
            // Build new, lightweight representation of the element with view instances and attach it to the instance list
            FormElementInstanceHolder instanceHolder = new FormElementInstanceHolder(element);
            mElements.add(instanceHolder);
        }
    }

    @Override
    public FormElementRecyclerAdapter.FormElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view so we can add it into the list
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_form_element, parent, false);

        return new FormElementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FormElementRecyclerAdapter.FormElementViewHolder holder, int position) {
        // Clearing first stops a recycled row from keeping the texts or input views of the element
        // it showed before.
        reset(holder);
        holder.bind(mElements.get(position));
    }

    /**
     * Pushes the current model value into every cached input, then asks for a rebind only where
     * visibility flipped, leaving other rows' views in place.
     */
    public void updateState(){
        // Update existing holders with new model object and do not reload view layouts
        for(int i = 0; i < mElements.size(); ++i) {
            FormElementInstanceHolder item = mElements.get(i);

            updateValue(item);

            if(item.getCurrentVisiblity() != item.isVisible()){
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Visibility is checked for every row, but a value is pushed only into the element whose
     * collection, item and field ids all match the event.
     */
    public void updateState(FieldChangeEventArgs args){
        for(int i = 0; i < mElements.size(); ++i) {
            FormElementInstanceHolder item = mElements.get(i);

            if(item.getCurrentVisiblity() != item.isVisible()){
                notifyItemChanged(i);
            }

            if (item.AddressMatch(args.getCollectionId(), args.getItemId(), args.getFieldId()))
                updateValue(item, args);
        }
    }

    /**
     * The flag goes to the factory for inputs not yet created and straight to each cached input
     * that supports error display; elements never bound have no input to update.
     */
    public void setViewsToShowErrors(boolean showError){
        mViewFactory.setShowErrorsInFields(showError);
        for (int i = 0; i < mElements.size(); i++) {
            View view = mElements.get(i).getInput();
            if (view instanceof IValidatableView){
                ((IValidatableView) view).setShowErrors(showError);
            }
        }
    }

    private void updateValue(FormElementInstanceHolder instanceHolder){
        updateValue(instanceHolder, null);
    }

    /**
     * Syncs a cached input with its element through a chain of guards: no input, an input that
     * isn't a form input, or an element without a value ends it. Asset inputs only receive the
     * element's asset list from the activity.
     */
    private void updateValue(FormElementInstanceHolder instanceHolder, FieldChangeEventArgs args){
        View input = instanceHolder.getInput();
        IFormElement element = instanceHolder.getElement();

        if (input == null) {
            return;
        }

        if (!(input instanceof IFormInput)) {
            return;
        }

        if (!(element instanceof IHaveValue)) {
            return;
        }

        if (input instanceof IAssetInput) // This is only here because it wants the element asset list
        {
            ((IAssetInput) input).setAssets(mActivity.getAssets(element));
            return;
        }

        String newValue = ((IHaveValue) element).getValue();

        if (newValue == null) // Nothing to set in text properties
        {
            return;
        }

        if (!(input instanceof IValueInput)) {
            return;
        }

        // if the input value is different to what is expected, change it accordingly
        String currentValue = ((IValueInput) input).getInputValue();

        // Writes only when the values differ, tagged as a remote change. Example: model 5 and
        // input 4 sets the input to 5, while equal values leave the input and its focus untouched.
        if (!newValue.equals(currentValue)) {
            ((IValueInput) input).setInputValue(newValue, InputChangeSource.REMOTE);
            input.clearFocus();
        }
    }

    /**
     * Detaches a view from its current parent; a null view or one without a parent is left alone.
     */
    private void removeFromParent(View view){
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void reset(FormElementViewHolder holder) {
        holder.titleView.setText("");
        holder.labelView.setText("");
        holder.valueView.setText("");
        holder.inputPlaceholder.removeAllViews();
    }

    /**
     * Fixed at the number of elements given to the constructor.
     */
    @Override
    public int getItemCount() {
        return mElements.size();
    }
}
