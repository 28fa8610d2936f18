/*
 * Uploads one asset's local file to Firebase Storage for a task and writes the result back to its
 * form field. sync decides whether this device should upload; upload checks the file, puts it in
 * the task's storage folder, then chains a request for the download URL. On success the asset is
 * replaced by a copy holding that URL and the field is updated with CHANGE; a missing or empty
 * file removes the asset from the field with REMOVE instead. Both outcomes then ask the
 * AssetSyncManager to recheck whether the task can move from pending to submitted.
 */
package com.evnerel.nuftechforms.model.assets;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.evnerel.nuftechforms.FirebaseHelper;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.model.FirebaseField;
import com.evnerel.nuftechforms.model.UpdateOperation;
import com.evnerel.nuftechforms.model.network.FieldAssetChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FirebaseStoragePaths;
import com.evnerel.nuftechforms.util.DeviceInfo;
import com.evnerel.nuftechforms.util.LogHelper;
import com.evnerel.nuftechforms.util.SyncedTime;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class AssetSync {
	private final String TAG = getClass().getName();
    private final String mTaskId;
    private final String mCollectionId;
    private final String mItemId;
    private final String mFieldId;
    private double mProgress;
    /**
     * Guards against starting a second upload of this asset while one is in flight; the completion
     * and failure handlers clear it.
     */
    private Boolean isUploading = false;
    /**
     * Not final: it is replaced after upload so later reads see the remote path.
     */
    private Asset mAsset;

    public AssetSync(String taskId, FieldAssetChangeEventArgs args) {
        mTaskId = taskId;
        mCollectionId = args.getCollectionId();
        mItemId = args.getItemId();
        mFieldId = args.getFieldId();
        mAsset = args.getAsset();
    }

    public AssetSync(String taskId, String collectionId, String itemId, String fieldId, Asset asset) {
        mTaskId = taskId;
        mCollectionId = collectionId;
        mItemId = itemId;
        mFieldId = fieldId;
        mAsset = asset;
    }

    public Boolean isLocal() {
        // True only when the asset's recorded source device is this device's id.
        return mAsset.getSourceDevice().equals(DeviceInfo.getUniqueId());
    }
    public Boolean isRemote() {
        return !isLocal();
    }

    public Boolean isPending() {
        // A blank remote path means no device has finished uploading this asset.
        return StringUtils.isBlank(mAsset.getRemotePath());
    }

    public void sync() {
        // Only the device holding the file uploads it; pending assets from other devices are left
        // to them.
        if (isPending() && isLocal()) {
            upload();
        }
    }

    public void upload() {
        // Returns quietly while an upload runs, so repeated sync calls don't start duplicate
        // uploads.
        if (isUploading) return;

        File file = new File(mAsset.getLocalPath());
        // A missing or empty file can never upload, so the asset is removed from the field rather
        // than left pending for retry.
        if (!file.exists()) {
            // remove bad asset
            LogHelper.warning(TAG, "asset doesn't exist, deleting " + mAsset.getLocalPath());
            onUploadPermenantlyFailed();
            return;
        }
        if (file.length() == 0) {
            // remove bad asset
            LogHelper.warning(TAG, "file size is zero, deleting " + mAsset.getLocalPath());
            onUploadPermenantlyFailed();
            return;
        }

        isUploading = true;
        mProgress = 0;
        Uri uri = Uri.fromFile(file);
        // Storage path is the task's folder for this asset type followed by the local file's name.
        final StorageReference assetRef = FirebaseHelper.getStorage().getReference()
                .child(FirebaseStoragePaths.taskAssets(mTaskId, mAsset.getAssetType()) + "/" + uri.getLastPathSegment());

        UploadTask uploadTask = assetRef.putFile(uri);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                mProgress = 0;
                LogHelper.info("Upload failed");
            }
        })
        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                LogHelper.info("Upload success");
                mProgress = 100;
            }
        })
        .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot snapshot) {
                // Defaults to 100 when the total byte count is zero, which also avoids dividing by
                // zero; e.g. 512 of 2048 bytes gives 25.0.
                double progress = 100.0;

                if (snapshot.getTotalByteCount() != 0) {
                    progress = 100.0 * ((double) snapshot.getBytesTransferred() / (double) snapshot.getTotalByteCount());
                }

                onReportProgress(progress);
            }
        })
        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing passes the upload failure down the chain, so getDownloadUrl is never
                // requested and the complete listener sees an unsuccessful task.
                if (!task.isSuccessful()) {
                    throw task.getException();
                }

                // Continue with the task to get the download URL
                return assetRef.getDownloadUrl();
            }
        })
        .addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                    LogHelper.info("Got url " + task.getResult().getPath());
                    onUploadComplete(downloadUri);
                } else {
                    // Handle failures
                    LogHelper.warning("Couldn't get URL ", task.getException());
                    onUploadFailed();
                }
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            // Upload and URL failures also arrive here, alongside the else branch of the complete
            // listener, so onUploadFailed can run twice for one failure.
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle failures
                onUploadFailed();
            }
        });
    }

    private void onUploadPermenantlyFailed() {
        isUploading = false;
        final FieldAssetChangeEventArgs args = new FieldAssetChangeEventArgs(mCollectionId, mItemId, mFieldId, mAsset, UpdateOperation.REMOVE);
        new FirebaseField().update(mTaskId, args);

        // check if we need to mark the task as submitted for all assets
        ApplicationController.get().getNetworkController().getAssetSyncManager().CheckStatusForTask(mTaskId);
    }

    private void onUploadComplete(Uri uri) {
        isUploading = false;
        LogHelper.info("Uploaded file: " + uri.getPath());
        // Replaced before the manager check below, so isPending on this object is already false
        // when the task's progress is recounted.
        mAsset = Asset.updateRemote(mAsset, uri.toString(), SyncedTime.get().now().getTime());

        // add remote url to field
        final FieldAssetChangeEventArgs args = new FieldAssetChangeEventArgs(mCollectionId, mItemId, mFieldId, mAsset, UpdateOperation.CHANGE);
        new FirebaseField().update(mTaskId, args);

        // check if we need to mark the task as submitted for all assets
        ApplicationController.get().getNetworkController().getAssetSyncManager().CheckStatusForTask(mTaskId);
    }

    private void onUploadFailed() {
        // Only clears the guard, leaving the asset pending so a later sync call can start the
        // upload again.
        isUploading = false;
        LogHelper.info("Upload failed: ");
    }

    private void onReportProgress(double progress) {
        mProgress = progress;
        LogHelper.info("Upload progress: " + mProgress);
    }


    public String getTaskId() {
        return mTaskId;
    }

	public String getAssetId() {
        // The asset key, which AssetSyncManager uses as its map key.
        return mAsset.getKey();
	}
}
