package com.garvalio.equation;

/**
 * The kind of value an equation, or a place in it, takes. PARENT takes the kind of the
 * surrounding place; FIELD a field of the kind the place reads. TEXT_FIELD, NUM_FIELD and
 * PIC_FIELD are the fields themselves, as a function argument names them.
 */
public enum EntryView {
    NUMBER,
    TEXT,
    BOOLEAN,
    PARENT,
    FIELD,
    TEXT_FIELD,
    NUM_FIELD,
    PIC_FIELD,
    NONE;

    /** The token that stands before the first character of an equation of this kind. */
    public OperatorKind getDefaultToken() {
        switch (this) {
            case NUMBER:
            case NUM_FIELD:
                return OperatorKind.LAYOUT_START_NUM;
            case TEXT:
            case TEXT_FIELD:
                return OperatorKind.LAYOUT_START_TEXT;
            case BOOLEAN:
            case PARENT:
                return OperatorKind.LAYOUT_START_BOOLEAN;
            default:
                return OperatorKind.EMPTY;
        }
    }

    /** True when a value or field of the given kind may stand where this kind is expected. */
    public boolean accepts(EntryView kind) {
        if (kind == null) {
            return false;
        }
        switch (this) {
            case NUMBER:
                return kind == NUMBER || kind == NUM_FIELD;
            case TEXT:
                return kind == TEXT || kind == NUMBER || kind == TEXT_FIELD || kind == NUM_FIELD;
            case BOOLEAN:
                return kind == NUMBER || kind == TEXT || kind == BOOLEAN || kind == NUM_FIELD || kind == TEXT_FIELD;
            case PARENT:
                return kind != NONE;
            case FIELD:
                return kind == TEXT_FIELD || kind == NUM_FIELD || kind == PIC_FIELD;
            case TEXT_FIELD:
            case NUM_FIELD:
            case PIC_FIELD:
                return kind == this;
            default:
                return false;
        }
    }

    /** The value kind a field of this kind gives in an equation. */
    public EntryView valueKind() {
        switch (this) {
            case TEXT_FIELD:
            case PIC_FIELD:
                return TEXT;
            case NUM_FIELD:
                return NUMBER;
            default:
                return this;
        }
    }
}
