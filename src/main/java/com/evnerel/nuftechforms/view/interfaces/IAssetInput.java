package com.evnerel.nuftechforms.view.interfaces;

import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.model.assets.Asset;

import java.util.List;

/**
 * An input whose field value is a list of assets, such as images.
 */
public interface IAssetInput {
    void setAssets(List<Asset> assets);
    List<Asset> getAssets();
    void clearAssets();
    void addAsset(Asset asset, InputChangeSource source);
}
