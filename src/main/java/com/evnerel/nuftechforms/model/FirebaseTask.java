/*
 * Holds a reference to a task's status node, built once from the task id, and writes a
 * PublishedStatus there as its toString text.
 */
package com.evnerel.nuftechforms.model;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.evnerel.nuftechforms.FirebaseHelper;
import com.evnerel.nuftechforms.enums.PublishedStatus;
import com.evnerel.nuftechforms.model.network.FirebaseDbPaths;

public class FirebaseTask {

    private DatabaseReference mStatusRef;

    public FirebaseTask(String taskId) {
        FirebaseDatabase db = FirebaseHelper.getDatabase();
        String path = FirebaseDbPaths.taskInfo(taskId) + "/status";
        mStatusRef = db.getReference(path);
    }

    public void setStatus(PublishedStatus status){
        // Each call overwrites the previous status.
        mStatusRef.setValue(status.toString());
    }
}
