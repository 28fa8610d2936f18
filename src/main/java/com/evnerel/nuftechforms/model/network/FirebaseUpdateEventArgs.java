/*
 * Wraps one realtime database event as its key, its operation and its data converted to a
 * JSONObject. The conversion happens once in the constructor, so consumers only read the stored
 * key, data and type afterwards.
 */
package com.evnerel.nuftechforms.model.network;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnerel.nuftechforms.model.UpdateOperation;
import com.evnerel.nuftechforms.util.JsonUtils;
import com.evnerel.nuftechforms.util.LogHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class FirebaseUpdateEventArgs {

    private final String  TAG = getClass().getName();

    private final String mKey;
    private final JSONObject mData;
    private final UpdateOperation mEventType;

    public FirebaseUpdateEventArgs(DataSnapshot data, UpdateOperation eventType)
    {
        mEventType = eventType;
        mKey = data.getKey();
        mData = getJsonFromSnapshot(data);
    }

    /**
     * Used for whole-value events, which carry no add or remove kind, so they are labelled CHANGE.
     */
    public FirebaseUpdateEventArgs(DataSnapshot data) {
        this (data, UpdateOperation.CHANGE);
    }

    public String getKey() {
        return mKey;
    }
    public JSONObject getData() {
        return mData;
    }

    private JSONObject getJsonFromSnapshot(DataSnapshot snapshot) {

        JSONObject rValue = null;
        Object value = snapshot.getValue();
        String json;

        // Only map-shaped values are converted; scalars, lists and absent values leave the data
        // null, so consumers must handle a null JSONObject.
        if (value instanceof HashMap) {
            try {
                //Convert value to JSon string
                Gson gson = new Gson();
                // The snapshot value is a plain map, so it is serialised to a JSON string with
                // Gson and reparsed; nested maps become nested JSON objects.
                json = gson.toJson(value, new TypeToken<HashMap<String, Object>>(){}.getType());

                //Convert to JSON object
                rValue = JsonUtils.fromString(json);
            } catch (Exception ex) {
                // A failure is logged and reported as null data, the same as a value that is not a
                // map.
                LogHelper.severe(TAG, "Exception loading form state", ex);
                rValue = null;
            }
        }
        return rValue;
    }

    public UpdateOperation getEventType() {
        return mEventType;
    }
}
