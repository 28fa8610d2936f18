// Stand-in for com.google.firebase.database.DataSnapshot: a key and a copy of its node, objects as
// HashMaps and leaves as String, Long, Double or Boolean.
package com.google.firebase.database;

public class DataSnapshot {

    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(mValue);
    }
}
