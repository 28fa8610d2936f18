/*
 * Helpers that move form data between the form model, Android views and org.json objects.
 * populateSection fills each field of a section from server-style JSON, taking a scalar value
 * first and falling back to the remote paths of its assets joined by ImageUtils.combinePaths.
 * toJSON builds the form's envelope of status, template, events, users and identifiers. Its events
 * come from getEventDetailsFromParams for stored started, submitted and discarded params and from
 * createEvent for the current update, and both pass through buildEvent so every event has the same
 * keys. The owner for the default users entry is read back from those events, so events must be
 * built before users.
 */
package com.evnerel.nuftechforms.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.model.UserInfo;
import com.evnerel.nuftechforms.model.assets.Asset;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.model.network.FieldValueChangeEventArgs;
import com.evnerel.nuftechforms.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormUtils {
    public static final String INPUT_VIEW_TAG = "INPUTVIEWTAG";

    /**
     * Returns the view itself when it is a TextView tagged with inputTag; otherwise it searches a
     * ViewGroup by tag. It returns null when nothing matches or the match is not a TextView, and
     * inputTag must not be null because equals is called on it.
     */
    public static TextView findInputTextView(View view, String inputTag) {
        TextView inputView = null;
        if (view instanceof TextView && inputTag.equals(view.getTag())) {
            inputView = (TextView) view;
        } else if (view instanceof ViewGroup) {
            View innerView = ((ViewGroup) view).findViewWithTag(inputTag);
            if (innerView instanceof TextView)
                inputView = (TextView) innerView;
        }
        return inputView;
    }

    public static boolean isRepeaterTemplate(IFormElement element) {
        // Both repeater checks read the same "type" param, this one for "repeat" and the next for
        // "repeatItem"; FormValueCopyUtils skips sections that match either.
        return ParamUtils.CheckParamsForValue(element.getParams(), "type", "repeat");
    }

    public static boolean isRepeaterItem(IFormElement element) {
        return ParamUtils.CheckParamsForValue(element.getParams(), "type", "repeatItem");
    }

    /**
    For a populated form, expected format for section JSON is:
     {
        "fields": {
         "field slug 1": { field value JSON 1 },
         "field slug 2": { field value JSON 2 },
         ...
        }
     }
     */

    public static void populateSection(ISection section, JSONObject sectionJson) {
        // A null section JSON leaves every field untouched.
        if (sectionJson == null)
            return;
        for (IField field : section.getFields()) {
            String fieldValue = "";
            try {
                // First look for a scalar
                JSONObject fieldJson = sectionJson.getJSONObject("fields").getJSONObject(field.getSlug());
                FieldValueChangeEventArgs args = new FieldValueChangeEventArgs(field.getSlug(), fieldJson);
                // A null value means the field JSON held no scalar, which sends the field down the
                // asset path.
                fieldValue = args.getValue();
                // If no scalar was found, look for asset
                if (fieldValue == null) {
                    JSONObject assetCollectionJson = JsonUtils.getJsonFromJson(fieldJson, "assets");
                    // names() is null for an empty assets object, so an empty or absent collection
                    // gives "".
                    if (assetCollectionJson != null && assetCollectionJson.names() != null) {
                        // Collect the remote paths of all assets
                        List<String> tempPaths = new ArrayList<>();
                        JSONArray jsonKeys = assetCollectionJson.names();
                        for (int i = 0; i < jsonKeys.length(); i++) {
                            String imagePathKey = jsonKeys.getString(i);
                            Asset tempAsset = Asset.fromJson(imagePathKey, assetCollectionJson.getJSONObject(imagePathKey));
                            // Assets with no remote path are skipped; e.g. keys k1 with remote
                            // path "a" and k2 with an empty one give the value "a".
                            if (!StringUtils.isEmpty(tempAsset.getRemotePath()))
                                tempPaths.add(tempAsset.getRemotePath());
                        }
                        // combinePaths puts ";" between paths, so two remote paths "a" and "b"
                        // give "a;b".
                        if (tempPaths.size() > 0)
                            fieldValue = ImageUtils.combinePaths(tempPaths);
                        else
                            fieldValue = "";
                    } else
                        fieldValue = "";
                }
            } catch (JSONException e) {
                // Any JSONException while reading the field, including one inside the asset loop,
                // is logged by slug and leaves that field empty.
                LogHelper.info("Field not found: "+field.getSlug());
                fieldValue = "";
            }
            // Runs for every field, so a field absent from the JSON is cleared to "" rather than
            // keeping its earlier value.
            field.setValue(fieldValue);
        }
    }

    /**
     * Converts a IForm to JSON object.
     * @param form Form object
     * @return A JSON representation of the form
     * @throws Exception Something went wrong and couldn't convert
     */
    public static JSONObject toJSON(IForm form) throws Exception {
        // Root level objects
        JSONObject formObject = new JSONObject();
        JSONObject jsonTemplate = new JSONObject();
        JSONObject jsonEvents = new JSONObject();
        JSONObject jsonIdentifiers = new JSONObject();

        // The metadata id goes into template.id, while the filename becomes the form's own id.
        formObject.put("status", form.getMetadata().getStatus());
        formObject.put("id", form.getMetadata().getFilename());

        formObject.put("template", jsonTemplate);
        jsonTemplate.put("id", form.getMetadata().getId());
        jsonTemplate.put("type", "form");
        jsonTemplate.put("name", form.getMetadata().getName());

        // Events
        formObject.put("events", jsonEvents);
        // Each stored lifecycle event is emitted only when its "eventAt<Category>" param exists.
        if (ParamUtils.HasKey(form, "eventAtStarted"))
            jsonEvents.put("started", getEventDetailsFromParams(form, "Started"));
        if (ParamUtils.HasKey(form, "eventAtSubmitted"))
            jsonEvents.put("submitted", getEventDetailsFromParams(form, "Submitted"));
        if (ParamUtils.HasKey(form, "eventAtDiscarded"))
            jsonEvents.put("discarded", getEventDetailsFromParams(form, "Discarded"));

        // The updated event is always rebuilt from the current synced time, user and device, so
        // converting a form records who touched it last.
        jsonEvents.put("updated", createEvent());

        // Users; with no started user, the user converting the form owns it
        JSONObject ownerEvent = jsonEvents.has("started") && jsonEvents.getJSONObject("started").has("user")
                ? jsonEvents.getJSONObject("started") : jsonEvents.getJSONObject("updated");
        // The owner is the started event's user when that event carries one; otherwise it is the
        // current user from the updated event, which is "" when nobody is signed in.
        String ownerUUID = ownerEvent.getString("user");
        // A stored "users" param replaces the default entry entirely; see buildUsers.
        formObject.put("users", buildUsers(ParamUtils.GetValue(form, "users"), ownerUUID));

        // Identifiers
        formObject.put("identifiers", jsonIdentifiers);
        jsonIdentifiers.put("primary", form.getMetadata().getIdentMain());
        jsonIdentifiers.put("secondary", form.getMetadata().getIdentSub());

        return formObject;
    }

    /**
     * Blank input gives {ownerUUID: {"read": true}}. Otherwise the string is parsed as is, so the
     * owner is added only in the blank case, and malformed JSON throws JSONException.
     */
    private static JSONObject buildUsers(String usersJsonString, String ownerUUID) throws JSONException {
        JSONObject usersJson = new JSONObject();
        if (StringUtils.isBlank(usersJsonString)) {
            JSONObject readJson = new JSONObject();
            readJson.put("read", true);
            usersJson.put(ownerUUID, readJson);
        }
        else {
            usersJson = new JSONObject(usersJsonString);
        }
        return usersJson;
    }

    /**
     * This is the one place that fixes the event key set, so all four event kinds share one shape.
     * "at" is passed through unchanged, and "atForHumans" is the same instant as a Joda local
     * date-time in the default zone.
     */
    private static JSONObject buildEvent(Long at, String user, String userEmail, String device, String deviceModel,
                                         String appVersion, String osVersion) throws JSONException {
        JSONObject eventJson = new JSONObject();
        eventJson.put("at", at);
        eventJson.put("atForHumans", new DateTime(at).toLocalDateTime());
        eventJson.put("user", user);
        eventJson.put("userEmail", userEmail);
        eventJson.put("device", device);
        eventJson.put("deviceModel", deviceModel);
        eventJson.put("appVersion", appVersion);
        eventJson.put("osVersion", osVersion);
        return eventJson;
    }

    /**
     * Reads seven params named by prefix plus category; for "Submitted" these are
     * eventAtSubmitted, eventUserSubmitted, eventUserEmailSubmitted and so on.
     */
    private static JSONObject getEventDetailsFromParams(IForm form, String category) throws JSONException {
        Long at = ParamUtils.GetLongValue(form, "eventAt" + category);
        String user = ParamUtils.GetValue(form, "eventUser" + category);
        String userEmail = ParamUtils.GetValue(form, "eventUserEmail" + category);
        String deviceId = ParamUtils.GetValue(form, "eventDeviceId" + category);
        String deviceModel = ParamUtils.GetValue(form, "eventDeviceModel" + category);
        String appVersion = ParamUtils.GetValue(form, "eventAppVersion" + category);
        String osVersion = ParamUtils.GetValue(form, "eventOsVersion" + category);

        return buildEvent(at, user, userEmail, deviceId, deviceModel, appVersion, osVersion);
    }

    public static JSONObject createEvent() throws JSONException {
        // The event is stamped with SyncedTime rather than the raw device clock.
        Long at = SyncedTime.get().now().getTime();
        return createEvent(at);
    }

    public static JSONObject createEvent(Long at) throws JSONException {
        UserInfo userInfo = ApplicationController.get().getAccountController().getCurrentUser();
        String user,userEmail;
        // With no signed-in user, user and email are empty strings, so both keys stay present in
        // the event.
        if (userInfo != null) {
            user = userInfo.id;
            userEmail = userInfo.email;
        }
        else {
            user = "";
            userEmail = "";
        }
        return buildEvent(at, user, userEmail, DeviceInfo.getUniqueId(), DeviceInfo.getDeviceName(),
                DeviceInfo.getAppVersion(), DeviceInfo.getOsVersion());
    }

    public static boolean isAssetCollectionField(IField field) {
        return ParamUtils.HasValue(field, "type", Protocol.PARAM_FIELD_VALUEGROUP_IMAGETYPES);
    }
}
