// Stand-in for Firebase Storage (com.google.firebase.storage.FirebaseStorage): objects are files in
// the folder named by the system property stubs.storage.dir (default <java.io.tmpdir>/stub-storage).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage sInstance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    public StorageReference getReference() {
        String dir = System.getProperty("stubs.storage.dir");
        return new StorageReference(dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "stub-storage"));
    }
}
