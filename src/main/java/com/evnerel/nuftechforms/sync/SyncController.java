/*
 * Runs one sync pass for forms. After network and token checks, it removes submitted and discarded
 * forms locally, merges the server's template list into the formmeta provider, downloads new or
 * changed templates in parallel, and then hands uploading to the asset sync manager. A single
 * instance shared through get holds a busy flag, so overlapping calls return BUSY rather than run
 * twice. An exception thrown by any step stops the remaining steps and is turned into a SyncResult
 * by matching the exception's type and message text.
 */
package com.evnerel.nuftechforms.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.evnerel.nuftechforms.enums.PublishedStatus;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.managers.LocalStorageController;
import com.evnerel.nuftechforms.managers.NetworkController;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormIndex;
import com.evnerel.nuftechforms.util.FormAnalyser;
import com.evnerel.nuftechforms.util.LogHelper;
import com.evnerel.nuftechforms.util.NameComparator;

import io.reactivex.schedulers.Schedulers;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import static com.evnerel.nuftechforms.sync.SyncResult.*;

/**
 * Handles downloading and uploading forms
 */
public class SyncController {
    public final static String TAG = "SyncController";
    /**
     * Created on the first get call and kept, along with the context passed at that time; later
     * get calls ignore their context argument.
     */
    private static SyncController instance;
    /**
     * Set only after the network and token checks pass, and cleared after the try block, so the
     * early failure returns leave it untouched.
     */
    private boolean syncInProgress;
    private Context mContext;

    private SyncController(Context context) {
        mContext = context;
    }

    public static SyncController get(Context context) {
        if (instance == null) {
            instance = new SyncController(context);
        }
        return instance;
    }

    public SyncResult Sync() {
        Log.i(TAG, "Starting Sync");
        // A second call made while one is running returns BUSY, which SyncWorker turns into a
        // retry.
        if (syncInProgress) {
            Log.i(TAG, "Tried to start sync but there's already one in progress");
            return SyncResult.BUSY;
        }
        if (!NetworkController.CheckNetworkState()) {
            return FAIL_NO_NETWORK;
        }

        if (!ApplicationController.get().getNetworkController().CheckTokenExists()) {
            return FAIL_NO_ENDPOINT;
        }

        syncInProgress = true;
        SyncResult syncResult = SUCCESS;

        try {
            // The steps run in this order, and an exception in any of them skips the steps after
            // it.
            cleanup();

            download();

            upload();

        } catch (Exception e) {
            LogHelper.severe(TAG, "Sync Error", e);
            syncResult = GetSyncResult(e);
        }

        // Cleared whether or not a step threw, so a failed pass does not leave later calls stuck
        // at BUSY.
        syncInProgress = false;
        return syncResult;
    }

    private void cleanup() {
        LocalStorageController storageController = LocalStorageController.get();
        List<String> indexStrings = new ArrayList<>();

        //Remove all submitted forms from local storage
        indexStrings.addAll(storageController.getIndexStrings(LocalStorageController.getSubmittedStatuses()));

        //Remove all forms that were already discarded
        indexStrings.addAll(storageController.getIndexStrings(LocalStorageController.getDiscardedStatuses()));

        for (String indexString : indexStrings) {

            storageController.removeForm(mContext, indexString);
        }
    }

    private void download() {
        // Errors delivered to the error callback are only logged and never reach Sync's catch
        // block, so a failed listing can still end the pass as SUCCESS.
        ApplicationController.get().getNetworkController().ListForms().subscribe(templates -> {
            handleTemplateListResponse(templates);
        }, e -> {
            Log.e(TAG, "Error downloading form: " + e.toString());
        });
    }

    /**
     * Merges the server's template list into the local database and downloads new or changed forms
     *
     * @param templateList List of form metadata
     */
    private void handleTemplateListResponse(List<IFormIndex> templateList) throws RemoteException, OperationApplicationException {
        ContentResolver contentResolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        List<IFormIndex> templatesToDownload = new ArrayList<>();
        HashMap<String, IFormIndex> serverForms = new HashMap<>();

        // A null list ends the merge before any local row is touched.
        if (templateList == null) {
            Log.d(TAG, "Couldn't get templates, stopping sync");
            return;
        }

        Log.d(TAG, "Got " + templateList.size() + " templates");

        // Keyed by server ID; if two entries share an ID, the later one replaces the earlier.
        for (IFormIndex entry : templateList) {
            serverForms.put(entry.getId(), entry);
        }

        Log.d(TAG, "Fetching local entries for merge");
        //Get all templates stored locally
        Cursor c = LocalStorageController.get().getCursorForStatus(LocalStorageController.getTemplateStatuses());
        Log.d(TAG, "Found " + c.getCount() + " local forms. Computing merge solution...");


        while (c.moveToNext()) {
            // These positions rely on the cursor having the PROJECTION_COMPLETE column order.
            String rowId = c.getString(FormContract.COLUMN_ID); //ID
            String formId = c.getString(FormContract.COLUMN_FORM_ID); //form ID
            String updated = c.getString(FormContract.COLUMN_UPDATED);
            String filename = c.getString(FormContract.COLUMN_INDEXSTRING);
            String formData = c.getString(FormContract.COLUMN_FORM_DATA);

            //Check the server for this individual given form
            IFormIndex serverForm = serverForms.get(formId);
            // Each matched ID is removed from the map, so whatever is left afterwards are
            // templates the device does not have yet; a second local row with the same form ID
            // then finds no entry and is scheduled for deletion.
            if (serverForm != null) {
                //Form exists both locally and on the server
                serverForms.remove(formId);
                Uri existingUri = FormContract.FormMeta.CONTENT_URI.buildUpon().appendPath(rowId).build();
                //Compare timestamps. If changed, update
                Boolean doUpdate = !(serverForm.getUpdated().getMillis() + "").equals(updated);

                //Update anyway if the index string or the form data is missing
                Boolean missingIndex = StringUtils.isBlank(filename);
                Boolean missingFormData = StringUtils.isBlank(formData);

                // The server's updated millis are compared as text with the stored value; for
                // example, server 1000 against stored "999" schedules an update, and a blank
                // filename or form data forces one even when the times match.
                if (doUpdate || missingIndex || missingFormData) {
                    Log.i(TAG, "Scheduling update: " + existingUri);
                    batch.add(ContentProviderOperation.newUpdate(existingUri)
                            .withValues(LocalStorageController.getContentValues(serverForm, false))
                            .build());
                    // Only the index entry is written at this point; the full form is fetched
                    // later by downloadForms.
                    templatesToDownload.add(serverForm);
                }
            } else {
                //Form no longer exists on the server
                Uri deleteUri = FormContract.FormMeta.CONTENT_URI.buildUpon().appendPath(rowId).build();
                Log.v(TAG, "Scheduling delete: " + deleteUri);
                // Local templates that are missing from the server list are deleted by row ID.
                batch.add(ContentProviderOperation.newDelete(deleteUri).build());
            }
        }
        c.close();

        // Add templates missing locally to list
        for (IFormIndex formIndex : serverForms.values()) {
            Log.i(TAG, "Scheduling insert: " + formIndex.getName());
            // New templates are inserted with the same content-value mapping used for updates.
            ContentValues contentValues = LocalStorageController.getContentValues(formIndex, false);
            batch.add(ContentProviderOperation.newInsert(FormContract.FormMeta.CONTENT_URI)
                    .withValues(contentValues)
                    .build());
            templatesToDownload.add(formIndex);
        }

        Log.i(TAG, "Merge solution ready. Applying batch update");
        // Applies all collected inserts, updates and deletes through the provider in one call; a
        // RemoteException or OperationApplicationException from it propagates out of this method.
        contentResolver.applyBatch(FormContract.CONTENT_AUTHORITY, batch);
        contentResolver.notifyChange(
                FormContract.FormMeta.CONTENT_URI, // URI where data was modified
                null,                           // No local observer
                false);                         // IMPORTANT: Do not sync to network

        // Reloads after the batch has been applied, so the datastore reflects the merged rows
        // before any downloaded form arrives.
        ApplicationController.get().getTemplatesDatastore().loadTemplates();

        downloadForms(templatesToDownload);
    }

    private void downloadForms(List<IFormIndex> list) {
        // Sorts the caller's list in place, so requests start in NameComparator order; the order
        // in which they complete still depends on the network.
        Collections.sort(list, new NameComparator());

        // Up to ten downloads run at once, and their callbacks also run on these threads, so
        // handleFormDownloadResponse can run for several forms concurrently.
        ExecutorService executor = Executors.newFixedThreadPool(10);

        for (IFormIndex index : list) {
            //Download each form in parallel on the executor and process each result once it arrives
            ApplicationController.get().getNetworkController().GetForm(index.getId())
                    .subscribeOn(Schedulers.from(executor))
                    .subscribe(form -> {
                        handleFormDownloadResponse(form);
                    }, e -> {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                    });
        }

        // shutdown only stops new submissions; tasks already queued through subscribeOn still run.
        executor.shutdown(); // Disable new tasks from being submitted
        try {
            // Blocks the sync thread until every queued task finishes or 30 minutes pass; on
            // timeout or interruption it returns without cancelling work that is still running.
            executor.awaitTermination(30, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Log.d(TAG, "Interrupted: " + e.getMessage());
        }

        Log.i(TAG, "Download sync complete");
    }

    private void handleFormDownloadResponse(IForm form) {
        if (form == null) {
            Log.e(TAG, "Form is null");
        }

        Log.d(TAG, "Form downloaded: " + form.getName());
        // After this, the id read below is always the form's own ID.
        form.getMetadata().setFilename(form.getId()); // Make sure index string is set to the ID just in case
        FormAnalyser.Analyse(form);

        Log.d(TAG, "Saving form: " + form.getName());

        // Case-insensitive match against the PUBLISHED name; any other status text is copied into
        // identSub so that it shows as the sub identifier.
        if (!PublishedStatus.PUBLISHED.toString().equalsIgnoreCase(form.getMetadata().getStatus())) {
            //Show the status as sub identifier when the form is not published
            form.getMetadata().setIdentSub(form.getMetadata().getStatus());
        }

        String id = form.getMetadata().getFilename();

        //Make sure the entry wasn't deleted while it was downloading
        if (LocalStorageController.get().hasIndexString(id)) {
            LocalStorageController.get().saveForm(mContext, form);
            ApplicationController.get().getTemplatesDatastore().templateDownloaded(form);
        } else {
            Log.i(TAG, "Form was already deleted before download completed");
        }
    }

    private void upload() {
        // The status of existing upload tasks is checked before SyncAll starts syncing.
        ApplicationController.get().getNetworkController().getAssetSyncManager().CheckStatusForAllTasks();
        ApplicationController.get().getNetworkController().getAssetSyncManager().SyncAll();
    }

    private SyncResult GetSyncResult(Exception e) {
        if (e == null) {
            return SUCCESS;
        }

        Log.e(TAG, "Error on sync", e);
        e.printStackTrace();

        // Default when none of the rules below match.
        SyncResult syncResult = ERROR;

        try {
            // The checks run in order and each match overwrites the previous one, so the last
            // matching rule wins; for example, a SocketException whose message contains "timed
            // out" ends as FAIL_TIMEOUT.
            if (e instanceof UnknownHostException) {
                syncResult = SyncResult.FAIL_UNKNOWN_HOST;
            }

            if (e instanceof SocketException) {
                syncResult = SyncResult.FAIL_SOCKET_EXCEPTION;
            }

            String message = e.getMessage();

            // For Google JSON errors only the HTTP status code is matched; for example, status 401
            // becomes the text "401" and maps to FAIL_UNAUTHORISED.
            if (e instanceof GoogleJsonResponseException) {
                message = ((GoogleJsonResponseException) e).getStatusCode() + "";
            }

            if (message.contains("No endpoint")) {
                syncResult = FAIL_NO_ENDPOINT;
            }

            if (message.contains("404")) {
                syncResult = FAIL_NOT_FOUND;
            }
            if (message.contains("401")) {
                syncResult = FAIL_UNAUTHORISED;
            }
            if (message.contains("503")) {
                syncResult = FAIL_SERVICE_UNAVAILABLE;
            }

            // The second check reads the exception's own message, so a Google JSON error can still
            // match "timeout" in its original text.
            if (message.toLowerCase().contains("timed out") || e.getMessage().toLowerCase().contains("timeout")) {
                syncResult = FAIL_TIMEOUT;
            }
        } catch (Exception ex) {
            // A null message makes the contains calls throw, and the result set so far is kept;
            // for example, an UnknownHostException with no message still returns
            // FAIL_UNKNOWN_HOST.
            LogHelper.severe(TAG, "Could not parse exception", ex);
        }

        return syncResult;
    }
}
