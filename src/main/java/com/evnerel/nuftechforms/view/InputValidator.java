/*
 * Checks a value against InputValidationSettings, with overloads for text, image inputs and
 * repeaters. Each call either records its failure message or clears it, so getErrorMessage
 * reflects only the latest call. Without settings every check passes.
 */
package com.evnerel.nuftechforms.view;

import android.text.TextUtils;

import com.evnerel.nuftechforms.managers.RepeaterManager;
import com.evnerel.nuftechforms.view.inputs.UiImage;
import com.evnerel.nuftechforms.view.inputs.UiSignature;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {
    private InputValidationSettings validationSettings;

    // Store the most recent validation error message
    private String errorMessage;

    public InputValidator(InputValidationSettings validationSettings){
        this.validationSettings = validationSettings;
    }

    public boolean validate(String input)
    {
        if (validationSettings != null) {
            // The required check runs before the regex, so an empty mandatory field always reports
            // that it is required.
            if (validationSettings.getIsMandatory() && TextUtils.isEmpty(input))
            {
                errorMessage = "Field is required";
                return false;
            }

            // only perform regex match if a regex is set
            String regex = validationSettings.getValidationRegex();
            if (!TextUtils.isEmpty(regex)){
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(input);
                // matches() needs the whole input to fit the pattern. Example: with [0-9]+, 12a
                // fails; an empty non-mandatory input also fails here because the pattern needs at
                // least one digit.
                if (!matcher.matches()){
                    errorMessage = "Invalid input format";
                    return false;
                }
            }
        }

        errorMessage = null;
        return true;
    }

    public boolean validate(UiImage input)
    {
        if (validationSettings != null) {
            if (validationSettings.getIsMandatory() && input.getNumImages() == 0)
            {
                errorMessage = input instanceof UiSignature ? "Signature is required" : "An image is required";
                return false;
            }
        }

        errorMessage = null;
        return true;
    }

    public boolean validate(RepeaterManager input)
    {
        if (validationSettings != null) {
            if (validationSettings.getIsMandatory() && input.getItemsCount() == 0)
            {
                errorMessage = "An item is required";
                return false;
            }

            // Items are checked even when the repeater isn't mandatory, after the empty check.
            if (!input.validateItems()){
                errorMessage = "Errors found in items";
                return false;
            }
        }

        errorMessage = null;
        return true;
    }

    public String getErrorMessage(){
        return errorMessage;
    }
}
