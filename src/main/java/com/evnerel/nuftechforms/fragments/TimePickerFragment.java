package com.evnerel.nuftechforms.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.util.UiUtils;
import com.evnerel.nuftechforms.view.inputs.UiText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Shows a time picker and writes the chosen time as text into the target UiText.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener{

    private int mHour;
    private int mMinute;
    private UiText mTarget;

    public static TimePickerFragment newInstance(UiText target,
                                                 int hour,
                                                 int minute){
        TimePickerFragment timePicker = new TimePickerFragment();
        timePicker.mTarget = target;
        timePicker.mHour = hour;
        timePicker.mMinute = minute;
        return timePicker;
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
        // true selects the 24-hour view. The dialog starts at the hour and minute passed to
        // newInstance.
        return new TimePickerDialog(getActivity(), this, mHour, mMinute, true);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // The date and seconds come from the current time, and the format decides what is shown.
        // For example, 14 and 5 give 14:05 under an HH:mm pattern.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        SimpleDateFormat timeFormat = UiUtils.getTimeFormat();
        // LOCAL marks the value as an on-device edit.
        mTarget.setInputValue(timeFormat.format(calendar.getTime()), InputChangeSource.LOCAL);
    }
}
