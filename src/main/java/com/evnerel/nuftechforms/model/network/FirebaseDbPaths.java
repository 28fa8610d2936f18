/*
 * Builds realtime database paths for tasks under the current user's organisation, each path
 * extending the one above it. Every call reads the organisation id again, so a current user must
 * exist.
 */
package com.evnerel.nuftechforms.model.network;

import com.evnerel.nuftechforms.managers.ApplicationController;

import org.apache.commons.lang3.StringUtils;

public class FirebaseDbPaths {

    public static String allTasks() {
        return "organisations/" + ApplicationController.get().getAccountController().getCurrentUser().orgId + "/tasks/";
    }

    private static String taskRoot(String taskId) {
        return allTasks() + taskId;
    }

    public static String taskInfo(String taskId) { return taskRoot(taskId)+ "/info"; }

    public static String taskFields(String taskId, String collectionId, String itemId) {
        // A blank collection id puts fields at the task root and ignores itemId. For example, task
        // "t1", collection "c1" and item "i1" give ".../tasks/t1/collections/c1/i1/fields/".
        String root =  StringUtils.isBlank(collectionId) ? taskRoot(taskId) : taskCollection(taskId, collectionId) + "/" + itemId;
        return root + "/fields/";
    }

    public static String taskSections(String taskId) {
        return taskRoot(taskId)+ "/sections/";
    }

    public static String taskCollection(String taskId, String collectionId) {
        return taskRoot(taskId) + "/collections/" + collectionId;
    }

    public static String taskField(String taskId, String collectionId, String itemId, String fieldId) {
        // taskFields ends in "/", so the field id is appended directly.
        return taskFields(taskId, collectionId, itemId) + fieldId;
    }

    public static String taskFieldAssets(String taskId, String collectionId, String itemId, String fieldId) {
        return taskField(taskId, collectionId, itemId, fieldId)+ "/assets/";
    }

    public static String taskFieldAsset(String taskId, String collectionId, String itemId, String fieldId, String assetId) {
        return taskFieldAssets(taskId, collectionId, itemId, fieldId)+ assetId;
    }

}
