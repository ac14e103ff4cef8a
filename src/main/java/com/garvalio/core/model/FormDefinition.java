package com.garvalio.core.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garvalio.data.GroupAccess;
import com.garvalio.model.field.FieldFormat;
import com.garvalio.model.formula.ControlType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One item of a form's definition: a field (kind 0), a label (kind 1) or a linked control
 * (kind 2), with its settings. A form's definition is a JSON array of these items.
 */
public class FormDefinition {

    public static final int KIND_FIELD = 0;
    public static final int KIND_LABEL = 1;
    public static final int KIND_CONTROL = 2;

    private final String name;
    private final int kind;
    private final int fieldTypeCode;
    private final String format;
    private final String text;
    private final String defaultValue;
    private final boolean required;
    private final String help;
    private final int fontSize;
    private final int alignment;
    private String equation;
    /** The item's link JSON ("garvalio.link" of its properties screen): a linked control's link. */
    private String link;
    /** The flags of its properties screen ("com.sailform.flags": hidden, locked, keep last...). */
    private int flags;
    /** The item's data JSON: its choice list under "LIST", and other settings of its editor. */
    private final String data;

    public FormDefinition(String name, int kind, int fieldTypeCode, String format, String text,
                          String defaultValue, boolean required, String help, int fontSize, int alignment) {
        this(name, kind, fieldTypeCode, format, text, defaultValue, required, help, fontSize, alignment, null);
    }

    public FormDefinition(String name, int kind, int fieldTypeCode, String format, String text,
                          String defaultValue, boolean required, String help, int fontSize, int alignment,
                          String data) {
        this.name = name;
        this.kind = kind;
        this.fieldTypeCode = fieldTypeCode;
        this.format = format;
        this.text = text;
        this.defaultValue = defaultValue;
        this.required = required;
        this.help = help;
        this.fontSize = fontSize;
        this.alignment = alignment;
        this.data = data;
    }

    public static FormDefinition fromJson(JSONObject json) {
        FormDefinition item = new FormDefinition(json.optString("name", ""), json.optInt("kind", KIND_FIELD),
                json.optInt("code", 0), json.optString("format", null), json.optString("text", null),
                json.optString("default", null), json.optBoolean("required", false),
                json.optString("help", null), json.optInt("font", 0), json.optInt("align", 0),
                json.optString("data", null));
        item.equation = json.optString("equation", null);
        item.link = json.optString("link", null);
        item.flags = json.optInt("flags", 0);
        return item;
    }

    /** The equation a calculated field takes its value from; null for a typed field. */
    public String getEquation() {
        return equation;
    }

    public void setEquation(String equation) {
        this.equation = equation;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("kind", kind);
        json.put("code", fieldTypeCode);
        json.putOpt("format", format);
        json.putOpt("text", text);
        json.putOpt("default", defaultValue);
        json.put("required", required);
        json.putOpt("help", help);
        json.put("font", fontSize);
        json.put("align", alignment);
        json.putOpt("data", data);
        json.putOpt("equation", equation);
        json.putOpt("link", link);
        json.put("flags", flags);
        return json;
    }

    /** The items of a definition kept as a JSON array; none for an empty text. */
    public static List<FormDefinition> listFromJson(String json) throws JSONException {
        List<FormDefinition> items = new ArrayList<>();
        if (json != null && !json.trim().isEmpty()) {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                items.add(fromJson(array.getJSONObject(i)));
            }
        }
        return items;
    }

    public static String listToJson(List<FormDefinition> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (FormDefinition item : items) {
            array.put(item.toJson());
        }
        return array.toString();
    }

    public String getName() {
        return name;
    }

    public int getKind() {
        return kind;
    }

    public int getFieldTypeCode() {
        return fieldTypeCode;
    }

    /** The format of a field; text when the stored name is unknown, null for other kinds. */
    public FieldFormat getEntryType() {
        return kind == KIND_FIELD ? FieldFormat.parse(format, FieldFormat.FORMAT_TEXT) : null;
    }

    /** The type of a linked control, REMOTE_FIELD when unknown; null for other kinds. */
    public ControlType getControlType() {
        return kind == KIND_CONTROL ? ControlType.parseName(format, ControlType.REMOTE_FIELD) : null;
    }

    /** The stored format name: a FieldFormat, a ControlType or a label's element type. */
    public String getEntryTypeName() {
        return format;
    }

    public String getText() {
        return text;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }

    public String getHelp() {
        return help;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getAlignment() {
        return alignment;
    }

    /** The values of the item's choice list ({"N": text, "D": default} each), or null. */
    public JSONArray getListValues() {
        try {
            return data != null ? new JSONObject(data).optJSONArray("LIST") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getData() {
        return data;
    }

    /** Where the picture of the image item with this id is kept in the group's folder. */
    public static File getImageFile(GroupAccess group, long itemId) {
        return new File(group.root, "images" + File.separator + itemId + ".png");
    }

    /** The picture stored for the image item, or null when it has none. */
    public static Bitmap getImage(GroupAccess group, long itemId) {
        File file = getImageFile(group, itemId);
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}
