// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidUserException: no account has the email.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends Exception {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
