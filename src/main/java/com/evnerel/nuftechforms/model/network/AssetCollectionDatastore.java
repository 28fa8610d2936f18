/*
 * Keeps a live copy of the assets stored under one task field, sorted by key, and pushes the full
 * list to a listener after each change. OnResume opens a child listener on the field's asset path
 * and OnPause closes it, so the two calls must alternate, starting with OnResume. Each child event
 * from RealtimeDatastore is parsed into an Asset and applied to the map. The whole map is then
 * sent on as a list.
 */
package com.evnerel.nuftechforms.model.network;

import com.evnerel.nuftechforms.model.ITaskUpdateListener;
import com.evnerel.nuftechforms.model.assets.Asset;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class AssetCollectionDatastore {
    private final String   mTaskId;
    private final String   mCollectionId;
    private final String   mItemId;
    private final String   mFieldId;
    private       RealtimeDatastore mCollectionStore;
    /**
     * Keyed by asset id; keys compare as strings, so ids "a2" and "a10" come out as "a10", "a2".
     */
    private final         TreeMap<String, Asset> mAssets;
    private final ITaskUpdateListener mUpdateListener;

    public AssetCollectionDatastore(String taskId, String collectionId, String itemId, String fieldId, ITaskUpdateListener updateListener) {
        mTaskId = taskId;
        mCollectionId = collectionId;
        mItemId = itemId;
        mFieldId = fieldId;
        mUpdateListener = updateListener;
        mAssets = new TreeMap<>();
    }

    /**
     * Creates a fresh child listener on each call. It must be paired with OnPause, which completes
     * that listener and drops it. The new listener adds every stored asset again, so the map starts
     * empty and assets removed while paused are left out.
     */
    public void OnResume() {
        mAssets.clear();
        String path = FirebaseDbPaths.taskFieldAssets(mTaskId, mCollectionId, mItemId, mFieldId);
        mCollectionStore = new RealtimeDatastore(path, RealtimeDatastore.FirebaseListenerType.CHILD);
        mCollectionStore.subscribe(getListUpdateObserver());
    }

    public void OnPause()
    {
        // OnResume must have run first, since this dereferences the store it created. Completing
        // before dropping the reference stops delivery and detaches the Firebase listener.
        mCollectionStore.complete();
        mCollectionStore = null;
    }

    private Observer<FirebaseUpdateEventArgs> getListUpdateObserver() {
        return new Observer<FirebaseUpdateEventArgs>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(FirebaseUpdateEventArgs args) {
                String assetId = args.getKey();
                // Every event is parsed from its snapshot data, removals included; an event whose
                // data does not parse into an Asset is ignored and the listener is not called.
                Asset updatedAsset = Asset.fromJson(assetId, args.getData());
                if (updatedAsset == null) { return; }

                switch(args.getEventType()) {
                    case ADD:
                    case CHANGE:
                    // A move only reorders children in Firebase; here it just overwrites the
                    // stored asset, since list order comes from the map keys.
                    case MOVE:
                        updateAsset(assetId, updatedAsset);
                        break;
                    case REMOVE:
                        removeAsset(assetId);
                    default:
                        break;
                }

                // Rebuilds the list from the whole map on each handled event, so the listener
                // receives the complete current set rather than a delta; e.g. three stored assets
                // and one removal send a two-item list.
                List<Asset> assetsList = new ArrayList<>();
                for(String key : mAssets.keySet()) {
                    Asset asset = mAssets.get(key);
                    if (asset != null) { assetsList.add(asset); }
                }

                mUpdateListener.onAssetCollectionUpdate(mCollectionId, mItemId, mFieldId, assetsList);
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {}
        };
    }

    private void updateAsset(String assetId, Asset updatedAsset) {
        mAssets.put(assetId, updatedAsset);
    }

    private void removeAsset(String assetId) {
        if (mAssets.containsKey(assetId)) {
            mAssets.remove(assetId);
        }
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the map; order
     * follows the asset ids.
     */
    public List<Asset> getAssetsList() {
        return new ArrayList<>(mAssets.values());
    }
}
