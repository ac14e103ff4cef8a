/*
 * Holds the equation text a command evaluates, stored under "equation". That key is both what
 * fromJson requires and what TextCommand is given to write with.
 */
package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An equation a command evaluates.
 */
public class EquationCommand extends TextCommand {
    public EquationCommand(CommandParam kind, boolean showAlways, String text) {
        super(kind, showAlways, text, "equation");
    }

    public static EquationCommand fromJson(CommandParam kind, JSONObject json, boolean showAlways) throws JSONException {
        // getString throws when "equation" is missing, the same key EQUATION needs to pass
        // validate.
        return new EquationCommand(kind, showAlways, json.getString("equation"));
    }
}
