// Stand-in for com.google.firebase.database.Query: a path in the stand-in database, optionally
// filtered to the children whose value at orderByChild's path equals equalTo's value.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final FirebaseDatabase mDatabase;
    final List<String> mPath;
    final List<String> mOrderPath;
    final Object mEqual;

    Query(FirebaseDatabase database, List<String> path, List<String> orderPath, Object equal) {
        mDatabase = database;
        mPath = path;
        mOrderPath = orderPath;
        mEqual = equal;
    }

    /**
     * A second orderByChild call here replaces the order path and clears any equalTo value,
     * whereas Firebase throws IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String path) {
        return new Query(mDatabase, mPath, FirebaseDatabase.segments(path), null);
    }

    public Query equalTo(boolean value) {
        return new Query(mDatabase, mPath, mOrderPath, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(this, listener, null);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.addListener(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.removeListener(listener);
    }
}
