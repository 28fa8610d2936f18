/*
 * Integer codes shared across the app; all seven values differ, so a code compared against them
 * matches at most one constant.
 */
package com.evnerel.nuftechforms.util;

public class IntentCodes {
    public static final int IMAGE_CAPTURE_REQUEST_CODE = 1888;
    public static final int IMAGE_EDIT_REQUEST_CODE = 2888;
    public static final int IMAGE_CHOOSE_REQUEST_CODE = 3888;
    public static final int USERRECOVERABLEAUTHINTENT = 2497;
    public static final int FORM_ACTIVITY = 9876;
    public static final int LOGIN_ACTIVITY = 34264;
    public static final int FORM_SELECT_ACTIVITY = 101;

}
