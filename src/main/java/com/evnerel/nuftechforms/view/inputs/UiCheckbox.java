/*
 * A checkbox whose state is read and written as a string through InputUtils, with every change in
 * checked state reported to its InputChangeManager. The listener attached in the constructors
 * reports both user clicks and calls to setInputValue. setInputValue sets the change source before
 * setChecked, so the notification that fires from the listener runs while that source is set. It
 * then puts the source back to LOCAL.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.util.InputUtils;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

public class UiCheckbox extends CheckBox implements IFormInput, IValueInput {

    public InputChangeManager mInputHandler = new InputChangeManager();


    public UiCheckbox(Context context) {
        super(context);
        attachListeners();
        setupText();
    }

    public UiCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachListeners();
        setupText();
    }

    private void setupText(){
        // Applies the form's secondary text colour from resources on creation, before any value is
        // set.
        setTextColor(this.getResources().getColor(com.evnerel.nuftechforms.R.color.rugged_secondary_text));
    }

    public void attachListeners(){

        setOnCheckedChangeListener((compoundButton, isChecked) -> {
            mInputHandler.notifyValueChanged(getInputValue());
        });
    }

    @Override
    public void setInputValue(String value, InputChangeSource source) {
        mInputHandler.setInputValueChangeSource(source);
        boolean newVal = InputUtils.ConvertStringToBool(value);
        setChecked(newVal);
        // Skips the check animation, so a value set from code shows at once.
        jumpDrawablesToCurrentState();
        mInputHandler.setInputValueChangeSource(InputChangeSource.LOCAL);
    }

    @Override
    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    @Override
    public String getInputValue() {
        return InputUtils.ConvertBoolToString(isChecked());
    }

    @Override
    public void setInputHint(String hint) {
        setHint(hint);
    }

    @Override
    public void setManualInputEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only and manual input both map onto the enabled flag, so whichever setter is called
        // last wins.
        setEnabled(!readOnly);
    }
}
