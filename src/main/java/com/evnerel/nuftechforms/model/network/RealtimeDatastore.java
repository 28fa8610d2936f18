/*
 * Wraps one Firebase realtime database location as an RxJava stream. The constructor attaches
 * either a child listener or a whole-value listener, and each callback becomes a
 * FirebaseUpdateEventArgs pushed through a BehaviorSubject. Observers join with subscribe;
 * complete ends the stream and detaches the listener, after which subscribe throws. The same
 * object also writes to and deletes under the location. Writes go to the unfiltered reference,
 * while the optional user filter only shapes what is read.
 */
package com.evnerel.nuftechforms.model.network;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnerel.nuftechforms.FirebaseHelper;
import com.evnerel.nuftechforms.model.FirebaseField;
import com.evnerel.nuftechforms.model.UpdateOperation;

import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RealtimeDatastore {

    public enum FirebaseListenerType {
        CHILD,
        VALUE
    }

    private boolean                   mIsComplete;
    private String                    mPath;
    /**
     * A BehaviorSubject replays the latest event to each new observer, so a late observer gets the
     * current value with VALUE listeners, but only the last child event with CHILD.
     */
    private BehaviorSubject<FirebaseUpdateEventArgs> mSubject;
    private FirebaseDatabase          mDatabase;
    private DatabaseReference         mFirebaseRef;
    private Query                     mFirebaseQuery;
    private ChildEventListener        mChildEventListener;
    private ValueEventListener        mValueEventListener;

    public RealtimeDatastore(String path) {
        this(path, FirebaseListenerType.VALUE);
    }

    public RealtimeDatastore(String path, FirebaseListenerType listenerType) { this(path, listenerType, ""); }


    public RealtimeDatastore(String path, FirebaseListenerType listenerType, String allowedUser) {
        mIsComplete = false;
        mPath = path;
        mSubject = BehaviorSubject.create();

        mDatabase = FirebaseHelper.getDatabase();
        mFirebaseRef = mDatabase.getReference(mPath);
        // Keeps this location mirrored in the local cache even while no listener is attached.
        mFirebaseRef.keepSynced(true);

        // With a user id, only children whose "info/users/<user>/read" flag equals true are
        // delivered; a blank id reads every child.
        if (StringUtils.isBlank(allowedUser)) {
            mFirebaseQuery = mFirebaseRef;
        } else {
            mFirebaseQuery = mFirebaseRef.orderByChild("/info/users/" + allowedUser + "/read/").equalTo(true);
        }

        //Listen for updates
        switch (listenerType) {
            case CHILD: setupChildListener(); break;
            case VALUE: setupValueListener(); break;
        }
    }

    private void setupValueListener() {
        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                mSubject.onNext(new FirebaseUpdateEventArgs(dataSnapshot));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // A cancel error terminates the subject and RxJava drops any later onNext, so this
                // stream stays ended; a new datastore is needed to listen again.
                mSubject.onError(new Exception(databaseError.getMessage()));
            }
        };
        mFirebaseQuery.addValueEventListener(mValueEventListener);
    }


    private void setupChildListener() {
        mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName){
                // Each child callback maps to its matching operation; the previous sibling name is
                // not passed on.
                mSubject.onNext(new FirebaseUpdateEventArgs(dataSnapshot, UpdateOperation.ADD));
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName){
                mSubject.onNext(new FirebaseUpdateEventArgs(dataSnapshot, UpdateOperation.CHANGE));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot){
                mSubject.onNext(new FirebaseUpdateEventArgs(dataSnapshot, UpdateOperation.REMOVE));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName){
                mSubject.onNext(new FirebaseUpdateEventArgs(dataSnapshot, UpdateOperation.MOVE));

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mSubject.onError(new Exception(databaseError.getMessage()));
            }
        };
        mFirebaseQuery.addChildEventListener(mChildEventListener);
    }

    /**
     * Replaces the whole node with the parsed map, removing children absent from the JSON; Gson
     * reads numbers in an untyped map as Double, so 3 becomes 3.0 before it is written.
     */
    public void update(String json) {

        Gson gson = new Gson();

        Map<String, Object> map = gson.fromJson(json, new TypeToken<HashMap<String, Object>>(){}.getType());
        mFirebaseRef.setValue(map);
    }

    /**
     * Same replacement, but only at childPath relative to this location.
     */
    public void updateChild(String childPath, String json) {

        Gson gson = new Gson();
        Map<String, Object> map = gson.fromJson(json, new TypeToken<HashMap<String, Object>>(){}.getType());
        mFirebaseRef.child(childPath).setValue(map);
    }

    /**
     * Hands the change and task id to FirebaseField; this object's own path is not passed.
     */
    public void update(String taskId, FieldChangeEventArgs args) {
        new FirebaseField().update(taskId, args);
    }

    public void delete(String childPath) {
        mFirebaseRef.child(childPath).removeValue();
    }

    /**
     * Must be called before complete. A BehaviorSubject that has finished would only send the
     * completion, so this throws instead.
     */
    public void subscribe(Observer<FirebaseUpdateEventArgs> observer) {

        if (mIsComplete) {
            throw new UnsupportedOperationException("Cannot subscribe - already completed");
        }

        mSubject.subscribe(observer);
    }

    /**
     * Completion is signalled before the listener is removed, so a callback arriving in between is
     * dropped by the finished subject.
     */
    public void complete() {
        mIsComplete = true;
        mSubject.onComplete();
        if (mChildEventListener != null) {
            mFirebaseQuery.removeEventListener(mChildEventListener);
        }
        if (mValueEventListener != null) {
            mFirebaseQuery.removeEventListener(mValueEventListener);
        }
    }
}
