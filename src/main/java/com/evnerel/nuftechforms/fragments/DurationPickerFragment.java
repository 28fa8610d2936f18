package com.evnerel.nuftechforms.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.util.FormMathUtils;
import com.evnerel.nuftechforms.view.inputs.UiText;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with two NumberPickers for a duration of hours and minutes. The result is written back to
 * a UiText field as "hours:minutes".
 */
public class DurationPickerFragment extends DialogFragment {

    private int mHours;
    private int mMinutes;
    private UiText mTarget;

    NumberPicker mHoursPicker;
    NumberPicker mMinutesPicker;

    /**
     * @param target  Input field which needs a new value set
     * @param hours   Initially selected hours
     * @param minutes Initially selected minutes
     * @return the resulting picker fragment
     */
    public static DurationPickerFragment newInstance(UiText target, int hours, int minutes) {
        DurationPickerFragment fragment = new DurationPickerFragment();
        fragment.mTarget = target;
        fragment.mHours = hours;
        fragment.mMinutes = minutes;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after rotation, the picker has lost its target field, which belonged to the
        // screen that opened it, so it closes; the field opens a new one when tapped.
        if (mTarget == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new instance of AlertDialog and return it.
        Activity activity = getActivity();

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_duration_picker_dialog, null);

        mHoursPicker = dialogView.findViewById(R.id.fragment_duration_picker_hours_numberpicker);
        mMinutesPicker = dialogView.findViewById(R.id.fragment_duration_picker_minutes_numberpicker);

        // configure the hours picker
        mHoursPicker.setMinValue(0);
        // 336 hours is 14 days times 24 hours. The initial value is clamped to the picker range
        // below, because an out-of-range value would not match any wheel position.
        mHoursPicker.setMaxValue(336); // 2 weeks
        if (mHours < 0) {
            mHours = 0;
        }
        if (mHours > 336) {
            mHours = 336;
        }
        mHoursPicker.setValue(mHours);
        // Without this, scrolling up from 336 would wrap round to 0 hours.
        mHoursPicker.setWrapSelectorWheel(false);

        // Configure the minutes picker with String representations
        mMinutesPicker.setMinValue(0);
        mMinutesPicker.setMaxValue(59);
        if (mMinutes < 0) {
            mMinutes = 0;
        }
        if (mMinutes > 59) {
            mMinutes = 59;
        }
        mMinutesPicker.setValue(mMinutes);
        // Displayed values must cover every value in 0..59, so there are exactly 60 labels, one
        // per minute, each at the index of its minute.
        List<String> minutesValues = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minutesValues.add(FormMathUtils.formatMinutes(i));
        }
        mMinutesPicker.setDisplayedValues(minutesValues.toArray(new String[minutesValues.size()]));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // This reads the pickers' current values, not the initial mHours and mMinutes, so
                // the user's scroll is what gets saved.
                onDurationSet(mHoursPicker.getValue(), mMinutesPicker.getValue());
            }

        });

        dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel leaves the target field unchanged.
                dialog.dismiss();
            }
        });

        dialogBuilder.create();

        return dialogBuilder.show();
    }

    private void onDurationSet(int hours, int minutes) {
        // The hours are not padded. For example, 5 hours and 7 minutes gives "5:" followed by
        // formatMinutes(7).
        mTarget.setInputValue(hours + ":" + FormMathUtils.formatMinutes(minutes), InputChangeSource.LOCAL);
    }
}
