package com.garvalio.views;

/**
 * One cell of a list of records: the column, the row's position in the list and the stored value.
 */
public class ColumnCursor {

    private final ColumnField field;
    private final int row;
    private final String value;

    public ColumnCursor(ColumnField field, int row, String value) {
        this.field = field;
        this.row = row;
        this.value = value;
    }

    public ColumnField getField() {
        return field;
    }

    public int getRow() {
        return row;
    }

    /** The value as stored in the record, null when empty. */
    public String getValue() {
        return value;
    }
}
