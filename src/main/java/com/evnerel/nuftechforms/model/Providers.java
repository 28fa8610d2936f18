/*
 * Content provider authority strings for the app's files and forms providers.
 */
package com.evnerel.nuftechforms.model;

public class Providers {

    public static final String FILES_CONTENT_AUTHORITY = "com.evnerel.nuftechforms.provider.files";
    public static final String FORMS_CONTENT_AUTHORITY = "com.evnerel.nuftechforms.provider.forms";
}
