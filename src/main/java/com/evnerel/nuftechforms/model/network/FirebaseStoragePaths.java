/*
 * Builds storage folder paths for task files, using the same organisation and task prefix as the
 * database paths plus a folder chosen by asset type.
 */
package com.evnerel.nuftechforms.model.network;

import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.model.assets.AssetType;

public class FirebaseStoragePaths {

    public static String allTasks() {
        return "organisations/" + ApplicationController.get().getAccountController().getCurrentUser().orgId + "/tasks/";
    }

    public static String taskRoot(String taskId) {
        return allTasks() + taskId;
    }

    public static String taskAssets(String taskId, AssetType type) {
        // For example, a PHOTO for task "t1" maps to ".../tasks/t1/photos".
        return taskRoot(taskId)+ "/" + getAssetTypeFolder(type);
    }

    private static String getAssetTypeFolder(AssetType type) {
        switch (type) {
            case PHOTO: return "photos";
            case SIGNATURE: return "signatures";
            case DOCUMENT: return "documents";
            case IMAGE: return "images";
            // Any asset type without its own folder is filed under "assets".
            default: return "assets";
        }
    }
}
