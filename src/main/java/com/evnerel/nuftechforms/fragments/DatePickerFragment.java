package com.evnerel.nuftechforms.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.util.UiUtils;
import com.evnerel.nuftechforms.view.inputs.UiText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Dialog that picks a date for a UiText field and writes it back as text formatted by
 * UiUtils.getDateFormat().
 */
public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private UiText mTarget;
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * @param target Input field which needs a new value set
     * @param year   Initially selected year
     * @param month  Initially selected month
     * @param day    Initially selected day
     * @return the resulting picker fragment
     */
    public static DatePickerFragment newInstance(UiText target, int year, int month, int day) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.mTarget = target;
        fragment.mYear = year;
        fragment.mMonth = month;
        fragment.mDay = day;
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

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Only year, month and day are set. The time of day stays at the current time from
        // getInstance.
        c.set(year, month, day);
        SimpleDateFormat formatter = UiUtils.getDateFormat();
        mTarget.setInputValue(formatter.format(c.getTime()), InputChangeSource.LOCAL);
    }
}
