package com.garvalio.runtime;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Base64;

import com.garvalio.common.EntryType;
import com.garvalio.data.FormContext;
import com.garvalio.entry.EntryTypeGroup;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The value of one field or variable, typed by its entry type's storage type, under the column it
 * is stored in. Texts, dates ("yyyy-MM-dd"), times ("HH:mm") and checkboxes ("1"/"0") are kept as
 * text, integers and timestamps (seconds) as Long, reals as Double, pictures as bytes. Null is
 * the empty value.
 */
public class NativeData {

    /** How a value is stored. */
    public enum DataType {
        TEXT, DATE, TIME, BOOLEAN, TIMESTAMP, INT, REAL, BLOB
    }

    private final EntryType entryType;
    private final DataType type;
    private final String column;
    private Object value;
    private boolean changed;
    /** The field this value belongs to in a data set; null for a free value. */
    DataEvent event;

    public NativeData(EntryType entryType, String column) {
        this.entryType = entryType;
        this.type = entryType.getNativeType();
        this.column = column;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public boolean isEmpty() {
        return value == null;
    }

    /** True when the value was set since it was read or {@link #clearChanged} was called. */
    public boolean isChanged() {
        return changed;
    }

    public void clearChanged() {
        changed = false;
    }

    public NativeData copy() {
        NativeData copy = new NativeData(entryType, column);
        copy.value = value instanceof byte[] ? ((byte[]) value).clone() : value;
        return copy;
    }

    // ---- reading and writing

    /** Reads the value of the cursor's column; a null column gives the empty value. */
    public void readFromCursor(FormContext context, Cursor cursor, int index) {
        if (cursor.isNull(index)) {
            value = null;
        } else {
            switch (type) {
                case INT:
                case TIMESTAMP:
                    value = cursor.getLong(index);
                    break;
                case REAL:
                    value = cursor.getDouble(index);
                    break;
                case BLOB:
                    value = cursor.getBlob(index);
                    break;
                default:
                    value = cursor.getString(index);
                    break;
            }
        }
        changed = false;
    }

    /** Puts the value under its column. */
    public void writeTo(ContentValues values) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else {
            values.put(column, (String) value);
        }
    }

    /**
     * Sets the value from its stored text or as typed; text that does not read as this type gives
     * the empty value. Returns whether the value changed; markChanged records the change.
     */
    public boolean setFromString(String text, boolean markChanged) {
        return set(parse(text), markChanged);
    }

    /**
     * Gives the target this value, converted through its text when the types differ; returns
     * whether the target changed. Unless the mode is IGNORE, the target's field tells its listeners.
     */
    public boolean assignTo(FormContext context, NativeData target, DataEvent.EventMode mode) {
        Object newValue = target.type == type ? value : target.parse(getStringValue());
        if (newValue instanceof byte[]) {
            newValue = ((byte[]) newValue).clone();
        }
        boolean result = target.set(newValue, true);
        if (result) {
            target.changedBy(context, mode);
        }
        return result;
    }

    /** Sets the value as typed and, unless the mode is IGNORE, tells the field's listeners. */
    public void setField(FormContext context, String text, DataEvent.EventMode mode) {
        if (setFromString(text, true)) {
            changedBy(context, mode);
        }
    }

    public void setValue(FormContext context, String text, DataEvent.EventMode mode) {
        setField(context, text, mode);
    }

    /** Reads text as this type, the result is then given by {@link #getResult}. */
    public void parse(FormContext context, String text, DataEvent.EventMode mode) {
        setField(context, text, mode);
    }

    public String getResult() {
        return getValueString();
    }

    /** The value as stored, "" when empty. */
    public String getValueString() {
        String s = getStringValue();
        return s == null ? "" : s;
    }

    private void changedBy(FormContext context, DataEvent.EventMode mode) {
        if (event != null && mode != DataEvent.EventMode.IGNORE) {
            event.fire(context, mode);
        }
    }

    private boolean set(Object newValue, boolean markChanged) {
        boolean same = newValue instanceof byte[] && value instanceof byte[]
                ? Arrays.equals((byte[]) newValue, (byte[]) value)
                : newValue == null ? value == null : newValue.equals(value);
        if (same) {
            return false;
        }
        value = newValue;
        if (markChanged) {
            changed = true;
        }
        return true;
    }

    private Object parse(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        String t = text.trim();
        switch (type) {
            case TEXT:
                return text;
            case INT: {
                Double d = parseNumber(t);
                return d == null ? null : Long.valueOf(Math.round(d));
            }
            case REAL:
                return parseNumber(t);
            case BOOLEAN:
                if (t.equals("1") || t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes")
                        || t.equalsIgnoreCase("y") || t.equalsIgnoreCase("on")) {
                    return "1";
                }
                if (t.equals("0") || t.equalsIgnoreCase("false") || t.equalsIgnoreCase("no")
                        || t.equalsIgnoreCase("n") || t.equalsIgnoreCase("off")) {
                    return "0";
                }
                return null;
            case DATE: {
                GregorianCalendar c = DateUtils2.parseDate(t, null);
                if (c == null && hasFormat()) {
                    java.util.Date date = parseFormatted(t);
                    if (date != null) {
                        c = new GregorianCalendar();
                        c.setTime(date);
                    }
                }
                return c == null ? null : DateUtils2.formatDate(c);
            }
            case TIME:
                return DateUtils2.toStorageString(DateUtils2.parseTime(t, null));
            case TIMESTAMP: {
                Long seconds = DateUtils2.parseTimestamp(t);
                if (seconds == null && hasFormat()) {
                    java.util.Date date = parseFormatted(t);
                    seconds = date == null ? null : date.getTime() / 1000L;
                }
                return seconds;
            }
            case BLOB:
                try {
                    return Base64.decode(t, Base64.NO_WRAP);
                } catch (IllegalArgumentException e) {
                    return text.getBytes();
                }
            default:
                return text;
        }
    }

    private static Double parseNumber(String t) {
        try {
            return Double.valueOf(t.replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private java.util.Date parseFormatted(String text) {
        try {
            return DateUtils2.parseWhole(entryType.getParser(), text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private boolean hasFormat() {
        return entryType.getGroup() != null;
    }

    // ---- reading the value

    /** The value as stored in text: what {@link #setFromString} reads back; null when empty. */
    public String getStringValue() {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        if (value instanceof Double) {
            double d = (Double) value;
            return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : value.toString();
        }
        return value.toString();
    }

    /**
     * The value as an equation counts it: numbers as they are, a date its serial day, a time its
     * minutes, a checkbox 1 or 0; null when empty or not a number.
     */
    public Double getNfDouble() {
        if (value == null) {
            return null;
        }
        switch (type) {
            case INT:
            case TIMESTAMP:
                return ((Long) value).doubleValue();
            case REAL:
                return (Double) value;
            case DATE: {
                GregorianCalendar c = getCalendar();
                return c == null ? null : DateUtils2.toSerial(c);
            }
            case TIME: {
                Time time = DateUtils2.parseTime((String) value, null);
                return time == null ? null : DateUtils2.timeToSerial(time);
            }
            case BOOLEAN:
                return "1".equals(value) ? 1.0 : 0.0;
            case TEXT:
                return parseNumber(((String) value).trim());
            default:
                return null;
        }
    }

    /** The date of a date value; null when empty or no date. */
    public GregorianCalendar getCalendar() {
        if (type == DataType.TIMESTAMP && value instanceof Long) {
            GregorianCalendar c = new GregorianCalendar();
            c.setTimeInMillis((Long) value * 1000L);
            return c;
        }
        return value instanceof String ? DateUtils2.parseDate((String) value, null) : null;
    }

    /** The selected value of the field: its stored text, null when empty. */
    public Object getSelection() {
        return getStringValue();
    }

    /**
     * The id of the record of this value's form whose field (by name) holds this value; -1 when
     * none does or the value belongs to no data set.
     */
    public long findRow(String fieldName) {
        if (event == null || value == null) {
            return -1L;
        }
        return event.getSource().findRecordId(fieldName, getStringValue());
    }

    /** The value as the format shows it, or as the group's default format when another group. */
    public String toDisplayString(EntryTypeGroup group) {
        if (value == null) {
            return "";
        }
        EntryType format = entryType;
        if (group != null && group != entryType.getGroup()) {
            format = EntryType.defaultFor(group);
        }
        if (format.getGroup() == null) {
            return getStringValue();
        }
        try {
            switch (type) {
                case DATE: {
                    GregorianCalendar c = getCalendar();
                    return c == null ? getStringValue() : android.text.format.DateFormat
                            .format(format.getDatePattern(), c).toString();
                }
                case TIME:
                    return format.formatTime(DateUtils2.parseTime((String) value, null));
                case TIMESTAMP:
                    return format.format((Long) value);
                case INT:
                case REAL: {
                    if (!format.hasNumberFormat() || format == EntryType.FORMAT_FLOAT_ANY) {
                        return getStringValue();
                    }
                    double d = getNfDouble();
                    return String.format(Locale.getDefault(), "%." + format.getNumberStyle() + "f", d);
                }
                default:
                    return getStringValue();
            }
        } catch (IllegalArgumentException e) {
            return getStringValue();
        }
    }

    @Override
    public String toString() {
        return toDisplayString(null);
    }
}
