/*
 * Implements the same form-input contract directly on an EditText, with no decimal formatting.
 * Each constructor validates once and then attaches a TextWatcher, which notifies the
 * InputChangeManager and revalidates after every edit. Error text and collapsing are shown by
 * ancestor views, not this one. setErrorMessage climbs the parents to the nearest TextInputLayout,
 * and updateView finds a placeholder through the grandparent. showErrors only controls display,
 * while warningMessage holds the result.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.view.InputValidationSettings;
import com.evnerel.nuftechforms.view.InputValidator;
import com.evnerel.nuftechforms.view.interfaces.IBarcodeInput;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

import org.apache.commons.lang3.StringUtils;

/**
 * Variant based on a plain EditText. Its error text appears only when it sits inside a
 * TextInputLayout.
 */
public class UiText_Old extends EditText implements IFormInput, IValueInput, IBarcodeInput {

    private InputChangeManager mInputHandler = new InputChangeManager();
    private boolean mCollapseWhenEmpty = false;
    private InputValidator inputValidator;
    private boolean showErrors;
    private String warningMessage;

    public UiText_Old(Context context, AttributeSet attrs, InputValidationSettings inputValidationSettings) {
        super(context, attrs);
        inputValidator = new InputValidator(inputValidationSettings);
        // Validation runs before the watcher is attached, so this first check notifies no
        // listener.
        validate();
        attachListeners();
    }

    public UiText_Old(final Context context, InputValidationSettings inputValidationSettings) {
        super(context);

        inputValidator = new InputValidator(inputValidationSettings);
        validate();
        attachListeners();
    }


    public void setCollapseWhenEmpty(boolean collapseWhenEmpty) {
        // Unlike UiText, this does not call updateView; the setting takes effect on the next
        // setInputValue.
        mCollapseWhenEmpty = collapseWhenEmpty;
    }

    @Override
    public View focusSearch(int direction) {
        View focusable = super.focusSearch(direction);
        // A non-focusable next view ends editing instead of moving on
        if (focusable != null && !focusable.isFocusable()) {
            // When the next view in that direction cannot take focus, the IME action becomes Done
            // and null is returned, so focus does not move.
            setImeOptions(EditorInfo.IME_ACTION_DONE);
            focusable = null;
        }
        return focusable;
    }

    public void attachListeners() {
        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires for typed text and for the setText calls in setInputValue and
                // handleBarcodeScan alike.
                mInputHandler.notifyValueChanged(getInputValue());

                validate();
            }
        });

    }

    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    public void setInputValue(String value, InputChangeSource changeSource) {
        // Set before setText so the watcher, which runs inside setText, reports this source; it is
        // reset to LOCAL afterwards.
        mInputHandler.setInputValueChangeSource(changeSource);
        setText(value);
        updateView(value);
        mInputHandler.setInputValueChangeSource(InputChangeSource.LOCAL);
        clearFocus();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only disables the whole view, the same as turning manual input off.
        setEnabled(!readOnly);
    }

    public String getInputValue() {
        return getText().toString();
    }

    @Override
    public void setInputHint(String hint) {
    }

    @Override
    public void setManualInputEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    @Deprecated
    public void setIsBarcodeInputEnabled(boolean isEnabled) {}

    @Override
    public void handleBarcodeScan(String barcode) {
        // Goes through setText, so the watcher notifies and validates as it does for typed input.
        setText(barcode);
    }

    public void updateView(String value) {
        if (mCollapseWhenEmpty) {

            // Returns early while the view has no parent or grandparent, such as before it is
            // added to a layout.
            ViewGroup parent = (ViewGroup) getParent();
            if (parent == null) {
                return;
            }

            ViewGroup grandParent = (ViewGroup) parent.getParent();
            if (grandParent == null) {
                return;
            }

            // Container whose visibility follows whether the value is blank
            ViewGroup placeholder = grandParent.findViewById(R.id.listItem_formElement_inputPlaceholder);

            if (StringUtils.isBlank(value)) {
                // Whitespace-only text counts as blank here, so the placeholder is hidden for it
                // too.
                placeholder.setVisibility(GONE);
            } else {
                placeholder.setVisibility(VISIBLE);
            }
        }
    }

    public void setShowErrors(boolean showErrors){
        this.showErrors=showErrors;
        refreshWarningView();
    }

    public void validate() {
        if (!inputValidator.validate(getText().toString())) {
            setWarningText(inputValidator.getErrorMessage());
        }
        else{
            setWarningText(null);
        }
    }

    private void setWarningText(String warningMessage) {
        this.warningMessage = warningMessage;
        refreshWarningView();
    }

    private void refreshWarningView(){
        if(showErrors && !TextUtils.isEmpty(warningMessage)) {
            setErrorMessage(warningMessage);
        }
        else {
            // Passing null clears any error shown on the enclosing layout.
            setErrorMessage(null);
        }
    }

    // Shows the error on the enclosing TextInputLayout, if there is one; the layout holds its edit
    // text in an inner frame, so the search goes on up the parents
    private void setErrorMessage(String message){
        ViewParent container = getParent();
        while (container != null && !(container instanceof TextInputLayout)) {
            container = container.getParent();
        }
        if (container instanceof TextInputLayout) {
            ((TextInputLayout) container).setError(message);
        }
    }
}
