/*
 * Keeps an in-memory map of the user's tasks keyed by task id, filled by a child listener on the
 * all-tasks path that is scoped to the current user's id. After each change the full list is
 * pushed through a BehaviorSubject, so a subscriber that joins late still gets the latest list.
 * Start and Stop open and close the listener, and clear empties the map and emits an empty list.
 * Each incoming task also triggers the asset sync checks.
 */
package com.evnerel.nuftechforms.model;

import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.model.network.FirebaseDbPaths;
import com.evnerel.nuftechforms.model.network.FirebaseUpdateEventArgs;
import com.evnerel.nuftechforms.model.network.RealtimeDatastore;
import com.evnerel.nuftechforms.util.LogHelper;

import io.reactivex.Observer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TasksDatastore {

    private RealtimeDatastore realtimeDb;

    /**
     * BehaviorSubject replays the most recent list to each new subscriber.
     */
    private Subject<List<Task>> mTasksSubject = BehaviorSubject.create();
    private HashMap<String, Task> mTasks = new HashMap<>();

    public TasksDatastore() {

    }

    public void clear() {
        mTasks = new HashMap<>();
        mTasksSubject.onNext(new ArrayList<Task>());
    }

    private Observer<FirebaseUpdateEventArgs> getObserver() {
        return new DisposableObserver<FirebaseUpdateEventArgs>() {

            @Override
            public void onNext( FirebaseUpdateEventArgs arg) {
                try {
                    if (arg==null || arg.getData() == null) {
                        return;
                    }
                    LogHelper.info("Form updated");
                    // Data that Task.fromJson cannot parse (it returns null) is skipped without
                    // changing the map.
                    Task form = Task.fromJson(arg.getData());
                    if (form == null) {
                        return;
                    }

                    // REMOVE deletes by the parsed task's id, and ADD, CHANGE and MOVE all put,
                    // replacing any earlier entry with the same id.
                    if (arg.getEventType() == UpdateOperation.REMOVE) {
                        mTasks.remove(form.info.id);
                    }
                    else {
                        mTasks.put(form.info.id, form);
                    }

                    // Also runs for removals, using the task that was just removed.
                    ApplicationController.get().getNetworkController().getAssetSyncManager().CheckAssetSyncsForTask(form);
                    ApplicationController.get().getNetworkController().getAssetSyncManager().CheckStatusForTask(form.info.id);
                    // The emitted list is in map order, not sorted; only getTasks sorts.
                    mTasksSubject.onNext(new ArrayList<>(mTasks.values()));
                } catch (Exception e) {
                    LogHelper.warning("Error setting display value", e);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogHelper.info("Database error: " + e.getMessage());
            }

            @Override
            public void onComplete() {
                LogHelper.info("Stopped listening for db changes");
            }

        };
    }

    public void subscribe(Observer<List<Task>> observer) {
        mTasksSubject.subscribe(observer);
    }

    /**
     * Returns a sorted copy, newest start date first.
     */
    public List<Task> getTasks() {
        if (mTasks == null) {
            return new ArrayList<>();
        }
        List<Task> list = new ArrayList<>(mTasks.values());

        Collections.sort(list, new TaskComparator());

        return list;
    }

    public Task getTask(String taskId) {
        return mTasks.get(taskId);
    }

    /**
     * Does nothing if already started; it needs a signed-in current user to get the id.
     */
    public void Start() {
        if (realtimeDb!=null) {
            return;
        }
        realtimeDb = new RealtimeDatastore(FirebaseDbPaths.allTasks(), RealtimeDatastore.FirebaseListenerType.CHILD,
                ApplicationController.get().getAccountController().getCurrentUser().id);
        realtimeDb.subscribe(getObserver());
    }
    public void Stop() {
        if (realtimeDb==null) {
            return;
        }
        realtimeDb.complete();

        realtimeDb = null;
    }

    /**
     * Sorts in descending order of start date: a task started later compares as smaller and comes
     * first.
     */
    public class TaskComparator implements Comparator<Task> {
        @Override
        public int compare(Task left, Task right) {
            return right.info.date.compareTo(left.info.date);
        }
    }

}
