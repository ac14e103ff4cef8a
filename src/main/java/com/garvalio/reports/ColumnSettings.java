package com.garvalio.reports;

import android.database.Cursor;

import com.garvalio.common.EntryType;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.Form2;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.runtime.NativeData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The settings of one column of a form's list: the field it shows, its title and type, where it
 * stands, whether it is hidden or breaks the list into groups, and the summaries shown below it
 * (with or without their labels). A saved list keeps them as the "columns" array of its data.
 */
public class ColumnSettings {

    public enum Position {
        FIXED_LEFT,
        FLOATING,
        FIXED_RIGHT
    }

    public enum ColumnMode {
        NORMAL,
        BREAK
    }

    private final String fieldName;
    private String title;
    private final EntryType entryType;
    private Position position = Position.FLOATING;
    private ColumnMode mode = ColumnMode.NORMAL;
    private boolean hidden;
    private String lookupForm;
    private String lookupField;
    private final EnumSet<ValueType> enabled = EnumSet.noneOf(ValueType.class);
    private final EnumSet<ValueType> labels = EnumSet.noneOf(ValueType.class);
    private FormDefinition formDefinition;

    public ColumnSettings(String fieldName, String title, EntryType entryType) {
        this.fieldName = fieldName;
        this.title = title != null ? title : fieldName;
        this.entryType = entryType != null ? entryType : EntryType.TEXT;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getTitle() {
        return title;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public ColumnMode getMode() {
        return mode;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** The form's field this column shows, or null when the form has no field of its name. */
    public FormDefinition getFormDefinition() {
        return formDefinition;
    }

    /** Only a column of one of the form's fields can be picked. */
    public boolean isSelectable() {
        return formDefinition != null;
    }

    /** The form a lookup field takes its values from, or null. */
    public String getLookupForm() {
        return lookupForm;
    }

    public String getLookupField() {
        return lookupField;
    }

    /** The summaries that make sense for the column's type. */
    public ValueType[] getAllowedTypes() {
        if (entryType.isCheckbox()) {
            return new ValueType[]{ValueType.CHECKED, ValueType.NOT_CHECKED, ValueType.VALUE_COUNT};
        }
        if (entryType.isNumeric()) {
            return new ValueType[]{ValueType.TOTAL, ValueType.AVERAGE, ValueType.MAX, ValueType.MIN, ValueType.VALUE_COUNT};
        }
        return new ValueType[]{ValueType.VALUE_COUNT};
    }

    public List<ValueType> getEnabledTypes() {
        return new ArrayList<>(enabled);
    }

    public List<ValueType> getLabelTypes() {
        return new ArrayList<>(labels);
    }

    public void setTypeEnabled(ValueType type, boolean on) {
        if (on) {
            enabled.add(type);
        } else {
            enabled.remove(type);
        }
    }

    public void setLabelShown(ValueType type, boolean on) {
        if (on) {
            labels.add(type);
        } else {
            labels.remove(type);
        }
    }

    /** True when the column shows any summary. */
    public boolean hasTotal() {
        return !enabled.isEmpty();
    }

    private boolean isMedia() {
        return entryType.getNativeType() == NativeData.DataType.BLOB;
    }

    /** Pictures and signatures are not sorted, grouped, summed or filtered. */
    public boolean canSort() {
        return !isMedia();
    }

    /** Every other column has a summary to show (a count of values at least). */
    public boolean canTotal() {
        return !isMedia();
    }

    /** Number columns are drawn as bars. */
    public boolean canChart() {
        return entryType.isNumeric() && !isDateTime();
    }

    /** A column of a field format has a filter screen (EntryType.makeFilterIntent). */
    public boolean canFilter() {
        return entryType.getGroup() != null && !isMedia();
    }

    public boolean isDate() {
        return entryType.getGroup() == EntryTypeGroup.DATE;
    }

    public boolean isTime() {
        return entryType.getGroup() == EntryTypeGroup.TIME;
    }

    /** A timestamp: date and time of day. */
    public boolean isDateTime() {
        return entryType.getGroup() == EntryTypeGroup.TIMESTAMP;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("field", fieldName);
        json.put("title", title);
        json.put("type", entryType.name());
        json.put("position", position.name());
        json.put("mode", mode.name());
        json.put("hidden", hidden);
        json.putOpt("lookupForm", lookupForm);
        json.putOpt("lookupField", lookupField);
        json.put("totals", names(enabled));
        json.put("labels", names(labels));
        return json;
    }

    public static ColumnSettings fromJson(JSONObject json) {
        ColumnSettings column = new ColumnSettings(json.optString("field"), json.optString("title", null),
                EntryType.fromName(json.optString("type", null), EntryType.TEXT));
        column.position = Position.valueOf(json.optString("position", Position.FLOATING.name()));
        column.mode = ColumnMode.valueOf(json.optString("mode", ColumnMode.NORMAL.name()));
        column.hidden = json.optBoolean("hidden");
        column.lookupForm = json.optString("lookupForm", null);
        column.lookupField = json.optString("lookupField", null);
        read(json.optJSONArray("totals"), column.enabled);
        read(json.optJSONArray("labels"), column.labels);
        return column;
    }

    /**
     * The columns of the form's list: those of the saved list (by guid or title) when it has
     * them, else one for each field of the form, in its order.
     */
    public static List<ColumnSettings> forList(Form2 form, String report) {
        List<ColumnSettings> columns = new ArrayList<>();
        JSONArray saved = savedColumns(form, report);
        if (saved != null && saved.length() > 0) {
            for (int i = 0; i < saved.length(); i++) {
                JSONObject json = saved.optJSONObject(i);
                if (json != null) {
                    ColumnSettings column = fromJson(json);
                    column.formDefinition = fieldOf(form, column.fieldName);
                    columns.add(column);
                }
            }
            return columns;
        }
        for (FormDefinition item : form.getItems()) {
            if (item.getKind() == FormDefinition.KIND_FIELD) {
                EntryType type = formatOf(item);
                ColumnSettings column = new ColumnSettings(item.getName(), item.getName(), type);
                column.formDefinition = item;
                columns.add(column);
            }
        }
        return columns;
    }

    /** The field's format (FORMAT_...), which tells dates, times and timestamps apart. */
    public static EntryType formatOf(FormDefinition item) {
        String name = item.getEntryType() != null ? item.getEntryType().name() : null;
        return EntryType.fromName(name != null && name.startsWith("_") ? name.substring(1) : name, EntryType.FORMAT_TEXT);
    }

    private static FormDefinition fieldOf(Form2 form, String name) {
        for (FormDefinition item : form.getItems()) {
            if (item.getKind() == FormDefinition.KIND_FIELD && item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    private static JSONArray savedColumns(Form2 form, String report) {
        if (report == null) {
            return null;
        }
        Cursor c = form.getDb().getDb().rawQuery("SELECT data FROM reports WHERE form_guid = ? AND (guid = ? OR title = ?)",
                new String[]{form.getGuid(), report, report});
        try {
            if (!c.moveToFirst() || c.getString(0) == null) {
                return null;
            }
            return new JSONObject(c.getString(0)).optJSONArray("columns");
        } catch (JSONException e) {
            return null;
        } finally {
            c.close();
        }
    }

    private static JSONArray names(EnumSet<ValueType> types) {
        JSONArray array = new JSONArray();
        for (ValueType type : types) {
            array.put(type.name());
        }
        return array;
    }

    private static void read(JSONArray array, EnumSet<ValueType> into) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                into.add(ValueType.valueOf(array.optString(i)));
            } catch (IllegalArgumentException e) {
                // a summary this version does not know
            }
        }
    }
}
