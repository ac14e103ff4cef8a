/*
 * Holds parameters that carry at most a text and a display style, the fallback for kinds with no
 * own class in CommandKind.parse. The text is the value, and kind, style and text together decide
 * equality. The style defaults to STANDARD when it is missing or unknown, and a null text is left
 * out of the JSON.
 */
package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parameter with no value of its own beyond an optional text (a menu group, an intent action,
 * a sound, an alert text), shown in one of the styles.
 */
public class StandardCommand extends ListBoxData {

    public enum Style {
        /**
         * STANDARD is both the only style and the fallback fromJson uses.
         */
        STANDARD
    }

    private final Style style;
    private final String text;

    public StandardCommand(CommandParam kind, boolean showAlways, Style style) {
        this(kind, showAlways, style, null);
    }

    public StandardCommand(CommandParam kind, boolean showAlways, Style style, String text) {
        super(kind, showAlways);
        this.style = style;
        this.text = text;
    }

    public static StandardCommand fromJson(CommandParam kind, JSONObject json, boolean showAlways) {
        Style style;
        try {
            // An unknown style name makes valueOf throw, which is caught below and read as
            // STANDARD.
            style = Style.valueOf(json.optString("style", Style.STANDARD.name()));
        } catch (IllegalArgumentException e) {
            style = Style.STANDARD;
        }
        // A missing "text" gives null here, and CommandKind.setValue writes labels for keyless
        // kinds under that key.
        return new StandardCommand(kind, showAlways, style, json.optString("text", null));
    }

    @Override
    public String getValue() {
        return text;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        json.put("style", style.name());
        // A null text is left out so that fromJson reads it back as null rather than as text.
        if (text != null) {
            json.put("text", text);
        }
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Unlike the other values, the kind counts here too, so a SOUND and an ALERT with the same
        // text differ.
        return other instanceof StandardCommand && getKind() == ((StandardCommand) other).getKind()
                && style == ((StandardCommand) other).style
                && (text == null ? ((StandardCommand) other).text == null : text.equals(((StandardCommand) other).text));
    }

    @Override
    public int hashCode() {
        // Uses the same three parts as equals, with a null text counting as 0.
        return (super.hashCode() * 31 + style.hashCode()) * 31 + (text != null ? text.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Falls back to the style's name, "STANDARD", when there is no text.
        return text != null ? text : style.name();
    }
}
