// Stand-in for com.google.firebase.database.DatabaseError. The in-memory stand-in database cancels
// no listener, so nothing creates one.
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
