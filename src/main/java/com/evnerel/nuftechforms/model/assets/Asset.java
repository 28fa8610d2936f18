/*
 * Immutable record of one file attached to a form field: a key, local path, remote path once
 * uploaded, type, upload time and the device holding the source file. Assets come from createLocal
 * for a file captured on this device, createRemote for one known only by its remote path, or
 * fromJson for stored data. updateRemote derives an uploaded copy that keeps the key, local path
 * and type.
 */
package com.evnerel.nuftechforms.model.assets;

import com.evnerel.nuftechforms.util.DeviceInfo;
import com.evnerel.nuftechforms.util.JsonUtils;
import com.evnerel.nuftechforms.util.SyncedTime;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;

public class Asset {
    private final String mKey;
    private final String mLocalPath;
    private final String mRemotePath;
    private final AssetType mAssetType;
    private final Long mUploadCompletedAt;
    /**
     * AssetSync compares this with DeviceInfo's id to decide whether this device should upload the
     * file.
     */
    private final String mSourceDevice;

    private Asset(AssetType type, String localPath) {
        mKey = createKey();
        mLocalPath = localPath;
        // A blank remote path is what AssetSync reads as not yet uploaded.
        mRemotePath = "";
        mAssetType = type;
        mUploadCompletedAt = null;
        mSourceDevice = DeviceInfo.getUniqueId();
    }

    private Asset(AssetType type, String remotePath, Long uploadCompletedAt) {
        // only used when asset created remotely - so localpath is blank
        mKey = createKey();
        mLocalPath = "";
        mRemotePath = remotePath;
        mAssetType = type;
        mUploadCompletedAt = uploadCompletedAt;
        mSourceDevice = "";
    }

    private Asset(String key, String localPath, String remotePath, AssetType assetType, Long uploadCompletedAt, String sourceDevice) {
        mKey = key;
        mLocalPath = localPath;
        mRemotePath = remotePath;
        mAssetType = assetType;
        mUploadCompletedAt = uploadCompletedAt;
        mSourceDevice = sourceDevice;
    }

    private String createKey() {
        // Key is the synced clock in milliseconds, an underscore and a random number from 0 to
        // 998, e.g. <millis>_417.
        return SyncedTime.get().now().getTime() + "_" + new Random().nextInt(999);
    }

    public static Asset updateRemote(Asset asset, String remotePath, Long uploadCompletedAt) {
        // The device id is set to this device rather than copied from the input, so the uploaded
        // copy is credited to the uploader.
        return new Asset(asset.mKey, asset.mLocalPath, remotePath, asset.mAssetType, uploadCompletedAt, DeviceInfo.getUniqueId());
    }

    public static Asset createLocal(AssetType type, String localPath) {
        return new Asset(type, localPath);
    }

    public static Asset createRemote(AssetType type, String remotePath, Long uploadCompletedAt) {
        return new Asset(type, remotePath, uploadCompletedAt);
    }

    public static Asset fromJson(String key, JSONObject json) {
        final String localPath =  JsonUtils.getStringFromJson(json, "localPath");
        final String remotePath =  JsonUtils.getStringFromJson(json, "remotePath");
        final String assetType =  JsonUtils.getStringFromJson(json, "assetType");
        final Long uploadCompletedAt = JsonUtils.getLongFromJson(json, "uploadCompletedAt");
        final String sourceDevice =  JsonUtils.getStringFromJson(json, "sourceDevice");
        // The stored key is kept, unlike the other constructors, which make a new one.
        return new Asset(key, localPath, remotePath, getAssetType(assetType), uploadCompletedAt, sourceDevice);
    }

    private static AssetType getAssetType(String assetType) {
        try {
            // valueOf is case-sensitive and throws on an unknown or null name; e.g. "PHOTO" gives
            // PHOTO, while "photo" falls through to UNKNOWN.
            return AssetType.valueOf(assetType);
        } catch (Exception e) {
            // do nothing
        }
        return AssetType.UNKNOWN;
    }

    public String getKey() {
        return mKey;
    }

    public String getFilename() {
        // Only the last element of the local path, e.g. /a/b/sig.png gives sig.png.
        return new File(mLocalPath).getName();
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public String getRemotePath() {
        return mRemotePath;
    }

    public AssetType getAssetType() {
        return mAssetType;
    }

    public Long getUploadCompletedAt() {
        return mUploadCompletedAt;
    }

    public String getSourceDevice() {
        return mSourceDevice;
    }
}
