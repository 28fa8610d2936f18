/*
 * Converts Boolean to "TRUE"/"FALSE" and back; null and any other string map to false.
 */
package com.evnerel.nuftechforms.util;

public class InputUtils {
    public static String ConvertBoolToString(Boolean value) {
        return (value!=null && value==true) ? "TRUE" : "FALSE";
    }

    public static Boolean ConvertStringToBool(String value) {
        return (value!=null && value.equalsIgnoreCase("TRUE"));
    }
}
