/*
 * Holds one section slug and a map of field slugs to values, and turns them into a compact JSON
 * string with one-letter keys: the section goes under "s", and each field becomes an object with
 * "f" and "v" inside the "c" array.
 */
package com.evnerel.nuftechforms.model.nfc;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcData {

    private String mSectionSlug;

    private Map<String, String> mFields;

    public String getSectionSlug() {
        return mSectionSlug;
    }

    public void setFields(Map<String, String> fields) {
        mFields = fields;
    }

    public Map<String, String> getFields() {
        return mFields;
    }

    public NfcData(String sectionSlug, Map<String, String> fields) {
        mSectionSlug = sectionSlug;
        mFields = fields;
    }

    /**
     * Example: slug "a" with the map {"x":"1"} gives an object with "s":"a" and
     * "c":[{"f":"x","v":"1"}], and the array follows the map's iteration order. A null map throws
     * NullPointerException, while a JSONException is printed and the partly built object is still
     * returned.
     */
    public String toNfcTagString() {
        JSONObject nfcJson = new JSONObject();
        try {
            nfcJson.put("s", mSectionSlug);
            JSONArray fieldsJsonArray = new JSONArray();
            for (String fieldSlug : mFields.keySet()) {
                JSONObject fieldJson = new JSONObject();
                String fieldValue = mFields.get(fieldSlug);
                fieldJson.put("f", fieldSlug);
                fieldJson.put("v", fieldValue);
                fieldsJsonArray.put(fieldJson);
            }
            nfcJson.put("c", fieldsJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nfcJson.toString();
    }

}
