/*
 * An on/off switch whose value is its checked state, turned into and out of a string by
 * InputUtils. Every change of the checked state, from the user or from setInputValue, notifies the
 * InputChangeManager. setInputValue holds the caller's source only while setChecked runs and then
 * sets it back to LOCAL.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.util.InputUtils;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

public class UiSwitch extends Switch implements IFormInput, IValueInput {

    private InputChangeManager mInputHandler = new InputChangeManager();

    public UiSwitch(Context context) {
        super(context);
        attachListeners();
        setupText();
    }

    public UiSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachListeners();
        setupText();
    }

    private void setupText() {
        setTextColor(getResources().getColor(R.color.rugged_secondary_text));
    }

    private void attachListeners() {
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // CompoundButton calls this only when the state actually changes, so setting the
                // current value sends no notification.
                mInputHandler.notifyValueChanged(getInputValue());
            }
        });
    }

    @Override
    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    @Override
    public void setInputValue(String value, InputChangeSource source) {
        mInputHandler.setInputValueChangeSource(source);
        // InputUtils decides which strings count as true.
        setChecked(InputUtils.ConvertStringToBool(value));
        mInputHandler.setInputValueChangeSource(InputChangeSource.LOCAL);
    }

    @Override
    public String getInputValue() {
        return InputUtils.ConvertBoolToString(isChecked());
    }

    @Override
    public void setInputHint(String hint) {
        // Switch is a TextView, so the hint is passed to TextView.setHint.
        setHint(hint);
    }

    @Override
    public void setManualInputEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setEnabled(!readOnly);
    }
}
