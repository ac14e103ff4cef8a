package com.garvalio.data;

import com.garvalio.forms.SysAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reference to one form of a group: enough to find, launch or load it.
 */
public class Form {

    public final GroupAccess group;
    public final String guid;
    /** The same guid, under the names the screens use. */
    public final String id;
    public final String key;

    public Form(GroupAccess group, String guid) {
        this.group = group;
        this.guid = guid;
        this.id = guid;
        this.key = guid;
    }

    public String getGuid() {
        return guid;
    }

    public String getGroupGuid() {
        return group.guid;
    }

    /** JSON that {@link #parse} turns back into this reference, e.g. for a shortcut's intent. */
    public String getAccessJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("db", group.dbName);
            json.put("group", group.guid);
            json.put("guid", guid);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The reference written by {@link #getAccessJson}, or null for missing or broken JSON. */
    public static Form parse(String accessJson) {
        if (accessJson == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(accessJson);
            String guid = json.getString("guid");
            SysAccess database = new SysAccess(json.optString("db", null));
            GroupAccess group = database.getGroup(json.optString("group", null));
            if (group == null) {
                group = new GroupAccess(database.dbName, json.optString("group", null), null, null, null);
            }
            return new Form(group, guid);
        } catch (JSONException e) {
            return null;
        }
    }
}
