/*
 * Carries a field's text value with its update stamp, either built locally for writing or parsed
 * from the field's stored JSON.
 */
package com.evnerel.nuftechforms.model.network;

import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.util.JsonUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class FieldValueChangeEventArgs extends FieldChangeEventArgs {

    private String mValue;

    public FieldValueChangeEventArgs(String collectionId, String itemId, String fieldId, String value)
    {
        super(collectionId, itemId, fieldId);

        //Create base args and copy
        mValue = value;
    }

    public FieldValueChangeEventArgs(IField field, String value)
    {
        super(field);
        mValue = value;
    }

    /**
     * For fields read without collection context; the collection and item ids stay null.
     */
    public FieldValueChangeEventArgs(String fieldId, JSONObject fieldJson) { this (null, null, fieldId, fieldJson); }

    public FieldValueChangeEventArgs(String collectionId, String itemId, String fieldId, JSONObject fieldJson) {
        super(collectionId, itemId, fieldId, fieldJson);

        // Reads the stored "value" key, the same key asFirebaseMap writes.
        mValue = JsonUtils.getStringFromJson(fieldJson, "value");
    }

    @Override
    public HashMap<String, Object> asFirebaseMap() {
        HashMap<String, Object> map = super.asFirebaseMap();
        map.put("value", mValue);
        return map;
    }

    public String getValue() {
        return mValue;
    }
    /**
     * Only the value can change; the stamp keeps its original user, device and time.
     */
    public void setValue(String value) {
        mValue =value ;
    }
}
