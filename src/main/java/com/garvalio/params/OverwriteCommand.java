/*
 * Says what a command does when its file already exists, filling the OVERWRITE_FILE parameter. A
 * missing or unknown mode in the JSON falls back to OVERWRITE, so reading never fails.
 */
package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether a command may overwrite an existing file.
 */
public class OverwriteCommand extends ListBoxData {
    private final OverwriteMode mode;

    public OverwriteCommand(boolean showAlways, OverwriteMode mode) {
        super(CommandParam.OVERWRITE_FILE, showAlways);
        this.mode = mode;
    }

    public static OverwriteCommand fromJson(JSONObject json, boolean showAlways) {
        OverwriteMode mode;
        try {
            // A missing key reads as OVERWRITE's name; an unknown name such as "SKIP" makes
            // valueOf throw and is caught below.
            mode = OverwriteMode.valueOf(json.optString("overwrite", OverwriteMode.OVERWRITE.name()));
        } catch (IllegalArgumentException e) {
            // OverwriteMode declares only OVERWRITE, so every value read ends as OVERWRITE.
            mode = OverwriteMode.OVERWRITE;
        }
        return new OverwriteCommand(showAlways, mode);
    }

    @Override
    public OverwriteMode getValue() {
        return mode;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        json.put("overwrite", mode.name());
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Compares only the mode, not showAlways.
        return other instanceof OverwriteCommand && mode == ((OverwriteCommand) other).mode;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + mode.hashCode();
    }
}
