package com.garvalio.model.field;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The storage and display format of a form field. The name is what a field definition stores
 * under "format"; the display text is a sample of how a value is shown.
 */
public enum FieldFormat {
    FORMAT_TEXT("Text"),
    FORMAT_PHONE("555-0100"),
    FORMAT_EMAIL("name@example.com"),
    FORMAT_WEB("http://"),
    FORMAT_GPS("0.000000,0.000000"),
    FORMAT_FILE("file"),
    FORMAT_COUNT("1, 2, 3"),
    FORMAT_COUNT_DN("3, 2, 1"),
    FORMAT_INT("0"),
    _FORMAT_FLOAT_D1("0.0"),
    _FORMAT_FLOAT_D2("0.00"),
    _FORMAT_FLOAT_D3("0.000"),
    _FORMAT_FLOAT_D4("0.0000"),
    _FORMAT_FLOAT_ANY("0.#"),
    FORMAT_FLOAT_D1("0.0"),
    FORMAT_FLOAT_D2("0.00"),
    FORMAT_FLOAT_D3("0.000"),
    FORMAT_FLOAT_D4("0.0000"),
    FORMAT_FLOAT_ANY("0.#"),
    FORMAT_CHECKBOX_ON("Y"),
    FORMAT_CHECKBOX_OFF("N"),
    FORMAT_DATE("yyyy-MM-dd"),
    FORMAT_DATE_F1("MM/dd/yyyy"),
    FORMAT_DATE_F2("dd/MM/yyyy"),
    FORMAT_DATE_F3("dd.MM.yyyy"),
    FORMAT_DATE_F4("MMM d, yyyy"),
    FORMAT_TIME("h:mm a"),
    FORMAT_TIME24("HH:mm"),
    FORMAT_TIMESTAMP("yyyy-MM-dd h:mm a"),
    FORMAT_TIMESTAMP24("yyyy-MM-dd HH:mm"),
    FORMAT_PICTURE("Picture"),
    FORMAT_SIGNATURE("Signature");

    private final String displayText;

    FieldFormat(String displayText) {
        this.displayText = displayText;
    }

    /**
     * Reads a format from its name or from a field definition's JSON ("format" key); gives
     * fallback when the text names no format.
     */
    public static FieldFormat parse(String text, FieldFormat fallback) {
        if (TextUtils.isEmpty(text)) {
            return fallback;
        }
        String name = text.trim();
        if (name.startsWith("{")) {
            try {
                name = new JSONObject(name).optString("format", "");
            } catch (JSONException e) {
                return fallback;
            }
        }
        for (FieldFormat format : values()) {
            if (format.name().equals(name)) {
                return format;
            }
        }
        return fallback;
    }

    public String getDisplayText() {
        return displayText;
    }

    /** Counters are numbered by the database, so they identify a record. */
    public boolean isKeyFormat() {
        return this == FORMAT_COUNT || this == FORMAT_COUNT_DN;
    }

    /** A counter always holds a value. */
    public boolean isRequiredField() {
        return isKeyFormat();
    }

    /** Counter values are computed when a record is saved, never typed. */
    public boolean isCalculatedField() {
        return isKeyFormat();
    }
}
