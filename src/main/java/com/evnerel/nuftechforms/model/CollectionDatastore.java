/*
 * Mirrors one collection of a task from the realtime database and keeps a field store for each
 * collection item. Resume opens a child listener on the collection path. Each child event updates
 * a key-sorted item map, creates or drops that item's FieldsStore, and then pushes the whole item
 * list to the update listener. Pause closes the collection listener and pauses every field store.
 * Resume must come first, since Pause calls complete on the store Resume made. Field writes go
 * through updateField to the item's FieldsStore.
 */
package com.evnerel.nuftechforms.model;

import com.evnerel.nuftechforms.model.network.FieldChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FirebaseDbPaths;
import com.evnerel.nuftechforms.model.network.FirebaseUpdateEventArgs;
import com.evnerel.nuftechforms.model.network.RealtimeDatastore;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CollectionDatastore {

    private final String mTaskId;
    private final String mCollectionId;
    /**
     * Sorted by key, so the list sent to the listener is in key order; items with keys "b" and "a"
     * are sent as a, b.
     */
    private final TreeMap<String, CollectionItem> mItems;
    private final ITaskUpdateListener mUpdateListener;
    private RealtimeDatastore mCollectionStore;
    /**
     * One FieldsStore per item id, created on first use by getFieldsStore and kept across Pause
     * and Resume.
     */
    private Map<String, FieldsStore> mFieldsStores = new HashMap<>();


    public CollectionDatastore(String taskId, String collectionId, ITaskUpdateListener updateListener) {
        mTaskId = taskId;
        mCollectionId = collectionId;
        mUpdateListener = updateListener;
        mItems = new TreeMap<>();
    }

    public void Resume() {
        // Each Resume builds a fresh datastore and observer; existing field stores are resumed
        // rather than recreated.
        mCollectionStore = new RealtimeDatastore(FirebaseDbPaths.taskCollection(mTaskId, mCollectionId), RealtimeDatastore.FirebaseListenerType.CHILD);
        mCollectionStore.subscribe(getListUpdateObserver());

        if (mFieldsStores == null) {
            return;
        }

        for (FieldsStore fs : mFieldsStores.values()) {
            fs.Resume();
        }
    }


    public void Pause() {
        // Collection data
        mCollectionStore.complete();
        mCollectionStore = null;

        // End field data
        if (mFieldsStores == null) {
            return;
        }

        for (FieldsStore fs : mFieldsStores.values()) {
            fs.Pause();
        }
    }


    private Observer<FirebaseUpdateEventArgs> getListUpdateObserver() {
        return new Observer<FirebaseUpdateEventArgs>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(FirebaseUpdateEventArgs args) {
                String key = args.getKey();
                CollectionItem item = CollectionItem.fromJson(key, args.getData());
                if (item == null) {
                    return;
                }

                // ADD, CHANGE and MOVE all overwrite the item at its key, so a repeated key
                // replaces the old data.
                switch (args.getEventType()) {
                    case ADD:
                    case CHANGE:
                    case MOVE:
                        updateCollectionItem(key, item);
                        break;

                    case REMOVE:
                        removeItemFromList(key);
                        break;

                    default:
                        break;

                }

                // Send all items
                List<CollectionItem> items = new ArrayList<>();
                // The full list is sent after every event, including unknown event types, not just
                // the changed item.
                for (String k : mItems.keySet()) {
                    CollectionItem i = mItems.get(k);
                    if (i != null) {
                        items.add(i);
                    }
                }
                mUpdateListener.onCollectionUpdate(mCollectionId, items);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }


    public void updateField(FieldChangeEventArgs args) {
        // Creates and resumes a store for the item if none exists yet, so a write can go to an
        // item the collection listener has not reported.
        FieldsStore fs = getFieldsStore(args.getItemId());
        fs.update(args);
    }


    public void  deleteItem(String itemId) {
        // This leaves mItems and the item's FieldsStore as they are; those change only in onNext
        // on a REMOVE event.
        mCollectionStore.delete(itemId);
    }

    /************************** Collection items **********************************/

    private void updateCollectionItem(String key, CollectionItem item) {
        mItems.put(key, item);
        // Called for its side effect of starting to listen to this item's fields.
        getFieldsStore(key);
    }


    private void removeItemFromList(String key) {
        if (mItems.containsKey(key)) {
            mItems.remove(key);
            removeFieldsStore(key);
        }
    }


    /******************************* Collection items Field Data ********************************************/

    public FieldsStore getFieldsStore(String id) {
        FieldsStore fieldsStore = mFieldsStores.get(id);
        if (fieldsStore == null) {
            fieldsStore = new FieldsStore(mTaskId, mCollectionId, id, mUpdateListener);
            fieldsStore.Resume();
            mFieldsStores.put(id, fieldsStore);
        }
        return fieldsStore;
    }


    private void removeFieldsStore(String id) {
        FieldsStore fs = getFieldsStore(id);
        fs.Pause();
        mFieldsStores.remove(id);
    }
}
