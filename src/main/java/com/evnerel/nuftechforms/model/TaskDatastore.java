/*
 * Holds the live data of one task: a listener on the task's info path, one FieldsStore for
 * task-level fields and a map of CollectionDatastore keyed by collection id. Resume and Pause
 * start and stop all of them together, and the mIsPaused flag makes repeated calls do nothing.
 * Field changes and asset lookups are routed through getFieldsStore using the collection id and
 * item id. Metadata pushed from the database is passed on to the ITaskUpdateListener, and section
 * visibility is written through a separate store opened on each call.
 */
package com.evnerel.nuftechforms.model;

import com.evnerel.nuftechforms.model.assets.Asset;
import com.evnerel.nuftechforms.model.network.AssetCollectionDatastore;
import com.evnerel.nuftechforms.model.network.FieldChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FieldFinaliseEventArgs;
import com.evnerel.nuftechforms.model.network.FirebaseDbPaths;
import com.evnerel.nuftechforms.model.network.FirebaseUpdateEventArgs;
import com.evnerel.nuftechforms.model.network.RealtimeDatastore;
import com.evnerel.nuftechforms.util.LogHelper;

import io.reactivex.Observer;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class TaskDatastore {

    private final String TAG = this.getClass().getName();

    private final ITaskUpdateListener mUpdateListener;
    private final String mTaskId;

    /**
     * Starts true so that the first Resume call opens the subscriptions.
     */
    private boolean mIsPaused = true;
    private RealtimeDatastore mMetadataStore;
    private FieldsStore mFieldsStore;

    private Map<String, CollectionDatastore> mCollectionDatastores;

    public TaskDatastore(String taskId, ITaskUpdateListener updateListener) {
        this.mTaskId = taskId;
        this.mUpdateListener = updateListener;


        // Task-level fields store with empty collection and item ids; getFieldsStore returns it
        // whenever the collection id is blank.
        mFieldsStore = new FieldsStore(taskId, "", "", updateListener);
        mCollectionDatastores = new HashMap<>();
    }

    public void Resume(){
        if (!mIsPaused) {
            return;
        }
        mIsPaused = false;
        // A new store is built on each resume because Pause completes the previous one and sets
        // the field to null.
        mMetadataStore = new RealtimeDatastore(FirebaseDbPaths.taskInfo(mTaskId));
        mMetadataStore.subscribe(getMetadataUpdateObserver());

        mFieldsStore.Resume();

        if (mCollectionDatastores == null) {
            return;
        }
        // Collections added through addItemList before this call are resumed along with the task.
        for (CollectionDatastore collection : mCollectionDatastores.values()) {
            collection.Resume();
        }
    }

    public void Pause(){
        if (mIsPaused) {
            return;
        }
        mIsPaused = true;
        mMetadataStore.complete();
        mMetadataStore = null;

        mFieldsStore.Pause();

        if (mCollectionDatastores == null) {
            return;
        }
        for (CollectionDatastore collection : mCollectionDatastores.values()) {
            collection.Pause();
        }
    }

    /**
     * A duplicate id is ignored, so the first store for a collection is kept; this method does not
     * call Resume on the store it creates.
     */
    public void addItemList(String collectionId) {
        if (mCollectionDatastores.containsKey(collectionId)) {
            return;
        }

        CollectionDatastore collectionDatastore = new CollectionDatastore(mTaskId, collectionId, mUpdateListener);
        mCollectionDatastores.put(collectionId, collectionDatastore);
    }

    private Observer<FirebaseUpdateEventArgs> getMetadataUpdateObserver() {
        return new DisposableObserver<FirebaseUpdateEventArgs>() {

            @Override
            public void onNext( FirebaseUpdateEventArgs arg) {
                try {
                    // Events that are null or carry no data are dropped before they reach the
                    // listener.
                    if (arg==null || arg.getData() == null) {
                        return;
                    }
                    // A listener failure is caught below and only logged, so one bad update does
                    // not end the subscription.
                    mUpdateListener.onMetadataUpdate(arg.getData());

                } catch (Exception exc) {
                    LogHelper.warning(TAG, "Error setting display value");
                }
            }

            @Override
            public void onError( Throwable e) {
                LogHelper.severe(TAG, "Database error", e);
            }

            @Override
            public void onComplete() {
                LogHelper.info("Stopped listening for db changes");
            }

        };
    }

    /**
     * Throws while paused or before the first Resume, because mMetadataStore is null at those
     * times.
     */
    public void updateMetadata(String content) throws Exception {
        if (mMetadataStore == null) {
            throw new Exception("Realtimedb already disposed");
        }

        mMetadataStore.update(content);
    }

    public void updateField(FieldChangeEventArgs args) {

        FieldsStore fieldsStore = getFieldsStore(args.getCollectionId(), args.getItemId());
        // A change for an unknown collection or item is dropped without logging.
        if (fieldsStore == null) return;

        try {
            fieldsStore.update(args);
        } catch (RuntimeException e) {
            LogHelper.severe(TAG, "Runtime exception occured", e);
        }
    }

    /**
     * Example: ("", "i1") returns the task-level store and ignores the item id, while ("photos",
     * "i1") returns that item's store only if "photos" was registered through addItemList, and
     * null otherwise.
     */
    public FieldsStore getFieldsStore(String collectionId, String itemId) {
        if (StringUtils.isBlank(collectionId)) {
            return mFieldsStore;
        }
        if (mCollectionDatastores == null) {
            return null;
        }
        CollectionDatastore collectionDatastore = mCollectionDatastores.get(collectionId);
        if (collectionDatastore == null) {
            return null;
        }
        return collectionDatastore.getFieldsStore(itemId);
    }

    public void deleteCollectionItem(String collectionId, String itemId) {
        // Deleting from a collection that was never added does nothing.
        CollectionDatastore collectionDatastore = mCollectionDatastores.get(collectionId);
        if (collectionDatastore == null) {
            return;
        }
        collectionDatastore.deleteItem(itemId);
    }

    public String getTaskId() {
        return mTaskId;
    }

    /**
     * Returns a new empty list when the store or the field's asset collection is missing, so
     * callers get an empty list rather than null in those cases.
     */
    public List<Asset> getAssets(String collectionId, String itemId, String fieldId) {
        FieldsStore fieldsStore = getFieldsStore(collectionId, itemId);
        if (fieldsStore == null) {
            return new ArrayList<>();
        }
        AssetCollectionDatastore assetsList = fieldsStore.getAssetsCollection(fieldId);
        if (assetsList == null) {
            return new ArrayList<>();
        }

        return assetsList.getAssetsList();
    }

    public void updateSection(FieldFinaliseEventArgs args) {
        // Opens its own RealtimeDatastore on the task sections path; the store is never subscribed
        // or completed in this method.
        RealtimeDatastore realtimeDb = new RealtimeDatastore(FirebaseDbPaths.taskSections(mTaskId));
        try {
            JSONObject metadata = new JSONObject();
            // A VISIBLE field writes an empty JSON object "{}" under its field id, and any other
            // value writes {"visibility": <enum toString>}.
            if (args.getVisibility() != FlowVisibility.VISIBLE) {
                metadata.put("visibility", args.getVisibility().toString());
            }

            realtimeDb.updateChild(args.getFieldId(), metadata.toString());
        }
        catch (Exception e) {
            LogHelper.severe(TAG, "Exception occured", e);
        }

    }


}
