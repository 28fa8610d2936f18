/*
 * A seek bar from 0 to 100 that reports its progress as a decimal string through an
 * InputChangeManager. A single change listener notifies for user and programmatic changes alike.
 * setInputValue sets the caller's source around setProgress and uses "!" to suppress that change's
 * notification.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

public class UiSlider extends SeekBar implements IFormInput, IValueInput {

    /**
     * The source is LOCAL except during setInputValue's setProgress call.
     */
    private InputChangeManager mInputHandler = new InputChangeManager();
    /**
     * Set by a value of "!" and cleared once that value's own setProgress is done.
     */
    private boolean doNotNotifyNextChange = false;

    public UiSlider(Context context) {
        super(context);
        attachListeners();
        initialise();
    }

    public UiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachListeners();
        initialise();
    }

    /**
     * SeekBar clamps progress to this maximum, so a value of 150 becomes 100.
     */
    private void initialise() {
        setMinimumHeight(40);
        setMax(100);
    }

    private void attachListeners() {
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The first change event clears the flag, so only one notification is skipped.
                if(doNotNotifyNextChange) {
                    doNotNotifyNextChange = false;
                } else {
                    mInputHandler.notifyValueChanged(getInputValue());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    @Override
    public void setInputHint(String hint) {
    }

    /**
     * Any text that is not an integer becomes 0. "abc" sets 0 and notifies, while "!" sets 0
     * without notifying.
     */
    @Override
    public void setInputValue(String value, InputChangeSource source) {
        int newProgress;
        try {
            newProgress = Integer.parseInt(value);
        } catch (Exception ex) {
            newProgress = 0;
        }

        // a value of "!" suppresses the notification of its own progress change
        if(value.equals("!")) {
            // If progress is already 0, setProgress causes no change event, so the flag is
            // cleared after it and cannot swallow a later real change.
            doNotNotifyNextChange = true;
        }

        mInputHandler.setInputValueChangeSource(source);
        setProgress(newProgress);
        // Cleared here even when setProgress fired no event.
        doNotNotifyNextChange = false;
        mInputHandler.setInputValueChangeSource(InputChangeSource.LOCAL);
    }

    @Override
    public String getInputValue() {
        // A progress of 37 gives "37".
        return Integer.valueOf(getProgress()).toString();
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
