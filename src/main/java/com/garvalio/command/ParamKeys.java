package com.garvalio.command;

/**
 * Keys of the values a default command parameter is built from.
 */
public final class ParamKeys {
    public static final String FORM_DB_NAME = "formDbName";
    public static final String FIELD_NAME = "fieldName";
    public static final String CHILD_FORM_DB_NAME = "childFormDbName";
    public static final String CHILD_FIELD_NAME = "childFieldName";
    public static final String REPORT_NAME = "reportName";
    public static final String TABLE_NAME = "tableName";

    private ParamKeys() {
    }
}
