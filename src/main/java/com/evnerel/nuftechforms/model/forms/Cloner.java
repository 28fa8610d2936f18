/*
 * Copies forms and sections by serialising them to JSON with JsonSerialiser and parsing that JSON
 * back into new objects.
 */
package com.evnerel.nuftechforms.model.forms;

import android.util.Log;

import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;

import javax.annotation.Nullable;

import org.json.JSONException;

public class Cloner {

    public static final String TAG = "Cloner";

    /**
     * Returns null for null input, and also when serialising or parsing throws a JSONException,
     * which is logged with the form's name; callers must handle null.
     */
    @Nullable
    public static IForm clone(IForm form) {

        // Return null if null
        if (form == null) {
            return null;
        }

        // Serialise and de-serialise using JSON
        try {
            return JsonSerialiser.ParseForm(JsonSerialiser.SerialiseForm(form));
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't clone form " + form.getName());
            return null;
        }

    }

    /**
     * Same contract as the form overload, applied to a single section.
     */
    @Nullable
    public static ISection clone(ISection section) {

        // Return null if null
        if (section == null) {
            return null;
        }

        // Serialise and de-serialise using JSON
        try {
            return JsonSerialiser.ParseSection(JsonSerialiser.SerialiseSection(section));
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't clone section " + section.getName());
            return null;
        }

    }

}
