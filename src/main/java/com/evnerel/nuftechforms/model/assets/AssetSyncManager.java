/*
 * Keeps one AssetSync per asset key across all tasks and derives task-level upload state from
 * them. Progress counts entries whose remote path is set; when none are pending,
 * CheckStatusForTask moves a task from PENDING to SUBMITTED. CheckAssetSyncsForTask reconciles the
 * map with a task's asset list, while SyncAll and the AssetSync callbacks drive uploads that feed
 * back into these checks.
 */
package com.evnerel.nuftechforms.model.assets;

import com.evnerel.nuftechforms.enums.PublishedStatus;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.model.FirebaseTask;
import com.evnerel.nuftechforms.model.Task;
import com.evnerel.nuftechforms.model.network.FieldAssetChangeEventArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssetSyncManager {
    // keyed by asset key
    private Map<String, AssetSync> mAssetSyncMap = new HashMap<>();

    public AssetSync getAssetSync(String taskId, FieldAssetChangeEventArgs args) {
        String assetKey = args.getAsset().getKey();
        // Get-or-create: an existing entry is returned unchanged, so a later call for the same key
        // with a different task id or asset has no effect.
        if (!mAssetSyncMap.containsKey(assetKey)) {
            mAssetSyncMap.put(assetKey, new AssetSync(taskId, args));
        }
        return mAssetSyncMap.get(assetKey);
    }

    private List<AssetSync> getAssetSyncsForTask(String taskId) {
        // Builds a new list, so callers may change the map while walking the result.
        List<AssetSync> assets = new ArrayList<>();
        for (AssetSync assetSync : mAssetSyncMap.values()) {
            if (taskId.equals(assetSync.getTaskId())) {
                assets.add(assetSync);
            }
        }
        return assets;
    }

    public int getUploadProgressPercent(String taskId) {
        List<AssetSync> assets = getAssetSyncsForTask(taskId);
        // A task with no tracked assets counts as fully uploaded.
        if (assets == null || assets.size() == 0) {
            return 100;
        }
        int count = 0;
        for (AssetSync assetSync : assets) {
            if (assetSync.isPending() == false) {
                count++;
            }
        }
        // Integer division rounds down; e.g. 2 of 3 uploaded gives 200 / 3 = 66, so only all
        // assets uploaded yields 100.
        return (count * 100) / assets.size();
    }

    public void removeAssetSync() {
    }

    public Boolean HasUploadsPending(String taskId) {
        // Counts pending assets from any device, not only this one.
        return getUploadProgressPercent(taskId) < 100;
    }

    public Boolean HasUploadsPendingFromOtherDevices(String taskId) {
        for (AssetSync assetSync : getAssetSyncsForTask(taskId)) {
            if (assetSync.isRemote() && assetSync.isPending()) {
                return true;
            }
        }
        return false;
    }

    public void CheckStatusForAllTasks() {
        // Task ids go into a set first, so each task is checked once however many assets it has.
        Set<String> taskIds = new HashSet<>();
        for (AssetSync assetSync : mAssetSyncMap.values()) {
            taskIds.add(assetSync.getTaskId());
        }
        for (String taskId : taskIds) {
            CheckStatusForTask(taskId);
        }
    }

    public void CheckStatusForTask(String taskId) {
       // Pending assets from other devices also hold the task back.
       if (HasUploadsPending(taskId)) {
           return;
       }

        // don't do anything if no implementation for task
        final Task task = ApplicationController.get().getTasksDatastore().getTask(taskId);
        if (task == null) {
            return;
        }

        // change from pending to submitted when all assets are uploaded
        if (PublishedStatus.PENDING.toString().equals(task.info.status)) {
            new FirebaseTask(taskId).setStatus(PublishedStatus.SUBMITTED);
        }
    }

    /**
     * Brings the map in line with the task's asset list. New entries are added and synced.
     * An entry the task lists with a remote path replaces the kept one; other existing entries are
     * kept, so an upload in progress keeps its state.
     */
    public void CheckAssetSyncsForTask(Task task) {
        List<AssetSync> firebaseAssetSyncs = task.assets;
        List<String> firebaseAssetIds = new ArrayList<>();

        for (AssetSync firebaseAssetSync : firebaseAssetSyncs) {
            // E.g. a kept entry mid-upload meets a pending incoming copy: the copy is discarded;
            // an incoming copy with a remote path wins, and its sync does nothing since it isn't
            // pending.
            if (!mAssetSyncMap.containsKey(firebaseAssetSync.getAssetId()) || !firebaseAssetSync.isPending()) {
                mAssetSyncMap.put(firebaseAssetSync.getAssetId(), firebaseAssetSync);
                firebaseAssetSync.sync();
            }
            firebaseAssetIds.add(firebaseAssetSync.getAssetId());
        }

        // Walks the copy that getAssetSyncsForTask returns, so removing from the map inside the
        // loop doesn't disturb iteration.
        for (AssetSync assetSync : getAssetSyncsForTask(task.info.id)) {
            if (!firebaseAssetIds.contains(assetSync.getAssetId())) {
                mAssetSyncMap.remove(assetSync.getAssetId());
            }
        }
    }

    public void SyncAll() {
        // Each entry decides for itself; remote or already uploaded assets are skipped inside
        // sync.
        for (AssetSync assetSync : mAssetSyncMap.values()) {
            assetSync.sync();
        }
    }
}
