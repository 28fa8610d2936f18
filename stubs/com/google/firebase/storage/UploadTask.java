// Stand-in for com.google.firebase.storage.UploadTask: copies a file into the storage stand-in's
// folder, reporting progress after each block.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    void copy(File source, File target) {
        try {
            target.getParentFile().mkdirs();
            long total = source.length();
            long done = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    progress(new TaskSnapshot(done, total));
                }
            }
            mSource.setResult(new TaskSnapshot(done, total));
        } catch (IOException e) {
            target.delete();
            // The task fails with the plain IOException, whereas Firebase Storage fails an upload
            // task with a StorageException.
            mSource.setException(e);
        }
    }

    public static class TaskSnapshot {

        private final long mBytesTransferred;
        private final long mTotalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            mBytesTransferred = bytesTransferred;
            mTotalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return mBytesTransferred;
        }

        public long getTotalByteCount() {
            return mTotalByteCount;
        }
    }
}
