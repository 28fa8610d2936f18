/*
 * Checks that every row of a repeater view has at least one non-empty text field, flashing empty
 * rows red and, optionally, filled rows green. Rows are the descendants tagged with contentType,
 * and inputs are each row's descendants tagged with inputTag.
 */
package com.evnerel.nuftechforms.util;

import android.graphics.Color;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

public class RepeaterUtil {

    public static Boolean isEmpty(ViewGroup repeater, String contentType, String inputTag) {

        return isEmpty(repeater, contentType, inputTag, true, false);
    }

    /**
     * Returns true when any row lacks a value, and false when there are no matching rows at all.
     * Tagged views that are not EditText are ignored, so a row holding only such views counts as
     * missing.
     */
    public static Boolean isEmpty(ViewGroup repeater, String contentType, String inputTag, Boolean pulseMissing, Boolean pulseCompleted) {
        Boolean missingValue = false;
        ArrayList<View> repeaterRows = UiUtils.getViewsByTag(repeater, contentType);

        for (View viewRow : repeaterRows) {
            ArrayList<View> rowInputs = UiUtils.getViewsByTag((ViewGroup) viewRow, inputTag);
            Boolean hasValue = false;
            for (View rowInput : rowInputs) {
                if (rowInput instanceof EditText) {
                    EditText input = (EditText) rowInput;

                    Editable inputValue = input.getText();
                    if (inputValue != null && !inputValue.toString().equals("")) {

                        hasValue = true;
                    }
                }
            }

            if (!hasValue) {
                missingValue = true;
                if (pulseMissing) {
                    AnimUtil.PulseBackground(viewRow, Color.rgb(255, 0, 0), Color.TRANSPARENT);
                }
                // Every missing row asks for focus in turn, so the last one found makes the final
                // request.
                viewRow.requestFocus();
            } else {
                if (pulseCompleted) {
                    AnimUtil.PulseBackground(viewRow, Color.rgb(0, 255, 0), Color.TRANSPARENT);
                }
            }
        }

        return missingValue;
    }


}
