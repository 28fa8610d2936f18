/*
 * Fetches a Firebase ID token, sends GraphQL POST requests over OkHttp with it, and schedules
 * background form syncs through WorkManager. GetProfile drives the token flow: UpdateToken runs
 * first, and on success SetToken stores the token, replaces the periodic sync job and requests an
 * immediate sync; on failure ClearToken drops the token and cancels every sync job. ListForms and
 * GetForm reuse the stored token without refreshing it. Connectivity is held in static state
 * shared by all instances: the first CheckNetworkState call creates the connectivity manager and
 * registers system callbacks, and each change of state is passed to the registered listeners.
 */
package com.evnerel.nuftechforms.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.auth.FirebaseUser;
import com.evnerel.nuftechforms.FirebaseHelper;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.RuggedApplication;
import com.evnerel.nuftechforms.model.UserInfo;
import com.evnerel.nuftechforms.model.assets.AssetSyncManager;
import com.evnerel.nuftechforms.model.forms.JsonSerialiser;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormIndex;
import com.evnerel.nuftechforms.sync.SyncWorker;
import com.evnerel.nuftechforms.util.LogHelper;
import com.evnerel.nuftechforms.util.SettingsUtil;
import com.evnerel.nuftechforms.util.UiUtils;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For making raw network calls
 */
public class NetworkController {
    private static final String TAG = "NetworkController";
    /**
     * Fifteen minutes is the shortest repeat interval WorkManager accepts for periodic work.
     */
    private static final int DEFAULT_SYNC_TIME_MINS = 15;
    /**
     * Unique work names: a new periodic request replaces the old one, while a forced request is
     * dropped if one is already queued.
     */
    private static final String PeriodicSyncWorkerTaskId = "FORM_SYNC_TASK";
    private static final String ForcedSyncWorkerTaskId = "FORM_SYNC_TASK_FORCED";
    /**
     * Both the periodic and the forced jobs carry this tag, so cancelling, observing or printing
     * by tag covers both kinds together.
     */
    private static final String SyncWorkerTag = "TAG_RUGGED_SYNC";

    /**
     * Read from a string resource when the object is built, so the application context must
     * already be available at that point.
     */
    private final String FUNCTIONS_ROOT = RuggedApplication.getAppContext().getString(R.string.FUNCTIONS_ROOT);

    private OkHttpClient mClient;
    /**
     * Null until UpdateToken succeeds; reset to null by ClearToken or by a failed token fetch.
     */
    private String mToken;
    private WorkManager mWorkManager;
    private AssetSyncManager mAssetSyncManager;

    /**
     * The form and template-list slots hold one listener each, and each setter replaces the
     * previous one; task lists can register several listeners.
     */
    private static NetworkChangeListener formNetworkChangeListener;
    private static NetworkChangeListener templateListNetworkChangeListener;
    private static final List<NetworkChangeListener> taskListNetworkChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Created lazily by CheckNetworkState rather than here, so that network callbacks are
     * registered only once.
     */
    private static ConnectivityManager CONNECTIVITY_MANAGER;
    private static boolean networkConnected; // Initially false

    /**
     * No sync is scheduled here; scheduling waits until a token has been set.
     */
    public NetworkController() {
        mClient = new OkHttpClient();
        mWorkManager = WorkManager.getInstance();
        mAssetSyncManager = new AssetSyncManager();
    }

    private void InitialisePeriodicSync(){
        if (mWorkManager == null){
            return;
        }

        // Cancelling by tag also removes a pending forced sync, not just the previous periodic
        // job.
        CancelPeriodicSync();

        LogHelper.info("RUGGED_SYNC initialising");

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(SyncWorker.class, DEFAULT_SYNC_TIME_MINS, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(SyncWorkerTag)
                .build();

        // REPLACE swaps out any periodic job that is already enqueued under the same unique name.
        mWorkManager.enqueueUniquePeriodicWork(PeriodicSyncWorkerTaskId, ExistingPeriodicWorkPolicy.REPLACE, periodicWork);
    }

    private void CancelPeriodicSync(){
        LogHelper.info("RUGGED_SYNC cancelled");

        mWorkManager.cancelAllWorkByTag(SyncWorkerTag);
    }

    /**
     * The observer gets the status of every tagged job, periodic and forced, and stays attached
     * until the lifecycle owner is destroyed.
     */
    public void AttachSyncStatusListener(LifecycleOwner lifecycleOwner, Observer<List<WorkInfo>> observer){
        mWorkManager.getWorkInfosByTagLiveData(SyncWorkerTag).observe(lifecycleOwner, observer);
    }

    /**
     * Used for testing and debugging services. It will print the sync worker queue to console.
     * @return always false
     */
    public boolean PrintSyncWorkerStatusToConsole(){
        LogHelper.info("Sync worker queue status: ");
        // Calling get() on the future blocks the current thread until WorkManager returns the job
        // list. Every path returns false.
        ListenableFuture<List<WorkInfo>> listData = mWorkManager.getWorkInfosByTag(SyncWorkerTag);

        try {
            List<WorkInfo> list = listData.get();
            for (WorkInfo workInfo : list){
                LogHelper.info("RUGGED_SYNC workinfo " + workInfo.toString());
            }

            return false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void ClearToken(){
        mToken = null;
        // Clearing the token also stops periodic syncing and drops any queued forced sync.
        CancelPeriodicSync();
    }

    /**
     * Sets up the sync worker and triggers an initial sync
     */
    private void SetToken(String token){
        // The token is stored before the sync is scheduled, so the token check reports true by the
        // time the sync is requested.
        mToken = token;
        InitialisePeriodicSync();
        SyncNow();
    }

    public AssetSyncManager getAssetSyncManager() { return mAssetSyncManager; }

    /**
     * Both callbacks go through networkStatusChange, which notifies listeners only on a change of
     * state. Below Lollipop no callback is registered, and the state is updated only when
     * CheckNetworkState polls.
     */
    private static void setupNetworkListeners() {
        if (CONNECTIVITY_MANAGER != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ConnectivityManager.NetworkCallback networkCallback;
            networkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(@NonNull Network network) {
                    networkStatusChange(true);
                }

                @Override
                public void onLost(@NonNull Network network) {
                    networkStatusChange(false);
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On Android 24+, call back each time the default network changes
                CONNECTIVITY_MANAGER.registerDefaultNetworkCallback(networkCallback);
            } else {
                // On Android 21-23, call back for any network change that matches the request
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();

                CONNECTIVITY_MANAGER.registerNetworkCallback(networkRequest, networkCallback);
            }
        }
    }

    /**
     * Syncs by making a request to the worker service
     */
    public void SyncNow(){
        // The connectivity check also updates the shared network state and notifies listeners if
        // that state changed.
        if(!CheckNetworkState()) {
            LogHelper.info("Cannot sync - no network");
            UiUtils.MakeToast("Couldn't refresh - no network detected");
            return;
        }

        // The flag is cleared only after templates have been invalidated. If SyncNow is called
        // while offline, the flag stays set and takes effect on the next sync made with a network.
        if (SettingsUtil.GetBooleanPreference("pref_force_hard_refresh", false)){
            LogHelper.info("Forcing hard refresh");
            LocalStorageController.get().invalidateTemplates(RuggedApplication.getAppContext());
            SettingsUtil.SavePreference("pref_force_hard_refresh", false);
        }

        Log.i(TAG, "Requesting sync now");

        OneTimeWorkRequest syncRequest = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .addTag(SyncWorkerTag)
                .build();

        // KEEP ignores this request while a forced sync is still queued or running, so repeated
        // refreshes do not pile up.
        mWorkManager.enqueueUniqueWork(ForcedSyncWorkerTaskId, ExistingWorkPolicy.KEEP, syncRequest);

        // For testing
        ApplicationController.get().getNetworkController().PrintSyncWorkerStatusToConsole();
    }

    public void ForceHardRefresh(){
        // The flag is saved before SyncNow runs, so that SyncNow's preference check sees it.
        SettingsUtil.SavePreference("pref_force_hard_refresh", true);
        SyncNow();
    }

    /**
     * Retrieves user information
     */
    public Single<UserInfo> GetProfile(){
        // UpdateToken runs first. observeOn moves what follows to the io scheduler, so the
        // blocking HTTP calls made by CallService run there.
        return UpdateToken().observeOn(Schedulers.io()).flatMap(token -> {

            if(!CheckNetworkState()){
                // When offline, the cached current user is returned if there is one; a login fails
                // only when no cached user exists.
                UserInfo userInfo = ApplicationController.get().getAccountController().getCurrentUser();

                if (userInfo != null){
                    return Single.just(userInfo);
                }
                else {
                    return Single.error(new Exception("No Connection - cannot log in"));
                }
            }
            else {
                String query = "query{get{email id name organisation}}";

                return CallService("users", query, token).flatMap(jsonObject -> {
                    JSONObject userObj = jsonObject.optJSONObject("get");

                    if(userObj == null){
                        // A missing user object is treated as the user having been deleted
                        return Single.error(new Exception("User has been deleted (401)"));
                    }

                    // The last two constructor arguments are left empty, and the organisation name
                    // is filled in by the second request.
                    UserInfo userInfo = new UserInfo(userObj.optString("id"), userObj.optString("email"), userObj.optString("name"), userObj.optString("organisation"), "", "");
                    String orgQuery = "query{get{name}}";
                    // If the organisation response has no "get" object, the failure is swallowed
                    // and the profile is returned without an organisation name. An HTTP or GraphQL
                    // error from this request still fails the whole Single.
                    return CallService("organisations", orgQuery, token).map(jsonRes -> {
                        try {
                            userInfo.setOrgName(jsonRes.optJSONObject("get").optString("name"));
                        } catch (Exception ignored){
                        }

                        return userInfo;
                    });
                });
            }
        });
    }

    /**
     * Retrieves all of a user's forms
     */
    public Single<List<IFormIndex>> ListForms(){
        String query = "query{list{name id status updated}}";

        // Uses the stored token as it is, so a token must already have been fetched, for example
        // through GetProfile.
        return CallService("forms", query, mToken).map(jsonObject -> {
            List<IFormIndex> forms = new ArrayList<>();
            // A response without a "list" array throws here, which fails the Single instead of
            // returning an empty list.
            JSONArray array = jsonObject.getJSONArray("list");

            Boolean showDrafts = PreferenceManager.getDefaultSharedPreferences(RuggedApplication.getAppContext()).getBoolean("pref_show_draft", false);

            for(int idx = 0; idx < array.length(); idx++) {
                try {
                    IFormIndex formIndex = JsonSerialiser.ParseFormIndex(array.getJSONObject(idx));

                    // Example: with statuses PUBLISHED, DRAFT and DELETED and pref_show_draft off,
                    // only the PUBLISHED form is kept. With the preference on, DRAFT is kept too.
                    if (formIndex.getStatus().equals("DELETED") || (!showDrafts && formIndex.getStatus().equals("DRAFT")))
                        continue;

                    forms.add(formIndex);
                }
                catch (Exception e) {
                    Log.e(TAG, "Error creating templateIndex: " + e.getMessage());
                }
            }

            return forms;
        });
    }

    public Single<IForm> GetForm(String id) {
        // The id is placed into the query text as it is, without quotes, so it must already be a
        // valid GraphQL literal.
        String query = String.format("query{get(id:%s){id, name, key, definition, status, " +
                " updated, params {name, value}, resources, body}}", id);

        // If "get" is missing or null, getJSONObject throws and the Single fails.
        return CallService("forms", query, mToken).map(jsonObject -> JsonSerialiser.ParseForm(jsonObject.getJSONObject("get")));
    }

    private String GetServiceUrl(String serviceName){
        // Example: for the service name "forms", the URL is FUNCTIONS_ROOT followed by
        // "/forms/graphql".
        return FUNCTIONS_ROOT + "/" + serviceName + "/graphql";
    }

    public Boolean CheckTokenExists(){
        // True from a successful token fetch until ClearToken runs or a later token fetch fails.
        return mToken != null;
    }

    public static Boolean CheckNetworkState() {
        // On the first call the manager is created and system callbacks are registered; later
        // calls only poll.
        if (CONNECTIVITY_MANAGER == null) {
            CONNECTIVITY_MANAGER = (ConnectivityManager) RuggedApplication.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            setupNetworkListeners();
        }

        NetworkInfo activeNetwork = CONNECTIVITY_MANAGER.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // disconnected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // Polling feeds the same change path as the system callbacks, so listeners also hear about
        // changes found here.
        networkStatusChange(isConnected);

        return isConnected;
    }

    public static void setFormNetworkChangeListener(NetworkChangeListener formNetworkChangeListener) {
        NetworkController.formNetworkChangeListener = formNetworkChangeListener;
    }

    public static void setTemplateListNetworkChangeListener(NetworkChangeListener templateListNetworkChangeListener) {
        NetworkController.templateListNetworkChangeListener = templateListNetworkChangeListener;
    }

    public static void addTaskListNetworkChangeListener(NetworkChangeListener taskListNetworkChangeListener) {
        NetworkController.taskListNetworkChangeListeners.add(taskListNetworkChangeListener);
    }

    public static void removeTaskListNetworkChangeListener(NetworkChangeListener taskListNetworkChangeListener) {
        NetworkController.taskListNetworkChangeListeners.remove(taskListNetworkChangeListener);
    }

    public static boolean getNetworkConnected() {
        // This is the last recorded state, and it stays false until the first poll or system
        // callback.
        return networkConnected;
    }

    private static void networkStatusChange(boolean connected) {
        // Repeated reports of the same state are ignored, so listeners run only on real changes.
        if(networkConnected != connected) {
            networkConnected = connected;

            // Listeners are called in a fixed order: the form listener, then the template-list
            // listener, then each task-list listener.
            if (formNetworkChangeListener != null) {
                formNetworkChangeListener.onNetworkStatusChanged(networkConnected);
            }

            if (templateListNetworkChangeListener != null) {
                templateListNetworkChangeListener.onNetworkStatusChanged(networkConnected);
            }

            // Task-list listeners run in the order they were added. The list is copied on write, so
            // screens may add or remove listeners on the main thread while a callback iterates it.
            for(NetworkChangeListener taskListNetworkChangeListener : taskListNetworkChangeListeners) {
                taskListNetworkChangeListener.onNetworkStatusChanged(networkConnected);
            }
        }
    }

    private Single<JSONObject> CallService(String serviceName, String query, String token){
        // The request runs on the subscribing thread and blocks in execute(). An exception thrown
        // inside this lambda, such as an I/O failure, reaches subscribers as an error.
        return Single.create(emitter -> {
            String url = GetServiceUrl(serviceName);
            // The query is copied into the JSON string without escaping, so it must not contain
            // double quotes or backslashes.
            String jsonBody = "{\"query\":\"" + query + "\"}";

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonBody);
            Request.Builder builder = new Request.Builder();
            builder.url(url).post(requestBody);

            builder.header("Authorization", "Bearer " + token);

            Request request = builder.build();

            Response response = mClient.newCall(request).execute();

            String res = "";
            // The body is read before the status check so that an error message can include it; if
            // reading fails, the body stays empty.
            try {
                res = response.body().string();
            } catch (Exception ignored){}

            // Any status outside the 2xx range becomes an error that carries the code and the
            // body.
            if (!response.isSuccessful()){
                emitter.onError(new Exception("Code: " + response.code() + " Body: " + res));
                return;
            }

            LogHelper.info("HTTP Response: " + res);

            try {
                // A body that is not a JSON object throws a JSONException, which is logged and
                // passed on as the error.
                JSONObject jsonObject = new JSONObject(res);
                // Only the GraphQL "data" member is passed on to callers; without it, the server's
                // errors are passed on as the failure.
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null) {
                    emitter.onError(new Exception("Errors: " + jsonObject.opt("errors")));
                    return;
                }

                emitter.onSuccess(data);
            } catch (JSONException e){
                LogHelper.severe(TAG, "JSON exception", e);
                emitter.onError(e);
            }
        });
    }

    private Single<String> UpdateToken(){
        return Single.create(emitter -> {
            // When a network is available, Firebase is asked for a freshly issued token; when
            // offline, a cached token is used.
            Boolean forceRefresh = CheckNetworkState();
            FirebaseUser user = FirebaseHelper.getUser();

            if (user == null){
                emitter.onError(new Exception("User not signed into firebase"));
                return;
            }

            user.getIdToken(forceRefresh).addOnSuccessListener(getTokenResult -> {
                String token = getTokenResult.getToken();

                // The token is emitted before SetToken runs, and SetToken then schedules periodic
                // syncing and requests an immediate sync.
                emitter.onSuccess(token);
                SetToken(token);
            }).addOnFailureListener(e -> {
                // A failed token fetch clears the stored token and cancels all sync jobs.
                emitter.onError(e);
                ClearToken();
            });
        });
    }
}
