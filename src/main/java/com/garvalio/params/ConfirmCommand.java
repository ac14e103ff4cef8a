/*
 * Holds the texts of the question a command asks before it goes on: title, message and the two
 * button labels. It always fills the ASK_DELETE parameter, and only the message is required when
 * read from JSON.
 */
package com.garvalio.params;

import com.garvalio.command.CommandParam;
import com.garvalio.command.params.DialogParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The texts of the dialog a command asks before it goes on.
 */
public class ConfirmCommand extends ListBoxData {
    private final DialogParams dialog;

    public ConfirmCommand(boolean showAlways, DialogParams dialog) {
        super(CommandParam.ASK_DELETE, showAlways);
        this.dialog = dialog;
    }

    /** The default question; a test command asks before a test rather than before a delete. */
    public static ConfirmCommand create(boolean forTest) {
        // false gives the delete question, true the test question; neither is marked always shown.
        return new ConfirmCommand(false, forTest
                ? new DialogParams("Test", "Continue with the test?", "Yes", "No")
                : new DialogParams("Delete", "Delete this record?", "Delete", "Cancel"));
    }

    public static ConfirmCommand fromJson(JSONObject json, boolean showAlways) throws JSONException {
        // getString throws when "message" is missing, matching the key ASK_DELETE requires; the
        // other texts default to an empty string.
        return new ConfirmCommand(showAlways, new DialogParams(json.optString("title"), json.getString("message"),
                json.optString("positive"), json.optString("negative")));
    }

    @Override
    public DialogParams getValue() {
        return dialog;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        json.put("title", dialog.getTitle());
        json.put("message", dialog.getMessage());
        json.put("positive", dialog.getPositive());
        json.put("negative", dialog.getNegative());
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Equality rests on the dialog texts alone, as DialogParams.equals defines them.
        return other instanceof ConfirmCommand && dialog.equals(((ConfirmCommand) other).dialog);
    }

    @Override
    public int hashCode() {
        // The kind part is always ASK_DELETE here, so only the dialog changes the hash between
        // values.
        return super.hashCode() * 31 + dialog.hashCode();
    }

    @Override
    public String toString() {
        return dialog.getMessage();
    }
}
