// Stand-in for com.firebase.ui.auth.FirebaseUiException: why the stand-in sign-in screen failed.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    public FirebaseUiException(String message) {
        super(message);
    }
}
