// Stand-in for com.google.firebase.database.DatabaseReference: a location in the stand-in
// database's in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String path) {
        List<String> list = new ArrayList<>(mPath);
        list.addAll(FirebaseDatabase.segments(path));
        return new DatabaseReference(mDatabase, list);
    }

    /** Replaces the node; null or an empty map deletes it. */
    public Task<Void> setValue(Object value) {
        mDatabase.set(mPath, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Everything is held in memory already. */
    public void keepSynced(boolean keepSynced) {
    }
}
