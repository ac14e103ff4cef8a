package com.garvalio.runtime;

import com.garvalio.common.EntryType;
import com.garvalio.data.FormContext;

/**
 * Where a lookup reads the values of one field: the field's column in a form, under the field's
 * format, optionally narrowed by a where clause.
 */
public class FieldSource {
    private final EntryType entryType;
    private final FormContext context;
    private final String formGuid;
    private final String fieldName;
    private final String column;
    private final String where;

    public FieldSource(EntryType entryType, FormContext context, String formGuid, String fieldName, String column,
                       String where) {
        this.entryType = entryType;
        this.context = context;
        this.formGuid = formGuid;
        this.fieldName = fieldName;
        this.column = column;
        this.where = where;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public FormContext getContext() {
        return context;
    }

    public String getFormGuid() {
        return formGuid;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getColumn() {
        return column;
    }

    public String getWhere() {
        return where;
    }

    /** A value of the field's format, to read typed text with. */
    public NativeData createValue() {
        return entryType.createValue();
    }
}
