package com.garvalio.common;

import android.content.Context;

import com.garvalio.StringIds;
import com.garvalio.data.db.DbQuery;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.model.field.FieldFormat;
import com.garvalio.model.formula.ControlType;

import java.util.Comparator;

/**
 * Display category of a form entry, with its label string resource.
 */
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
    GLOBAL (StringIds.entry_type_global);

    /**
     * Sorts by declaration order of the constants, then by index, so reordering the constants
     * changes the field order.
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

    static public EntryType fromField(FormDefinition item, FieldFormat entryType) {
        return fromFieldType(entryType, item.getFieldTypeCode());
    }

    static public EntryType fromFormula(ControlType formula) {
        return formula.toEntryType();
    }

    static public EntryType fromFieldType(FieldFormat type, int fieldTypeId) {
       // These checks win over the format: global, system or linked codes and key formats are
       // always KEY.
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
            // Counter formats are also KEY.
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN:
                return EntryType.KEY;
            case FORMAT_INT:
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
            case FORMAT_TIME:
            case FORMAT_TIME24:
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                return EntryType.DATETIME;
            case FORMAT_PICTURE:
                return EntryType.PICTURE;
            case FORMAT_SIGNATURE:
                return EntryType.SIGNATURE;
            // Any format not listed throws, so a new FieldFormat constant needs a case here.
            default:
                throw new IllegalArgumentException("FormFieldType getEntryType not found");
        }
    }

    static public EntryType fromItem(FormDefinition item) {
        // Same kind codes as FormField: 0 is a field, 1 a label, 2 a formula.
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

    private final int labelRes;

    EntryType(int labelRes) {
        this.labelRes = labelRes;
    }

    /**
     * Resolved on every call against the given context, so it follows that context's locale.
     */
    public String getLabel(Context context) {
        return context.getString(labelRes);
    }
}
