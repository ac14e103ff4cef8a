/*
 * Holds a backup command's file name as a text parameter under the JSON key "fileName", which
 * fromJson reads back.
 */
package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file name a backup command writes to.
 */
public class StringBackupCommand extends TextCommand {
    public StringBackupCommand(CommandParam kind, boolean showAlways, String text) {
        super(kind, showAlways, text, "fileName");
    }

    /**
     * A JSON object without "fileName" makes getString throw JSONException.
     */
    public static StringBackupCommand fromJson(CommandParam kind, JSONObject json, boolean showAlways) throws JSONException {
        return new StringBackupCommand(kind, showAlways, json.getString("fileName"));
    }
}
