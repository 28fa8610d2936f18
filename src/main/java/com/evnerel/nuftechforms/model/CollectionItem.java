/*
 * Pairs a collection item's key with its raw JSON data; fromJson wraps both without parsing them
 * and returns null only if construction throws.
 */
package com.evnerel.nuftechforms.model;

import org.json.JSONObject;

public class CollectionItem {
    private String mKey;
    private JSONObject mData;


    private CollectionItem(String key, JSONObject data) {
        mKey = key;
        mData = data;
    }

    public static CollectionItem fromJson(String key, JSONObject data) {
        try {
            return new CollectionItem(key, data);
        } catch (Exception ex) {
            return null;
        }
    }

    public String getKey() {
        return mKey;
    }

    public JSONObject getData() {
        return mData;
    }

}
