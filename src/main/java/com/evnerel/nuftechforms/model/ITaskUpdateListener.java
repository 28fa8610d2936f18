/*
 * Callbacks through which the datastores report remote changes: whole item lists for a collection,
 * single field changes and an asset list per field.
 */
package com.evnerel.nuftechforms.model;

import com.evnerel.nuftechforms.model.assets.Asset;
import com.evnerel.nuftechforms.model.network.FieldChangeEventArgs;

import java.util.List;

import org.json.JSONObject;

public interface ITaskUpdateListener {
    void onMetadataUpdate(JSONObject data);
    void onCollectionUpdate(String collectionId, List<CollectionItem> items);
    void onFieldUpdate(FieldChangeEventArgs changeData);
    void onAssetCollectionUpdate(String collectionId, String itemId, String fieldId, List<Asset> collection);
}
