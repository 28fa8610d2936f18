/*
 * A WorkManager worker that runs one sync per execution on its background thread and maps the
 * outcome to a work result. Only SUCCESS completes the work; a missing token, BUSY and every
 * failure result ask WorkManager to retry.
 */
package com.evnerel.nuftechforms.sync;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.util.LogHelper;

public class SyncWorker extends Worker  {

    SyncController mSyncController;
    private final String TAG = getClass().getName();


    public SyncWorker(
            Context appContext,
            WorkerParameters params) {
        super(appContext, params);

        // Gets the shared SyncController, which keeps whichever context reached get first.
        mSyncController = SyncController.get(appContext);
    }

    @Override
    public Result doWork() {
        LogHelper.info(TAG, "Starting sync worker");

        if(!ApplicationController.get().getNetworkController().CheckTokenExists()){
            LogHelper.info(TAG, "Endpoint doesn't exist, getting user profile to force token update");
            // The profile request is only started here; retry is returned without waiting for it,
            // so the next attempt finds out whether OnSignIn supplied a token.
            ApplicationController.get().getNetworkController().GetProfile().subscribe(userInfo -> {
                LogHelper.info(TAG, "User logged In "+userInfo.email);
                ApplicationController.get().OnSignIn(userInfo);
            }, e -> {
                LogHelper.severe(TAG, "Error when trying to get user profile", e);
            });
            return Result.retry();
        }

        LogHelper.info(TAG, "Syncing");
        SyncResult result = mSyncController.Sync();

        switch (result)
        {
            case SUCCESS:
                LogHelper.info(TAG, "Sync Successful");
                return Result.success();
            case BUSY:
                LogHelper.info(TAG, "Sync busy, will retry");
                return Result.retry();
            default:
                // Failures are logged with their resource text and are never reported as
                // Result.failure.
                String message = result.getMessage(getApplicationContext());
                LogHelper.severe(TAG, "Sync failed: "+message);
                return Result.retry();
        }
    }
}
