/*
 * Immutable summary of a task, built from its JSON record. fromJson requires id, status,
 * template.name and events.started with "at" and "userEmail", and returns null if any of these is
 * missing. The identifiers object and the template id are optional and fall back to defaults.
 */
package com.evnerel.nuftechforms.model;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo {

    public final String id;
    public final String name;
    public final DateTime date;
    public final String startedBy;
    public final String status;
    public final String identMain;
    public final String identSub;
    public final String templateId;

    private TaskInfo(String id, String status, String name, DateTime date, String startedBy, String identMain, String identSub, String templateId) {
        this.id = id;
        this.name = name;
        this.date = date;
        this.startedBy = startedBy;
        this.status = status;
        this.identMain = identMain;
        this.identSub = identSub;
        this.templateId = templateId;
    }

    /**
     * Example: a record with no "identifiers" key still parses, with identMain and identSub as ""
     * and templateId taken from template.id when it is present.
     */
    public static TaskInfo fromJson(JSONObject json) {
        String id;
        String name;
        DateTime date;
        String startedBy;
        String status;
        String identMain = "";
        String identSub = "";
        // Stays null when template.id is absent, while missing identifiers default to empty
        // strings.
        String templateId = null;

        try {
            id = json.getString("id");
            status = json.getString("status");

            JSONObject templateJson = json.getJSONObject("template");
            name = templateJson.getString("name");

            JSONObject eventsJson = json.getJSONObject("events");

            JSONObject started = eventsJson.getJSONObject("started");
            // The "at" value is used as epoch milliseconds by the Joda DateTime constructor.
            Long ts = started.getLong("at");
            date = new DateTime(ts);
            startedBy = started.getString("userEmail");
        } catch (JSONException e) {
            return null;
        }

        // If "primary" is present but "secondary" is missing, identMain keeps the primary value
        // and identSub stays "".
        try {
            JSONObject identifiersJson = json.getJSONObject("identifiers");
            identMain = identifiersJson.getString("primary");
            identSub = identifiersJson.getString("secondary");
        }
        catch (JSONException e) {
            // identifiers are optional
        }

        try {
            JSONObject templateJson = json.getJSONObject("template");
            templateId = templateJson.getString("id");
        }
        catch (JSONException e) {
            // template id is optional
        }

        return new TaskInfo(id, status, name, date, startedBy, identMain, identSub, templateId);
    }

}
