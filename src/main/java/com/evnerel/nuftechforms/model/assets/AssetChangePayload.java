/*
 * Carries one asset and the operation applied to it as a change event's payload, with the change
 * source handed to the ChangePayload base.
 */
package com.evnerel.nuftechforms.model.assets;

import com.evnerel.nuftechforms.model.ChangePayload;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.model.UpdateOperation;

public class AssetChangePayload extends ChangePayload {

    private Asset mAsset;
    private UpdateOperation mType;

    public AssetChangePayload(UpdateOperation type, Asset asset, InputChangeSource inputChangeSource) {
        super(inputChangeSource);
        mAsset = asset;
        mType = type;
    }

    public Asset getAsset() {
        return mAsset;
    }
    public UpdateOperation getType() { return mType; }
}
