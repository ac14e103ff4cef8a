/*
 * Enumerates the kinds of entries a form shows and the formats a field can take, and answers, for
 * each format, which editing, storage, filter and lookup features apply. The first thirteen
 * constants are display categories, built with a label string and with no format or group. The
 * FORMAT_ constants pair a FieldFormat with an EntryTypeGroup, and the members that read format or
 * switch on the group require one of them. The static from* methods map stored form definitions to
 * a category, while defaultFor and the static formatting helpers depend on init having read the
 * device's 12/24-hour setting.
 */
package com.garvalio.common;

import android.content.Context;

import android.content.Intent;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.EditText;

import com.garvalio.StringIds;
import com.garvalio.activities.filters.FilterCheckboxAct;
import com.garvalio.activities.filters.FilterDateAct;
import com.garvalio.activities.filters.FilterTextAct;
import com.garvalio.activities.filters.FilterTimeAct;
import com.garvalio.activities.filters.FilterTimestampAct;
import com.garvalio.data.FormContext;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.equation.EntryView;
import com.garvalio.data.db.DbQuery;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.model.field.FieldFormat;
import com.garvalio.model.formula.ControlType;
import com.garvalio.runtime.FieldSource;
import com.garvalio.runtime.NativeData;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public enum EntryType {
    KEY(StringIds.entry_type_key),
    CONNECTION(StringIds.entry_type_connection),
    NUMBER(StringIds.entry_type_number),
    DATETIME(StringIds.entry_type_datetime),
    TEXT(StringIds.entry_type_text),
    CHECKBOX(StringIds.entry_type_checkbox),
    PICTURE(StringIds.entry_type_picture),
    SIGNATURE(StringIds.entry_type_signature),
    BUTTON (StringIds.entry_type_button),
    REMOTE (StringIds.entry_type_remote),
    TABLE (StringIds.entry_type_table),
    LABEL (StringIds.entry_type_label),
    GLOBAL (StringIds.entry_type_global),
    // Field formats: the format of a field as set in the field editor, under its group.
    FORMAT_TEXT(FieldFormat.FORMAT_TEXT, EntryTypeGroup.TEXT),
    FORMAT_PHONE(FieldFormat.FORMAT_PHONE, EntryTypeGroup.TEXT),
    FORMAT_EMAIL(FieldFormat.FORMAT_EMAIL, EntryTypeGroup.TEXT),
    FORMAT_WEB(FieldFormat.FORMAT_WEB, EntryTypeGroup.TEXT),
    FORMAT_GPS(FieldFormat.FORMAT_GPS, EntryTypeGroup.TEXT),
    FORMAT_FILE(FieldFormat.FORMAT_FILE, EntryTypeGroup.TEXT),
    FORMAT_INT(FieldFormat.FORMAT_INT, EntryTypeGroup.INTEGER),
    FORMAT_COUNT(FieldFormat.FORMAT_COUNT, EntryTypeGroup.INTEGER),
    FORMAT_COUNT_DN(FieldFormat.FORMAT_COUNT_DN, EntryTypeGroup.INTEGER),
    FORMAT_FLOAT_D1(FieldFormat.FORMAT_FLOAT_D1, EntryTypeGroup.NUMBER),
    FORMAT_FLOAT_D2(FieldFormat.FORMAT_FLOAT_D2, EntryTypeGroup.NUMBER),
    FORMAT_FLOAT_D3(FieldFormat.FORMAT_FLOAT_D3, EntryTypeGroup.NUMBER),
    FORMAT_FLOAT_D4(FieldFormat.FORMAT_FLOAT_D4, EntryTypeGroup.NUMBER),
    FORMAT_FLOAT_ANY(FieldFormat.FORMAT_FLOAT_ANY, EntryTypeGroup.NUMBER),
    FORMAT_DATE(FieldFormat.FORMAT_DATE, EntryTypeGroup.DATE),
    FORMAT_DATE_F1(FieldFormat.FORMAT_DATE_F1, EntryTypeGroup.DATE),
    FORMAT_DATE_F2(FieldFormat.FORMAT_DATE_F2, EntryTypeGroup.DATE),
    FORMAT_DATE_F3(FieldFormat.FORMAT_DATE_F3, EntryTypeGroup.DATE),
    FORMAT_DATE_F4(FieldFormat.FORMAT_DATE_F4, EntryTypeGroup.DATE),
    FORMAT_TIME(FieldFormat.FORMAT_TIME, EntryTypeGroup.TIME),
    FORMAT_TIME24(FieldFormat.FORMAT_TIME24, EntryTypeGroup.TIME),
    FORMAT_TIMESTAMP(FieldFormat.FORMAT_TIMESTAMP, EntryTypeGroup.TIMESTAMP),
    FORMAT_TIMESTAMP24(FieldFormat.FORMAT_TIMESTAMP24, EntryTypeGroup.TIMESTAMP),
    FORMAT_CHECKBOX_ON(FieldFormat.FORMAT_CHECKBOX_ON, EntryTypeGroup.CHECKBOX),
    FORMAT_CHECKBOX_OFF(FieldFormat.FORMAT_CHECKBOX_OFF, EntryTypeGroup.CHECKBOX),
    FORMAT_PICTURE(FieldFormat.FORMAT_PICTURE, EntryTypeGroup.PICTURE),
    FORMAT_SIGNATURE(FieldFormat.FORMAT_SIGNATURE, EntryTypeGroup.SIGNATURE);

    /**
     * Sorts fields by the category order declared above, then by their index in the form. For
     * example, a KEY field comes before any TEXT field, and two TEXT fields at index 3 and 1 come
     * out as 1, then 3.
     */
    public static Comparator<FormField> ORDER = new Comparator<FormField>() {
        @Override
        public int compare(FormField a, FormField b) {
            int result = a.getEntryType().ordinal() - b.getEntryType().ordinal();
            if (result == 0) {
                result = a.getIndex() - b.getIndex();
            }
            return result;
        }
    };

    /**
     * Passes on the definition's field type code, so that fromFieldType can send global, system
     * and linked fields to KEY before it looks at the format.
     */
    static public EntryType fromField(FormDefinition item, FieldFormat entryType) {
        return fromFieldType(entryType, item.getFieldTypeCode());
    }

    static public EntryType fromFormula(ControlType formula) {
        return formula.toEntryType();
    }

    static public EntryType fromFieldType(FieldFormat type, int fieldTypeId) {
       // Key formats, and fields whose type code is global, system or linked, are always KEY,
       // whatever their display format.
       if (DbQuery.isGlobalCode(fieldTypeId) || type.isKeyFormat()
               || DbQuery.isSystemCode(fieldTypeId) || DbQuery.isLinkedCode(fieldTypeId)) {
           return EntryType.KEY;
       }
        switch (type) {
            case FORMAT_TEXT:
            case FORMAT_PHONE:
            case FORMAT_EMAIL:
            case FORMAT_WEB:
            case FORMAT_GPS:
            case FORMAT_FILE:
                return EntryType.TEXT;
            // Both counter formats also map to KEY rather than to NUMBER.
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN:
                return EntryType.KEY;
            case FORMAT_INT:
            // The underscore-prefixed and the plain float formats of FieldFormat both map to
            // NUMBER, together with integers.
            case _FORMAT_FLOAT_D1:
            case _FORMAT_FLOAT_D2:
            case _FORMAT_FLOAT_D3:
            case _FORMAT_FLOAT_D4:
            case _FORMAT_FLOAT_ANY:
            case FORMAT_FLOAT_D1:
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_D3:
            case FORMAT_FLOAT_D4:
            case FORMAT_FLOAT_ANY:
                return EntryType.NUMBER;
            case FORMAT_CHECKBOX_ON:
            case FORMAT_CHECKBOX_OFF:
                return EntryType.CHECKBOX;
            case FORMAT_DATE:
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4:
            // Times and timestamps share DATETIME with dates; only the groups of the FORMAT_
            // constants tell them apart.
            case FORMAT_TIME:
            case FORMAT_TIME24:
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                return EntryType.DATETIME;
            case FORMAT_PICTURE:
                return EntryType.PICTURE;
            case FORMAT_SIGNATURE:
                return EntryType.SIGNATURE;
            // Any FieldFormat not listed here throws rather than falling back to a category.
            default:
                throw new IllegalArgumentException("FormFieldType getEntryType not found");
        }
    }

    static public EntryType fromItem(FormDefinition item) {
        // Kind 0 is resolved through the field's format and kind 2 through the formula's control
        // type; kind 1 is always LABEL, and any other kind throws.
        switch (item.getKind()) {
            case 0:
                return fromField(item, item.getEntryType());
            case 1:
                return LABEL;
            case 2:
                return fromFormula(item.getControlType());
            default:
                throw new IllegalArgumentException("FormFieldType getType not found");
        }
    }

    /**
     * Set only for the display categories; the FORMAT_ constants pass 0.
     */
    private final int labelRes;
    /**
     * Both format and group are null for the display categories.
     */
    private final FieldFormat format;
    private final EntryTypeGroup group;

    EntryType(int labelRes) {
        this.labelRes = labelRes;
        this.format = null;
        this.group = null;
    }

    EntryType(FieldFormat format, EntryTypeGroup group) {
        this.labelRes = 0;
        this.format = format;
        this.group = group;
    }

    public String getLabel(Context context) {
        return context.getString(labelRes);
    }

    // ---- field formats. The members below answer for the FORMAT_ constants; the display
    // categories above have no group.

    private static boolean use24Hour;

    /** Takes the device's 12 or 24 hour clock for the default time formats. */
    public static void init(Context context) {
        // Stores the device clock setting in static state. Until the first call, use24Hour stays
        // false, so the 12-hour time and timestamp formats are the defaults.
        use24Hour = DateFormat.is24HourFormat(context);
    }

    /**
     * Same as init: re-reads the clock setting.
     */
    public static void registerTypes(Context context) {
        init(context);
    }

    /** A file opened from outside is read with the device's clock setting. */
    public static void onExternalImport(Context context) {
        init(context);
    }

    public EntryTypeGroup getGroup() {
        return group;
    }

    /** The format's label in the field editor: a sample of how it shows a value. */
    public String getLabel() {
        // Requires a FORMAT_ constant, since the display categories have no format.
        return format.getDisplayText();
    }

    public String getFormatName() {
        return name();
    }

    /**
     * Matches the exact, case-sensitive constant name that getFormatName returns, so a saved name
     * reads back as the same constant. A null or unknown name gives fallback.
     */
    public static EntryType fromName(String name, EntryType fallback) {
        if (name != null) {
            for (EntryType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return fallback;
    }

    /**
     * Same lookup as fromName, over all constants, display categories included.
     */
    public static EntryType lookUpFormat(String name, EntryType fallback) {
        return fromName(name, fallback);
    }

    /** The first format of the group; for times and timestamps the one of the device's clock. */
    public static EntryType defaultFor(EntryTypeGroup group) {
        // Times and timestamps follow the clock setting read by init rather than declaration
        // order.
        if (group == EntryTypeGroup.TIME) {
            return use24Hour ? FORMAT_TIME24 : FORMAT_TIME;
        }
        if (group == EntryTypeGroup.TIMESTAMP) {
            return use24Hour ? FORMAT_TIMESTAMP24 : FORMAT_TIMESTAMP;
        }
        // Otherwise the first constant in declaration order with that group wins: DATE gives
        // FORMAT_DATE, INTEGER gives FORMAT_INT and NUMBER gives FORMAT_FLOAT_D1. A null group
        // matches KEY, the first display category.
        for (EntryType type : values()) {
            if (type.group == group) {
                return type;
            }
        }
        // Reached only for a group that no constant carries.
        return FORMAT_TEXT;
    }

    /** Orders by group, then by format. */
    public static int compareOrder(EntryType a, EntryType b) {
        // A missing group ranks -1, so the display categories sort before every format; for
        // example, KEY against FORMAT_TEXT compares -1 with the TEXT group's ordinal. Within one
        // group, declaration order decides.
        int ga = a.group == null ? -1 : a.group.ordinal();
        int gb = b.group == null ? -1 : b.group.ordinal();
        return ga != gb ? ga - gb : a.ordinal() - b.ordinal();
    }

    /** Why a field of format from cannot be changed to this format; null when it can. */
    public String getConversionError(EntryType from) {
        // The answer depends only on the two groups, so every pair of formats with the same two
        // groups gets the same answer.
        return group.getCanConvertString(from.group);
    }

    /** What may be lost changing a field of format from to this format; null for nothing. */
    public String getConversionWarning(EntryType from) {
        // Unlike getConversionError, this also passes this format along with both groups.
        return group.getConversionString(from.group, this);
    }

    /** A number that tells the format apart within the formats. */
    public int getCode() {
        // This is the FieldFormat's ordinal, so the code shifts if FieldFormat's constants are
        // reordered.
        return format.ordinal();
    }

    /** How an equation sees the value. */
    public EntryView getMathType() {
        return group.getFieldType();
    }

    /** The kind of field an equation inserts for it. */
    public EntryView getControl() {
        // Every group other than text, picture and signature, dates and times included, inserts a
        // numeric field.
        switch (group) {
            case TEXT:
                return EntryView.TEXT_FIELD;
            case PICTURE:
                return EntryView.PIC_FIELD;
            case SIGNATURE:
                return EntryView.NONE;
            default:
                return EntryView.NUM_FIELD;
        }
    }

    public boolean isCheckbox() {
        // True for both checkbox formats and for the CHECKBOX display category.
        return group == EntryTypeGroup.CHECKBOX || this == CHECKBOX;
    }

    /** Values compared as numbers. */
    public boolean isNumeric() {
        // Timestamps count as numeric, but dates and times do not; the NUMBER display category
        // counts too.
        return group == EntryTypeGroup.INTEGER || group == EntryTypeGroup.NUMBER
                || group == EntryTypeGroup.TIMESTAMP || this == NUMBER;
    }

    private boolean isCounter() {
        return this == FORMAT_COUNT || this == FORMAT_COUNT_DN;
    }

    private boolean isMedia() {
        return group == EntryTypeGroup.PICTURE || group == EntryTypeGroup.SIGNATURE;
    }

    public boolean supportsMath() {
        // A display category has no group and is neither media nor a counter, so it reports true.
        return !isMedia() && !isCounter() && group != EntryTypeGroup.CHECKBOX;
    }

    public boolean hasNumberFormat() {
        return group == EntryTypeGroup.NUMBER || this == FORMAT_INT;
    }

    /** The decimals a number format shows. */
    public int getNumberStyle() {
        // FORMAT_FLOAT_ANY shows 2 decimals like D2; FORMAT_INT and every non-float constant show
        // 0.
        switch (this) {
            case FORMAT_FLOAT_D1:
                return 1;
            case FORMAT_FLOAT_D3:
                return 3;
            case FORMAT_FLOAT_D4:
                return 4;
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_ANY:
                return 2;
            default:
                return 0;
        }
    }

    /** A list of values can limit the entry when the field offers them (values mode). */
    public boolean supportsRestrictToList(boolean valuesMode) {
        // Only in values mode, and only for text, integer and number formats that are not
        // counters.
        return valuesMode && (group == EntryTypeGroup.TEXT || group == EntryTypeGroup.INTEGER
                || group == EntryTypeGroup.NUMBER) && !isCounter();
    }

    public boolean supportsRequired() {
        return !isCounter() && group != EntryTypeGroup.CHECKBOX;
    }

    public boolean supportsRemoteLink() {
        return group == EntryTypeGroup.TEXT || group == EntryTypeGroup.INTEGER || group == EntryTypeGroup.NUMBER;
    }

    public boolean supportsSearch() {
        return !isMedia() && group != EntryTypeGroup.CHECKBOX;
    }

    public boolean supportsFocusEvents() {
        return !isMedia();
    }

    public boolean supportsChangeEvent(boolean valuesMode) {
        // Counters never get the change event; media get it only in values mode; every other
        // format always gets it.
        return !isCounter() && (valuesMode || !isMedia());
    }

    public boolean supportsSummary() {
        return group == EntryTypeGroup.INTEGER || group == EntryTypeGroup.NUMBER;
    }

    public boolean supportsHidden() {
        return true;
    }

    public boolean supportsKeepLast() {
        return !isCounter() && !isMedia();
    }

    public boolean supportsMultiLine() {
        return this == FORMAT_TEXT;
    }

    public boolean supportsAutoCorrect() {
        return this == FORMAT_TEXT;
    }

    public boolean supportsAutoFill() {
        return this == FORMAT_TEXT || this == FORMAT_PHONE || this == FORMAT_EMAIL || this == FORMAT_WEB;
    }

    public boolean supportsLookup() {
        return group == EntryTypeGroup.TEXT;
    }

    public boolean supportsHint() {
        // Text formats qualify, and so do integer and number formats except the two counters.
        return group == EntryTypeGroup.TEXT || ((group == EntryTypeGroup.INTEGER || group == EntryTypeGroup.NUMBER) && !isCounter());
    }

    public boolean supportsLocked() {
        return !isCounter();
    }

    public boolean supportsKeyField() {
        return !isMedia() && group != EntryTypeGroup.CHECKBOX;
    }

    /** The filter screen for fields of this format. */
    public Intent makeFilterIntent(FormContext context) {
        // Text, integer, number, picture and signature fields all fall to the default and use the
        // text filter screen.
        switch (group) {
            case DATE:
                return context.newIntent(FilterDateAct.class);
            case TIME:
                return context.newIntent(FilterTimeAct.class);
            case TIMESTAMP:
                return context.newIntent(FilterTimestampAct.class);
            case CHECKBOX:
                return context.newIntent(FilterCheckboxAct.class);
            default:
                return context.newIntent(FilterTextAct.class);
        }
    }

    /** Sets the keyboard for typing a value of this format. */
    public void setupInput(EditText editor, boolean singleLine, boolean autoCorrect) {
        int type;
        switch (group) {
            case INTEGER:
                // Integers get a signed number keyboard; numbers also add the decimal flag.
                type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case NUMBER:
                type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            default:
                // Every other group, dates and times included, falls through to phone or text
                // input.
                if (this == FORMAT_PHONE) {
                    type = InputType.TYPE_CLASS_PHONE;
                } else {
                    type = InputType.TYPE_CLASS_TEXT;
                    // The email and web variations take precedence, so autoCorrect applies only to
                    // the other text formats. Multi-line is added to any text-class input when
                    // singleLine is false, and never to phone input.
                    if (this == FORMAT_EMAIL) {
                        type |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    } else if (this == FORMAT_WEB) {
                        type |= InputType.TYPE_TEXT_VARIATION_URI;
                    } else if (autoCorrect) {
                        type |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                    }
                    if (!singleLine) {
                        type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                    }
                }
                break;
        }
        editor.setInputType(type);
        editor.setSingleLine(singleLine);
    }

    public void configureEditor(EditText editor, boolean singleLine, boolean autoCorrect) {
        setupInput(editor, singleLine, autoCorrect);
    }

    /** The pattern a date of this format is shown with, for android.text.format.DateFormat. */
    public String getDatePattern() {
        // The format's display text serves as both its editor label and its date pattern;
        // getDateFormat, getDateSource and getDisplayFormat return this same string.
        return format.getDisplayText();
    }

    public String getDateFormat() {
        return getDatePattern();
    }

    /** The pattern the date fields of a filter show dates with. */
    public String getDateSource() {
        return getDatePattern();
    }

    /** The pattern the time fields of a filter show times with. */
    public String getDisplayFormat() {
        return getDatePattern();
    }

    /** Reads dates as this format shows them. */
    public java.text.DateFormat getParser() {
        SimpleDateFormat parser = new SimpleDateFormat(getDatePattern(), Locale.getDefault());
        // Strict parsing rejects out-of-range parts, such as month 13, instead of rolling them
        // into the next year.
        parser.setLenient(false);
        return parser;
    }

    /** A time as this format shows it. */
    public String formatTime(Time time) {
        // A null time gives an empty string; toMillis(false) takes the Time's own daylight-saving
        // flag into account.
        return time == null ? "" : DateFormat.format(format.getDisplayText(), time.toMillis(false)).toString();
    }

    /** A timestamp (seconds since the epoch) as this format shows it. */
    public String format(Long seconds) {
        // Seconds are scaled to milliseconds, so 90 becomes 90000 ms; a null value gives an empty
        // string.
        return seconds == null ? "" : new SimpleDateFormat(format.getDisplayText(), Locale.getDefault())
                .format(new Date(seconds * 1000));
    }

    /** A date in the first date format. */
    public static String formatDate(GregorianCalendar calendar) {
        // Always uses FORMAT_DATE, the first DATE format, whatever the clock setting.
        return calendar == null ? "" : DateFormat.format(defaultFor(EntryTypeGroup.DATE).getDatePattern(), calendar).toString();
    }

    /** A time in the time format of the device's clock. */
    public static String formatClockTime(Time time) {
        return defaultFor(EntryTypeGroup.TIME).formatTime(time);
    }

    /** A moment (milliseconds since the epoch) in the timestamp format of the device's clock. */
    public static String formatMillis(long millis) {
        // Integer division drops the sub-second part, so 1999 ms is shown as second 1.
        return defaultFor(EntryTypeGroup.TIMESTAMP).format(millis / 1000L);
    }

    /** How a value of this format is stored. */
    public NativeData.DataType getNativeType() {
        // FORMAT_ constants use their own group and display categories fall back to displayGroup;
        // a category with no mapping there is stored as TEXT.
        EntryTypeGroup g = group != null ? group : displayGroup();
        if (g == null) {
            return NativeData.DataType.TEXT;
        }
        switch (g) {
            case INTEGER:
                return NativeData.DataType.INT;
            case NUMBER:
                return NativeData.DataType.REAL;
            case DATE:
                return NativeData.DataType.DATE;
            case TIME:
                return NativeData.DataType.TIME;
            case TIMESTAMP:
                return NativeData.DataType.TIMESTAMP;
            case CHECKBOX:
                return NativeData.DataType.BOOLEAN;
            case PICTURE:
            case SIGNATURE:
                return NativeData.DataType.BLOB;
            default:
                return NativeData.DataType.TEXT;
        }
    }

    private EntryTypeGroup displayGroup() {
        switch (this) {
            case NUMBER:
                return EntryTypeGroup.NUMBER;
            case DATETIME:
                // The DATETIME category is stored like a timestamp.
                return EntryTypeGroup.TIMESTAMP;
            case CHECKBOX:
                return EntryTypeGroup.CHECKBOX;
            case PICTURE:
                return EntryTypeGroup.PICTURE;
            case SIGNATURE:
                return EntryTypeGroup.SIGNATURE;
            default:
                return null;
        }
    }

    /** An empty value of this format, stored under the column. */
    public NativeData createNativeData(String column) {
        return new NativeData(this, column);
    }

    /** An empty value of this format, to read typed text with. */
    public NativeData createValue() {
        // Stores the value under the column name "value".
        return createNativeData("value");
    }

    public NativeData createParser() {
        return createValue();
    }

    /** Where a lookup reads the values of a field of this format. */
    public FieldSource createFieldSource(FormContext context, String formGuid, String fieldName,
                                                             String column, String where) {
        // Hands this format to the FieldSource together with the context, the form and field
        // names, the column and the where clause.
        return new FieldSource(this, context, formGuid, fieldName, column, where);
    }
}
