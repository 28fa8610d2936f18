/*
 * Reads repeater parameters from form elements through ParamUtils. The "type" parameter marks
 * templates and items, "repeaterId" names the manager, and the section slug serves as the key.
 */
package com.evnerel.nuftechforms.util;

import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;

public class RepeaterHelper {

    public static Boolean isRepeaterTemplate(IFormElement child) {
        return ParamUtils.HasValue(child, "type", "repeat");
    }

    public static Boolean isRepeaterItem(IFormElement child) {
        return ParamUtils.HasValue(child, "type", "repeatItem");
    }

    public static String getRepeaterManagerId(IFormElement child) {
        return ParamUtils.GetValue(child, "repeaterId");
    }

    public static String createKey(ISection section) {
        return section.getSlug();
    }

    /**
     * Falls back to "items" when itemNamePlural is null or empty, so a missing value gives "No
     * items recorded" and "photos" gives "No photos recorded".
     */
    public static String getEmptyRepeaterMessage(IFormElement section) {

        String nameValue = ParamUtils.GetValue(section, "itemNamePlural");

        if (nameValue == null || nameValue.equals("")) {
            nameValue = "items";
        }

        return "No " + nameValue + " recorded";
    }
}
