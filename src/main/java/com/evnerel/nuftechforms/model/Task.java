/*
 * Builds a task from a JSON message, made of its info object plus an AssetSync for every asset
 * found in its fields. Assets are gathered from the top-level fields and from each
 * collections/<collection>/<item>/fields object. Each asset is tagged with the task, collection,
 * item and field it came from. Within a field, objects are searched depth first, and any object
 * with an assetType key counts as an asset.
 */
package com.evnerel.nuftechforms.model;

import com.evnerel.nuftechforms.model.assets.Asset;
import com.evnerel.nuftechforms.model.assets.AssetSync;
import com.evnerel.nuftechforms.util.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Task {

    private final static String TAG = "Task";
    public final TaskInfo info;
    public final List<AssetSync> assets;

    private Task(TaskInfo info, List<AssetSync> assets) {
        this.info = info;
        this.assets = assets;
    }

    public static Task fromJson(JSONObject messageData) {
        List<AssetSync> assets = new ArrayList<>();
        TaskInfo info = null;
        try {
            JSONObject infoObj = messageData.getJSONObject("info");
            // A missing or non-object info entry throws here, leaving info null so that fromJson
            // returns null.
            info = TaskInfo.fromJson(infoObj);

            // If collecting assets throws a JSONException, the task is still returned with its
            // info and an empty asset list.
            assets = getTaskAssets(info.id, messageData);

        } catch (JSONException e) {
            LogHelper.severe(TAG, "Json parse error", e);
        }

        if (info == null) {
            return null;
        }

        return new Task(info, assets);
    }


    private static List<AssetSync> getTaskAssets(String taskId, JSONObject formRoot) {
        List<AssetSync> assets = new ArrayList<>();
        // Top-level fields belong to no collection or item, so empty ids are passed.
        getFieldAssets(taskId, "", "", formRoot, assets);

        JSONObject collections = formRoot.optJSONObject("collections");
        if (collections != null) {
            Iterator<String> collectionsKeys = collections.keys();
            while (collectionsKeys.hasNext()) {
                String key = collectionsKeys.next();
                JSONObject collectionObj = collections.optJSONObject(key);
                // Non-object entries are skipped, both at collection level and at item level.
                if (collectionObj == null)
                    continue;

                Iterator<String> itemsKeys = collectionObj.keys();
                while (itemsKeys.hasNext()) {
                    String itemKey = itemsKeys.next();
                    JSONObject itemObj = collectionObj.optJSONObject(itemKey);
                    if (itemObj != null) {
                        getFieldAssets(taskId, key, itemKey, itemObj, assets);
                    }
                }
            }
        }

        return assets;
    }


    private static void getFieldAssets(String taskId, String collectionId, String itemId, JSONObject obj, List<AssetSync> assets) {
        JSONObject fields = obj.optJSONObject("fields");
        if (fields == null)
            return;

        Iterator<String> fieldsKeys = fields.keys();
        while (fieldsKeys.hasNext()) {
            String fieldKey = fieldsKeys.next();
            JSONObject field = fields.optJSONObject(fieldKey);
            if (field == null)
                continue;


            // Example: a field {"list": {"a1": {"assetType": x}}} yields one AssetSync for asset
            // key a1 under this field key.
            List<Asset> collection = getAssets(field, new ArrayList<Asset>());
            for (Asset a : collection) {
                assets.add(new AssetSync(taskId, collectionId, itemId, fieldKey, a));
            }
        }
    }


    private static List<Asset> getAssets(final JSONObject json, List<Asset> list) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject nextObj = json.optJSONObject(key);
            if (nextObj == null)
                continue;

            // An object with assetType is taken as one asset and its children are not searched
            // further; any other object is searched recursively.
            if (nextObj.has("assetType")) {
                list.add(Asset.fromJson(key, nextObj));
            } else {
                getAssets(nextObj, list);
            }
        }
        return list;
    }


}
