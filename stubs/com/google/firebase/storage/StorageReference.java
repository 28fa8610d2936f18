// Stand-in for com.google.firebase.storage.StorageReference: a file path under the storage
// stand-in's folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(mFile, path));
    }

    /** Copies the file here on a background thread. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        new Thread(() -> task.copy(new File(uri.getPath()), mFile)).start();
        return task;
    }

    /**
     * The result is a file: Uri for the local file, whereas Firebase Storage gives an https
     * download URL.
     */
    public Task<Uri> getDownloadUrl() {
        if (!mFile.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location " + mFile));
        }
        return Tasks.forResult(Uri.fromFile(mFile));
    }
}
