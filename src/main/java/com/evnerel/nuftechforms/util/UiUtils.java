/*
 * Shared view helpers: toasts, a recursive search for views by tag, soft keyboard control, picker
 * dialogs and image metadata dialogs. The date, time and duration pickers all read the current
 * text of a UiText and parse it with the "d MMM yyyy" or "HH:mm" pattern or with FormMathUtils.
 * When the text does not parse they fall back to a default, then open a fragment seeded with the
 * parsed fields. RepeaterUtil uses getViewsByTag to find rows and inputs.
 */
package com.evnerel.nuftechforms.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.evnerel.nuftechforms.RuggedApplication;
import com.evnerel.nuftechforms.fragments.DatePickerFragment;
import com.evnerel.nuftechforms.fragments.DurationPickerFragment;
import com.evnerel.nuftechforms.fragments.TimePickerFragment;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.view.inputs.UiImage;
import com.evnerel.nuftechforms.view.inputs.UiText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class UiUtils {

    /**
     * Uses the application context and shows the toast directly, so unlike the overload below it
     * must be called on a thread with a Looper.
     */
    public static void MakeToast(String info) {

        Toast.makeText(RuggedApplication.getAppContext(), info, Toast.LENGTH_SHORT)
                .show();
    }

    public static void MakeToast(final Activity context, final String info) {

        // Posting through runOnUiThread lets this overload be called from any thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, info, Toast.LENGTH_SHORT)
                        .show();
            }
        });

    }

    /**
     * Searches depth first below root and never tests root itself. Each matching ViewGroup is
     * added after its own matching descendants, and matches nested inside other matches are all
     * returned. Example: for root > row "r" > field "i", searching "r" finds [row] and searching
     * "i" finds [field].
     */
    public static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {

        ArrayList<View> views = new ArrayList<>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            // Only the view's plain tag is compared, using equals, so keyed tags set with
            // setTag(int, Object) are never matched.
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }
        return views;
    }

    /**
     * Only a NullPointerException, such as one from a missing input service or view, is caught and
     * logged; the keyboard then stays as it was.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(
                    view.getApplicationWindowToken(), 0);
        }
        catch (NullPointerException ex) {
            Log.w("uiutils", "error hiding keyboard");
            ex.printStackTrace();
        }
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the system
            // may decline to show the keyboard.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (NullPointerException ex) {
            Log.w("uiutils", "error showing keyboard");
            ex.printStackTrace();
        }
    }

    /**
     * A new instance is made on each call, so callers never share a SimpleDateFormat, which is not
     * thread-safe. Both patterns use the default locale.
     */
    public static SimpleDateFormat getTimeFormat() {
        return new SimpleDateFormat("HH:mm");
    }

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("d MMM yyyy");
    }

    public static void showDatePickerDialog(Activity activity, UiText datePickerTarget) {

        SimpleDateFormat dateFormat = getDateFormat();

        Date initialDate;

        try {
            initialDate = dateFormat.parse(datePickerTarget.getInputValue());
        } catch (ParseException e) {
            // Text that does not match the date pattern, such as an empty field, opens the picker
            // on today.
            initialDate = new Date();
            e.printStackTrace();
        }

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(initialDate);

        int initialYear = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, with January as 0, and the value is passed on unchanged.
        int initialMonth = calendar.get(Calendar.MONTH);
        int initialDay = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerFragment datePicker = DatePickerFragment.newInstance(datePickerTarget,
                initialYear,
                initialMonth,
                initialDay);

        datePicker.show(activity.getFragmentManager(), "datePicker");
    }

    public static void showTimePickerDialog(Activity activity, UiText timePickerTarget) {

        SimpleDateFormat timeFormat = getTimeFormat();

        Date initialTime;

        try {
            // Only the hour and minute are read from the parsed Date, so "14:30" seeds the picker
            // with 14 and 30.
            initialTime = timeFormat.parse(timePickerTarget.getInputValue());
        } catch (ParseException e) {
            initialTime = new Date();
            e.printStackTrace();
        }

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(initialTime);

        int initialHour = calendar.get(Calendar.HOUR_OF_DAY);
        int initialMinutes = calendar.get(Calendar.MINUTE);

        TimePickerFragment timePicker = TimePickerFragment.newInstance(timePickerTarget, initialHour, initialMinutes);

        timePicker.show(activity.getFragmentManager(), "timePicker");
    }

    public static void showDurationPickerDialog(Activity activity, UiText durationPickerTarget) {

        int initialHour;
        int initialMinutes;

        String initialTimeString = durationPickerTarget.getInputValue();

        // An unparsable duration is replaced by "0:00" in the field itself, marked as a LOCAL
        // change, before the picker opens.
        if (!FormMathUtils.tryParseDuration(initialTimeString)) {
            initialTimeString = "0:00";
            durationPickerTarget.setInputValue(initialTimeString, InputChangeSource.LOCAL);
        }

        int duration = (int) FormMathUtils.parseDurationIntoMinutes(initialTimeString);

        // Total minutes are split into hours and a remainder, so 135 minutes gives 2 hours and 15
        // minutes.
        initialHour = duration / 60;
        initialMinutes = duration % 60;


        DurationPickerFragment durationPicker = DurationPickerFragment.newInstance(durationPickerTarget, initialHour, initialMinutes);

        durationPicker.show(activity.getFragmentManager(), "durationPicker");
    }

    public static void showImageMetaDataDialog(Activity activity, UiImage target) {

        // Builds the message from the UiImage's current image, while the overload below reads
        // metadata from a source string.
        String message = AndroidImageUtils.getCurrentImageMetaDataString(target);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Image Info");//set the title
        builder.setMessage(message);//set the body
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();//dismiss the alert
            }
        });
        builder.show();

    }

    public static void showImageMetaDataDialog(Activity activity, String source) {

        String message = AndroidImageUtils.getMetaDataString(source);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Image Info");//set the title
        builder.setMessage(message);//set the body
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();//dismiss the alert
            }
        });
        builder.show();

    }
}
