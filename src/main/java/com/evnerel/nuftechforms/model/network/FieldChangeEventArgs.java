/*
 * Describes a change to one form field, identified by collection, item and field id, together with
 * who made it, from which device and when. Local changes take the stamp from the signed-in
 * Firebase user, the device id and synced time at construction. Changes read back from the
 * database take it from the field's "updated" object. asFirebaseMap writes the stamp in that same
 * shape, and subclasses add their own keys to it.
 */
package com.evnerel.nuftechforms.model.network;

import com.google.firebase.auth.FirebaseAuth;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.util.DeviceInfo;
import com.evnerel.nuftechforms.util.JsonUtils;
import com.evnerel.nuftechforms.util.ParamUtils;
import com.evnerel.nuftechforms.util.SyncedTime;

import java.util.HashMap;

import org.json.JSONObject;

public class FieldChangeEventArgs {
    private final String mCollectionId;
    private final String mItemId;
    private final String mFieldId;
    private final String mDeviceUid;
    private final String mUserId;
    private final Long   mUpdatedAt;


    /**
     * Needs a signed-in Firebase user, since the user id is read from the current user; the time
     * comes from SyncedTime, not the device clock.
     */
    protected FieldChangeEventArgs(String collectionId, String itemId, String fieldId) {
        mCollectionId = collectionId;
        mItemId = itemId;
        mFieldId = fieldId;
        mDeviceUid = DeviceInfo.getUniqueId();
        mUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        mUpdatedAt = SyncedTime.get().now().getTime();
    }

    protected FieldChangeEventArgs(String collectionId, String itemId, String fieldId, JSONObject fieldJson) {
        mCollectionId = collectionId;
        mItemId = itemId;
        mFieldId = fieldId;

        // Reads the same "updated" object that asFirebaseMap writes, with keys "at", "user" and
        // "device"; if it is absent, all three stay null.
        JSONObject updated = JsonUtils.getJsonFromJson(fieldJson, "updated");
        if (updated != null) {
            mUpdatedAt = JsonUtils.getLongFromJson(updated, "at");
            mUserId = JsonUtils.getStringFromJson(updated, "user");
            mDeviceUid = JsonUtils.getStringFromJson(updated, "device");
        } else {
            mUpdatedAt = null;
            mDeviceUid = null;
            mUserId = null;
        }
    }

    public FieldChangeEventArgs(IFormElement element)
    {
        // The collection and item ids are looked up by name in the element's parameters, and the
        // field id is the element's slug.
        this(ParamUtils.GetValue(element, "collectionId"),
                ParamUtils.GetValue(element, "collectionItemId"),
                element.getSlug());
    }

    public String getCollectionId() { return mCollectionId; }
    public String getItemId() { return mItemId; }
    public String getDeviceId() { return mDeviceUid; }
    public Long   getUpdatedAt() { return mUpdatedAt; }
    public String getFieldId() { return mFieldId; }

    /**
     * Returns a fresh map holding only the "updated" entry; subclass overrides call this first and
     * add their keys next to it, e.g. {"updated": {user, device, at}, "value": ...}.
     */
    public HashMap<String, Object> asFirebaseMap() {
        HashMap<String, Object> updated = new HashMap<>();
        updated.put("user", mUserId);
        updated.put("device", mDeviceUid);
        updated.put("at", mUpdatedAt);
        HashMap<String, Object> rValue = new HashMap<>();
        rValue.put("updated", updated);

        return rValue;
    }

}
