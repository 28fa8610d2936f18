// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException: wrong password.
package com.google.firebase.auth;

/**
 * Extends Exception directly, not FirebaseAuthException, so it has no error code.
 */
public class FirebaseAuthInvalidCredentialsException extends Exception {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
