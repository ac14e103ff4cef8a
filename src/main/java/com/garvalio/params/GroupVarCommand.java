/*
 * Holds the name of the group variable a command sets, stored under "groupVar". That key is both
 * what fromJson requires and what TextCommand is given.
 */
package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The name of a group variable a command sets.
 */
public class GroupVarCommand extends TextCommand {
    public GroupVarCommand(CommandParam kind, boolean showAlways, String text) {
        super(kind, showAlways, text, "groupVar");
    }

    public static GroupVarCommand fromJson(CommandParam kind, JSONObject json, boolean showAlways) throws JSONException {
        // getString throws when "groupVar" is missing, the same key GROUP_VAR needs to pass
        // validate.
        return new GroupVarCommand(kind, showAlways, json.getString("groupVar"));
    }
}
