/*
 * Holds one named, typed variable whose value sits in a NativeData holder and whose row is stored
 * through EntryDb. The default value and backup flag travel together as a JSON metadata string.
 * Loading from a cursor picks the value column by storage type, then fills an empty value from the
 * default. The value setters write into the holder and tell the weakly held main listeners only
 * when it reports a change, then save the row either way. Metadata also turns variables into and
 * out of JSON.
 */
package com.garvalio.runtime;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.garvalio.common.ItemDataSet;
import com.garvalio.equation.EntryView;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.form.db.EntryDb;
import com.garvalio.common.EntryType;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.dataset.GroupVariable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataVariable implements GroupVariable {

    /**
     * Single shared helper for metadata parsing and JSON import; its constructor is private, so it
     * is created only here.
     */
    public static final Metadata companion = new Metadata();
    private NativeData nativeData;
    /**
     * Listeners are held through weak references, so registering does not keep an ItemDataSet
     * alive.
     */
    private List<WeakReference<ItemDataSet>> initListeners;
    /**
     * Cleared references in this list are pruned while notifying.
     */
    private List<WeakReference<ItemDataSet>> mainListeners;
    private final String name;
    private EntryType entryType;
    private String defaultValue;
    private String metaData;
    private boolean backupValue;
    /**
     * Stays -1 until a cursor row or setRowId supplies one; saveToDatabase updates whatever row
     * this names.
     */
    private long rowId = -1;

    /**
     * Expected cursor columns: 0 row id, 2 name, 3 format name, 4 metadata, 5 text, 6 int, 7 real,
     * 9 blob; an unknown format name falls back to text.
     */
    public DataVariable(Cursor cursor) {
        this.rowId = cursor.getLong(0);
        this.name = cursor.getString(2);
        this.entryType = EntryType.lookUpFormat(cursor.getString(3), EntryType.FORMAT_TEXT);
        this.metaData = cursor.getString(4);
        // The holder must exist before the cursor read below, and the metadata must be parsed
        // before the default fill at the end.
        resolveNativeData();
        parseMetaData();
        // Each storage type keeps its stored value in its own column.
        NativeData.DataType dataType = this.entryType.getNativeType();
        if (dataType != null) {
            switch (dataType) {
                case TEXT:
                case DATE:
                case TIME:
                case BOOLEAN: {
                    this.nativeData.readFromCursor(null, cursor, 5);
                    break;
                }
                case TIMESTAMP:
                case INT: {
                    this.nativeData.readFromCursor(null, cursor, 6);
                    break;
                }
                case REAL: {
                    this.nativeData.readFromCursor(null, cursor, 7);
                    break;
                }
                case BLOB: {
                    this.nativeData.readFromCursor(null, cursor, 9);
                    break;
                }
                default:
                    break;
            }
        }
        NativeData data = this.nativeData;
        if (data != null) {
            // Only an empty holder takes the default, and the flag passed is false, unlike
            // getNativeData which passes true.
            NativeData emptyData = data.isEmpty() ? data : null;
            if (emptyData != null) {
                emptyData.setFromString(this.defaultValue, false);
            }
        }
    }

    /**
     * Rebuilds metaData from the current fields, so it must run after any change to defaultValue
     * or backupValue, or toContentValues and toJson emit stale metadata. A null defaultValue makes
     * org.json drop the key; parsing that back with optString gives "" rather than null.
     */
    private final void encodeMetaData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("backupValue", this.backupValue);
            jsonObject.put("defaultValue", this.defaultValue);
            this.metaData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the column name from the storage type, e.g. INT or TIMESTAMP gives "intValue". The
     * default branch leaves the current holder unchanged.
     */
    private final void resolveNativeData() {
        switch (this.entryType.getNativeType()) {
            case TEXT:
            case DATE:
            case TIME:
            case BOOLEAN:
                this.nativeData = this.entryType.createNativeData("textValue");
                return;
            case TIMESTAMP:
            case INT:
                this.nativeData = this.entryType.createNativeData("intValue");
                return;
            case REAL:
                this.nativeData = this.entryType.createNativeData("realValue");
                return;
            case BLOB:
                this.nativeData = this.entryType.createNativeData("blobValue");
                return;
            default:
                return;
        }
    }

    /**
     * Iterating with an explicit Iterator lets cleared references be removed during the same pass.
     */
    private final void notifyMainListeners(FormContext formContext) {
        if (this.mainListeners != null) {
            List<WeakReference<ItemDataSet>> list = this.mainListeners;
            Iterator<WeakReference<ItemDataSet>> it = list.iterator();
            while (it.hasNext()) {
                ItemDataSet itemDataSet = it.next().get();
                if (itemDataSet != null) {
                    itemDataSet.onDataChanged(formContext, true, false);
                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * With empty or unparsable metadata the default becomes null and the backup flag true.
     */
    private final void parseMetaData() {
        this.defaultValue = companion.parseDefaultValue(this.metaData);
        this.backupValue = companion.parseBackupValue(this.metaData);
    }

    /**
     * Every branch calls the same writeTo; which column is written was fixed when
     * resolveNativeData created the holder. Only the value is updated here; name, type and
     * metadata come from toContentValues.
     */
    private final void saveToDatabase(GroupAccess groupAccess) {
        ContentValues contentValues = new ContentValues();
        NativeData.DataType dataType = this.entryType.getNativeType();
        if (dataType != null) {
            switch (dataType) {
                case TEXT:
                case DATE:
                case TIME:
                case BOOLEAN: {
                    this.nativeData.writeTo(contentValues);
                    break;
                }
                case TIMESTAMP:
                case INT: {
                    this.nativeData.writeTo(contentValues);
                    break;
                }
                case REAL: {
                    this.nativeData.writeTo(contentValues);
                    break;
                }
                case BLOB: {
                    this.nativeData.writeTo(contentValues);
                    break;
                }
                default:
                    break;
            }
        }
        EntryDb.update(groupAccess, this.rowId, contentValues);
    }

    /**
     * Used for JSON import. rowId stays -1, and an empty currentValue leaves the holder empty;
     * unlike the cursor constructor, the default is not copied into the holder here.
     */
    public DataVariable(String name, EntryType entryType, String defaultValue, boolean backupValue, String currentValue) {
        this.name = name;
        this.entryType = entryType;
        resolveNativeData();
        if (!TextUtils.isEmpty(currentValue)) {
            NativeData data = this.nativeData;
            if (data != null) {
                data.setFromString(currentValue, false);
            }
        }
        this.defaultValue = defaultValue;
        this.backupValue = backupValue;
        encodeMetaData();
    }

    /**
     * Listeners run only when assignTo returns true, but the row is saved on every call.
     */
    public final DataVariable setNativeValue(FormContext formContext, NativeData data) {
        if (data.assignTo(formContext, this.nativeData, DataEvent.EventMode.IGNORE)) {
            notifyMainListeners(formContext);
        }
        saveToDatabase(formContext.groupAccess);
        return this;
    }

    public final DataVariable setTextValue(FormContext formContext, String value) {
        NativeData data = this.nativeData;
        // A null holder counts as no change, so no listener is told.
        if (data != null ? data.setFromString(value, true) : false) {
            notifyMainListeners(formContext);
        }
        saveToDatabase(formContext.groupAccess);
        return this;
    }

    /**
     * A null phase registers nothing.
     */
    public final void addListener(ItemDataSet itemDataSet, DataEvent.EventPhase eventPhase) {
        if (eventPhase == null) {
            return;
        }
        switch (eventPhase) {
            case MAIN:
                addMainListener(itemDataSet);
                return;
            case INIT:
                addInitListener(itemDataSet);
                return;
            default:
                return;
        }
    }

    public final void addInitListener(ItemDataSet itemDataSet) {
        if (this.initListeners == null) {
            this.initListeners = new ArrayList();
        }
        List<WeakReference<ItemDataSet>> list = this.initListeners;
        // Always non-null after the lazy creation above.
        if (list != null) {
            list.add(new WeakReference<>(itemDataSet));
        }
    }

    public final void addMainListener(ItemDataSet itemDataSet) {
        if (this.mainListeners == null) {
            this.mainListeners = new ArrayList();
        }
        List<WeakReference<ItemDataSet>> list = this.mainListeners;
        if (list != null) {
            list.add(new WeakReference<>(itemDataSet));
        }
    }

    /**
     * Asks the given group to format this variable's own type group.
     */
    public final String formatValue(EntryTypeGroup entryTypeGroup) {
        return entryTypeGroup.formatFor(this.entryType.getGroup());
    }

    public final boolean isBackupValue() {
        return this.backupValue;
    }

    /**
     * Carries only name, format and metadata; rowId and the stored value are not included.
     */
    public final ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", this.name);
        contentValues.put("dataType", this.entryType.getFormatName());
        contentValues.put("metaData", this.metaData);
        return contentValues;
    }

    public final String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * An empty holder yields 0.0 instead of reading its number.
     */
    public final double getDoubleValue() {
        NativeData data = this.nativeData;
        return (data == null || !data.isEmpty()) ? this.nativeData.getNfDouble().doubleValue() : 0.0d;
    }

    public final EntryType getEntryType() {
        return this.entryType;
    }

    public final EntryTypeGroup getGroup() {
        return this.entryType.getGroup();
    }

    /**
     * The current value is written only when the backup flag is set, and it falls back to the
     * default when the holder is empty. Returns null if JSON building fails.
     */
    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", this.name);
            jsonObject.put("dataType", this.entryType.getFormatName());
            jsonObject.put("metaData", this.metaData);
            if (this.backupValue) {
                jsonObject.put("currentValue", getCurrentValue());
            }
            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Fills an empty holder from the default on first read, so callers see the default rather than
     * an empty value.
     */
    public final NativeData getNativeData() {
        NativeData data = this.nativeData;
        if (data != null) {
            NativeData emptyData = data.isEmpty() ? data : null;
            if (emptyData != null) {
                emptyData.setFromString(this.defaultValue, true);
            }
        }
        return this.nativeData;
    }

    public final long getRowId() {
        return this.rowId;
    }

    /**
     * With an empty holder and default "5", this returns "5"; once a value is set, the holder's
     * string wins.
     */
    public final String getCurrentValue() {
        NativeData data = this.nativeData;
        return (data == null || !data.isEmpty()) ? this.nativeData.getStringValue() : this.defaultValue;
    }

    public final String getFormattedValue(EntryTypeGroup entryTypeGroup) {
        NativeData data = this.nativeData;
        return data.toDisplayString(entryTypeGroup);
    }

    public final EntryView getControl() {
        return this.entryType.getControl();
    }

    /**
     * Re-encoding keeps metaData in step with the flag; nothing is saved or notified here.
     */
    public final DataVariable setBackupValue(boolean backupValue) {
        this.backupValue = backupValue;
        encodeMetaData();
        return this;
    }

    /**
     * Null or empty input clears the default. A non-empty default is copied only into an empty
     * holder, so an existing value is kept.
     */
    public final DataVariable setDefaultValue(CharSequence charSequence) {
        if (!TextUtils.isEmpty(charSequence)) {
            this.defaultValue = String.valueOf(charSequence);
            NativeData data = this.nativeData;
            if (data != null) {
                NativeData emptyData = data.isEmpty() ? data : null;
                if (emptyData != null) {
                    emptyData.setFromString(this.defaultValue, false);
                }
            }
        } else {
            this.defaultValue = null;
        }
        encodeMetaData();
        return this;
    }

    public final void resetValue(FormContext formContext) {
        // Goes through setTextValue, so a change notifies main listeners and the row is saved.
        setTextValue(formContext, this.defaultValue);
    }

    /**
     * Replaces the holder through createNativeData for the new storage type; this method itself
     * does not copy the previous value across.
     */
    public final DataVariable changeEntryType(EntryType entryType) {
        this.entryType = entryType;
        resolveNativeData();
        encodeMetaData();
        return this;
    }

    public final void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public static final class Metadata {

        private Metadata() {
        }

        /**
         * Missing key, empty text or invalid JSON all give true.
         */
        private final boolean parseBackupValue(String metaData) {
            if (!TextUtils.isEmpty(metaData)) {
                try {
                    return new JSONObject(metaData).optBoolean("backupValue", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        /**
         * Returns "" when the key is absent and null when the metadata is empty or not valid JSON.
         */
        private final String parseDefaultValue(String metaData) {
            if (!TextUtils.isEmpty(metaData)) {
                try {
                    return new JSONObject(metaData).optString("defaultValue");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * A missing name, dataType or metaData raises JSONException and yields null, as does an
         * unknown format name. An absent currentValue reads as "" and leaves the new holder empty.
         */
        public final DataVariable fromJson(JSONObject jsonObject) {
            try {
                String name = jsonObject.getString("name");
                EntryType entryType = EntryType.lookUpFormat(jsonObject.getString("dataType"), null);
                if (entryType != null) {
                    String metaData = jsonObject.getString("metaData");
                    String currentValue = jsonObject.optString("currentValue");
                    return new DataVariable(name, entryType, parseDefaultValue(metaData), parseBackupValue(metaData), currentValue);
                }
                return null;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
