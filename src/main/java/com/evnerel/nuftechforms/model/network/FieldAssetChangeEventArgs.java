/*
 * Carries one asset change on a form field together with the base update stamp, and flattens the
 * asset's properties into the map written to Firebase. The operation is kept for callers but is
 * not written into that map.
 */
package com.evnerel.nuftechforms.model.network;

import com.evnerel.nuftechforms.model.UpdateOperation;
import com.evnerel.nuftechforms.model.assets.Asset;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;

import java.util.HashMap;

public class FieldAssetChangeEventArgs extends FieldChangeEventArgs {

    private final Asset           mAsset;
    private final UpdateOperation mOperation;

    public FieldAssetChangeEventArgs(String collectionId, String itemId, String fieldId, Asset asset, UpdateOperation operation)
    {
        super(collectionId, itemId, fieldId);

        //Create base args and copy
        mAsset = asset;
        mOperation= operation;
    }

    /**
     * Takes the collection, item and field ids from the field through the base constructor, which
     * also stamps the device, the user and the current time.
     */
    public FieldAssetChangeEventArgs(IField field, Asset asset, UpdateOperation operation)
    {
        super(field);
        mAsset = asset;
        mOperation = operation;
    }

    @Override
    public HashMap<String, Object> asFirebaseMap() {
        HashMap<String, Object> map = super.asFirebaseMap();

        // The asset keys sit beside the base "updated" entry at the same level; getAssetType must
        // not return null, since toString is called on it.
        map.put("filename", mAsset.getFilename());
        map.put("localPath", mAsset.getLocalPath());
        map.put("remotePath", mAsset.getRemotePath());
        map.put("assetType", mAsset.getAssetType().toString());
        map.put("uploadCompletedAt", mAsset.getUploadCompletedAt());
        map.put("sourceDevice", mAsset.getSourceDevice());

        return map;
    }

    public Asset getAsset() {
        return mAsset;
    }

    public UpdateOperation getOperation() {
        return mOperation;
    }
}
