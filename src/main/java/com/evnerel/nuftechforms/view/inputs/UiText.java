/*
 * Wraps a TextInputLayout around an inner edit text so one form field can be set, read, validated
 * and shown with errors. Each constructor stores the validator before calling setup, because setup
 * adds the edit text and attachListeners ends with a first validate that needs both. Every text
 * change passes through one TextWatcher, whether it comes from typing, setInputValue, a barcode
 * scan or focus-loss formatting. That watcher reports the value to the InputChangeManager and
 * revalidates. The validation result lives in warningMessage, and showErrors only decides whether
 * the layout displays it.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.util.FormMathUtils;
import com.evnerel.nuftechforms.view.InputValidationSettings;
import com.evnerel.nuftechforms.view.InputValidator;
import com.evnerel.nuftechforms.view.interfaces.IBarcodeInput;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValidatableView;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

public class UiText extends TextInputLayout implements IFormInput, IValueInput, IBarcodeInput, IValidatableView {

    /**
     * Gets every new value from the text watcher; setInputValue sets its change source around
     * external writes.
     */
    private InputChangeManager mInputHandler = new InputChangeManager();
    /**
     * When true, updateView hides the edit text for blank values.
     */
    private boolean mCollapseWhenEmpty = false;
    private UiTextInternalEditText mEditText;
    private InputValidator inputValidator;
    private Context context;
    private boolean showErrors;
    /**
     * Last validator message, or null when the text is valid; it is kept while showErrors is
     * false, so getHasErrors still reports it.
     */
    private String warningMessage;
    /**
     * Null means no rounding and no input filter; it is set only through setDecimalPlaces.
     */
    private Integer decimalPlaces;

    public UiText(Context context, AttributeSet attrs, InputValidationSettings inputValidationSettings) {
        super(context, attrs);
        this.context=context;
        inputValidator = new InputValidator(inputValidationSettings);
        setup();
    }

    public UiText(final Context context, InputValidationSettings inputValidationSettings) {
        super(context);
        this.context=context;
        inputValidator = new InputValidator(inputValidationSettings);
        setup();
    }

    public UiText(final Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public UiText(Context context) {
        this(context, (InputValidationSettings) null);
    }

    private void setup(){
        mEditText = new UiTextInternalEditText(context);
        addView(mEditText);

        attachListeners();
        // Keeps the hint floated above the field even while the field is empty.
        setExpandedHintEnabled(false);
        // Prefix and suffix use the same text appearance as other text
        setPrefixTextAppearance(R.style.TextAppearance_AppCompat_Medium);
        setSuffixTextAppearance(R.style.TextAppearance_AppCompat_Medium);
    }

    public void setCollapseWhenEmpty(boolean collapseWhenEmpty) {
        mCollapseWhenEmpty = collapseWhenEmpty;
        // Applies the new setting to the current text at once.
        updateView(getInputValue());
    }

    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

    /**
     * Focus, click and touch setters go to the inner edit text, since that is the view the user
     * interacts with.
     */
    @Override
    public void setFocusable(boolean focusable) {
        mEditText.setFocusable(focusable);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener){
        mEditText.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        mEditText.setOnTouchListener(onTouchListener);
    }

    private void attachListeners() {

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                UiText.this.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including the setText calls from setInputValue, focus
                // loss and barcode scans, so the change source current at that moment goes out
                // with the value.
                mInputHandler.notifyValueChanged(s.toString());

                validate();
            }
        });

        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reformat to the configured decimal places when focus leaves the field
                if (!hasFocus && decimalPlaces != null) {
                    // With decimalPlaces 2, leaving a field that holds "3.1" rewrites it as
                    // "3.10"; that setText runs the watcher again, so listeners hear the new text
                    // and it is revalidated.
                    Editable editable = mEditText.getText();
                    if (editable != null) {
                        String updatedText = formatDecimalPlaces(
                            editable.toString(), decimalPlaces
                        );
                        mEditText.setText(updatedText);
                    }
                }
            }
        });

        // Initial validation.
        validate();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Passes the call on to the inner edit text's override, which hands it to super.
        mEditText.onTextChanged(s, start, before, count);
    }

    public Editable getText(){
        return mEditText.getText();
    }

    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    public void setInputValue(String value, InputChangeSource changeSource) {
        try {
            String formattedValue = value;
            if (decimalPlaces != null) {
                formattedValue = formatDecimalPlaces(value, decimalPlaces);
            }
            // The source must be set before setText, because setText runs the watcher within the
            // call and the manager is notified there; it is then reset to LOCAL so later typing
            // counts as local.
            mInputHandler.setInputValueChangeSource(changeSource);
            mEditText.setText(formattedValue);

            // Collapse is applied to the formatted text, which is the text actually shown.
            updateView(formattedValue);

            mInputHandler.setInputValueChangeSource(InputChangeSource.LOCAL);

            clearFocus();
        } catch (Exception ex) {
        }
    }

    public String getInputValue() {
        return mEditText.getText().toString();
    }

    public void setInputHint(String hint) {
        setHint(hint);
    }

    @Override
    public void setManualInputEnabled(boolean isEnabled) {
        mEditText.setEnabled(isEnabled);
    }

    @Override
    public void handleBarcodeScan(String barcode) {
        // Unlike setInputValue, no rounding is applied and the change source is left as it is, so
        // the watcher reports the scan with whatever source is current.
        mEditText.setText(barcode);
    }

    public void updateView(String value) {
        // Only the inner edit text is hidden, so the layout and its hint stay; isBlank treats
        // whitespace-only text as empty. With collapse off, visibility is left as it is.
        if (mCollapseWhenEmpty && mEditText != null) {
            if (StringUtils.isBlank(value)) {
                mEditText.setVisibility(GONE);
            } else {
                mEditText.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setManualInputEnabled(!readOnly);
        if(readOnly){
            // Read-only also drops the edit text background, so the field looks like plain text.
            mEditText.setBackground(null);
        }
    }

    @Override
    public void setShowErrors(boolean showErrors){
        this.showErrors= showErrors;
        refreshWarningView();
    }

    @Override
    public boolean getHasErrors() {
        // Reports the stored validation result whether or not errors are being shown.
        return !TextUtils.isEmpty(warningMessage);
    }

    public void validate() {
        // The validator's verdict and message set warningMessage; refreshWarningView then shows it
        // or clears it.
        if (!inputValidator.validate(mEditText.getText().toString())) {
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
            setError(warningMessage);
        }
        else {
            // Turning off the error state as well as clearing its text removes the space the error
            // line takes; setError with a message turns it back on.
            setErrorEnabled(false);
            setError(null);
        }
    }

    @Deprecated
    public void setIsBarcodeInputEnabled(boolean isEnabled) {}

    public void setDecimalPlaces(Integer places) {
        if (places == null) {
            return;
        }
        // A null argument returns early, leaving any earlier places and filter in force.
        decimalPlaces = places;
        InputFilter filter = new DecimalDigitsInputFilter(places);
        // setFilters replaces every filter on the edit text with this one.
        mEditText.setFilters(new InputFilter[] { filter });
    }

    /**
     * With places 2 the inner format builds the pattern "%.2f"; the "%%" escapes the percent sign.
     * The separator is always a point, whatever the locale, so the text parses again. A
     * non-numeric, non-empty value becomes "!". Null or empty values are returned unchanged.
     */
    public static String formatDecimalPlaces(String value, Integer places) {
        if (places != null) {
            // parseDouble runs only on text that FormMathUtils.tryParseDouble accepted; for
            // example, places 2 and "3.14159" give "3.14".
            if (FormMathUtils.tryParseDouble(value)) {
                value = String.format(
                    Locale.US,
                    String.format("%%.%df", places),
                    Double.parseDouble(value)
                );
            } else {
                if (!TextUtils.isEmpty(value)) value = "!";
            }
        }
        return value;
    }

}
