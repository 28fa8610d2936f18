/*
 * Listens to the fields of one collection item and routes each change either to the update
 * listener or to a per-field asset store. Resume opens a child listener on the item's fields path
 * and resumes existing asset stores; Pause pauses them and then completes the listener. Fields
 * whose data contains an "assets" key get an AssetCollectionDatastore instead of a value event.
 * Fields without that key lose any such store. update writes local changes and needs the store to
 * be resumed.
 */
package com.evnerel.nuftechforms.model;

import com.evnerel.nuftechforms.model.network.AssetCollectionDatastore;
import com.evnerel.nuftechforms.model.network.FieldChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FieldValueChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FirebaseDbPaths;
import com.evnerel.nuftechforms.model.network.FirebaseUpdateEventArgs;
import com.evnerel.nuftechforms.model.network.RealtimeDatastore;
import com.evnerel.nuftechforms.util.LogHelper;

import io.reactivex.Observer;
import io.reactivex.observers.DisposableObserver;

import java.util.HashMap;
import java.util.Map;

public class FieldsStore {

    private final String TAG = this.getClass().getName();

    private final ITaskUpdateListener mUpdateListener;


    private RealtimeDatastore mFieldsStore;
    private final String mTaskId;
    private final String mCollectionId;
    private final String mItemId;
    /**
     * Asset stores keyed by field id, at most one per field, kept across Pause and Resume.
     */
    private Map<String, AssetCollectionDatastore> mAssetStore;

    public FieldsStore(String taskId, String collectionId, String itemId, ITaskUpdateListener updateListener) {
        mTaskId = taskId;
        mCollectionId = collectionId;
        mItemId = itemId;
        mUpdateListener = updateListener;
        mAssetStore = new HashMap<>();
    }

    public void Resume() {
        String fieldsPath = FirebaseDbPaths.taskFields(mTaskId, mCollectionId, mItemId);
        mFieldsStore = new RealtimeDatastore(fieldsPath, RealtimeDatastore.FirebaseListenerType.CHILD);
        mFieldsStore.subscribe(getFieldUpdateObserver());

        for (AssetCollectionDatastore asset : mAssetStore.values()){
            asset.OnResume();
        }
    }

    public void Pause() {

        for (AssetCollectionDatastore asset : mAssetStore.values()){
            asset.OnPause();
        }

        mFieldsStore.complete();
        mFieldsStore = null;
    }


    private Observer<FirebaseUpdateEventArgs> getFieldUpdateObserver() {
        return new DisposableObserver<FirebaseUpdateEventArgs>() {

            @Override
            public void onNext(FirebaseUpdateEventArgs args) {
                try {
                    // Events with no data are dropped before the operation is checked, so a REMOVE
                    // without data is ignored.
                    if (args == null || args.getData() == null) {
                        return;
                    }

                    String key = args.getKey();
                    // A removed field loses its asset store and is forwarded with no value.
                    if (args.getEventType() == UpdateOperation.REMOVE) {
                        removeAssetCollectionStore(key);
                        mUpdateListener.onFieldUpdate(new FieldValueChangeEventArgs(mCollectionId, mItemId, key, ""));
                        return;
                    }
                    // Example: data {"value": x} is forwarded as the field value, while {"assets":
                    // {...}} only makes sure the field's asset store exists, so no value event is
                    // sent for that field.
                    if (!hasAssets(args)) {
                        removeAssetCollectionStore(key);
                        FieldValueChangeEventArgs fieldArgs = new FieldValueChangeEventArgs(mCollectionId, mItemId, key, args.getData());
                        mUpdateListener.onFieldUpdate(fieldArgs);
                    } else {
                        ensureAssetCollectionStoreExists(key);
                    }
                } catch (Exception e) {
                    // A failure while handling one event is only logged, and later events are
                    // still handled.
                    LogHelper.severe(TAG, "Error setting display value", e);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogHelper.severe(TAG, "Database error: ", e);
            }

            @Override
            public void onComplete() {
                LogHelper.info("Stopped listening for db changes");
            }
        };
    }


    private void ensureAssetCollectionStoreExists(String fieldId){
        AssetCollectionDatastore assetsCollection = mAssetStore.get(fieldId);
        if (assetsCollection == null){
            assetsCollection = new AssetCollectionDatastore(mTaskId, mCollectionId, mItemId, fieldId, mUpdateListener);
            mAssetStore.put(fieldId, assetsCollection);
            // Resumed as soon as it is created, so the asset store starts listening on the first
            // event that shows assets.
            assetsCollection.OnResume();
        }
    }

    private void removeAssetCollectionStore(String fieldId){
        AssetCollectionDatastore assetsCollection = mAssetStore.get(fieldId);
        if (assetsCollection != null){
            // Paused before removal so its listener is closed rather than left running.
            assetsCollection.OnPause();
            mAssetStore.remove(fieldId);
        }
    }


    private boolean hasAssets(FirebaseUpdateEventArgs args) {
        // Only the presence of the key matters, not its value.
        return args.getData().has("assets");
    }


    public void update(FieldChangeEventArgs args){
        // mFieldsStore is null before the first Resume and after Pause, so writes made in those
        // states throw.
        if (mFieldsStore == null){
            LogHelper.warning(TAG, "Realtimedb already disposed");
            throw new RuntimeException("RealtimeDb is already disposed");
        }
        mFieldsStore.update(mTaskId, args);
    }

    public AssetCollectionDatastore getAssetsCollection(String fieldId){
        // Returns null for a field with no asset store, such as a field whose data never had an
        // "assets" key.
        return mAssetStore.get(fieldId);
    }

}
