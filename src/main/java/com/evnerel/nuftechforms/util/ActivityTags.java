/*
 * Holds one public string constant named as the signature dialog tag.
 */
package com.evnerel.nuftechforms.util;

public class ActivityTags
{
    public static final String DIALOG_SIGNATURE_TAG = "543894532";
}
