package com.garvalio.common;

import com.garvalio.model.list.FormData;

/** A row of the equation editor's field list: the field, under its type's header when first. */
public class FieldItem extends FormData {
    private final FormField field;

    /**
     * header is the type label over the first field of a type, with its icon; else null and -1.
     * The row starts enabled or not; the list enables the fields the equation can take.
     */
    public FieldItem(FormField field, String header, int headerIcon, boolean enabled) {
        super(header, headerIcon, field.getText(), -1, -1, field);
        this.field = field;
        setEnabled(enabled);
    }

    public FormField getField() {
        return field;
    }
}
