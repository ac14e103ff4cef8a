package com.garvalio.equation;

/** What may be inserted at a place of an equation, and the slots of its neighbour tokens. */
public final class InsertPolicy {
    /** Index of the token before the place in the array fillInsertContext fills. */
    public static final int BEFORE = 0;
    /** Index of the token after the place. */
    public static final int AFTER = 1;

    private InsertPolicy() {
    }

    public enum InsertAction {
        ADD_ANY_VALUE,
        ADD_NUM_VALUE,
        ADD_TEXT_VALUE,
        ADD_BOOL_VALUE,
        ADD_TEXT_FIELD,
        ADD_NUM_FIELD,
        ADD_PIC_FIELD,
        SKIP
    }
}
