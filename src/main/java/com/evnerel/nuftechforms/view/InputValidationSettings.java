/*
 * Holds the mandatory flag and validation regex read from a form element's params for
 * InputValidator. The flag is set only when isMandatory is exactly the string true. A regex is
 * read only for fields with no type or type text. Other fields and all sections leave it null, so
 * no format check runs for them.
 */
package com.evnerel.nuftechforms.view;

import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.util.ParamUtils;

public class InputValidationSettings {

    boolean isMandatory;

    String validationRegex;

    public InputValidationSettings(IField field){
        isMandatory = ParamUtils.GetValue(field.getParams(),"isMandatory").equals("true");
        if (!ParamUtils.HasKey(field, "type") || ParamUtils.HasValue(field, "type", "text")){
            validationRegex = ParamUtils.GetValue(field.getParams(),"validationRegex");
        }
    }


    public InputValidationSettings(ISection section){
        isMandatory = ParamUtils.GetValue(section.getParams(),"isMandatory").equals("true");
    }

    public boolean getIsMandatory() {
        return isMandatory;
    }

    public void setIsMandatory(boolean mandatory) {
        this.isMandatory = mandatory;
    }

    public String getValidationRegex() {
        return validationRegex;
    }

    public void setValidationRegex(String validationRegex) {
        this.validationRegex = validationRegex;
    }

}
