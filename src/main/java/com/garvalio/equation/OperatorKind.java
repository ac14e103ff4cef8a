package com.garvalio.equation;

/**
 * The token each character of an equation gets. EquationParser switches on the ordinals of some
 * of these constants, so their order must not change.
 */
public enum OperatorKind {
    NUM_OP(Role.OPERATOR, EntryView.NUMBER),                  // 0
    TEXT_OP(Role.OPERATOR, EntryView.TEXT),                   // 1
    BOOL1_OP(Role.BOOL_OPERATOR, EntryView.BOOLEAN),          // 2
    START_NUM_PREN(Role.PREFIX, EntryView.NUMBER),            // 3
    START_TEXT_PREN(Role.PREFIX, EntryView.TEXT),             // 4
    NUM_COMMA(Role.ITEM_END, EntryView.NUMBER),               // 5
    NUM_VALUE(Role.NUMBER_PART, EntryView.NUMBER),            // 6
    BOOL_SEP_OP(Role.BOOL_OPERATOR, EntryView.BOOLEAN),       // 7
    NUM_SIGN(Role.NUMBER_PART, EntryView.NUMBER),             // 8
    TEXT_COMMA(Role.ITEM_END, EntryView.TEXT),                // 9
    NUM_POINT(Role.NUMBER_PART, EntryView.NUMBER),            // 10
    WHITE_SPACE(Role.SPACE, EntryView.NONE),                  // 11
    END(Role.OTHER, EntryView.NONE),                          // 12
    EMPTY(Role.OTHER, EntryView.NONE),                        // 13
    OUT_OF_BOUNDS(Role.OTHER, EntryView.NONE),                // 14
    TEXT(Role.OTHER, EntryView.TEXT),                         // 15
    QUOTE_END(Role.OTHER, EntryView.TEXT),                    // 16
    END_NUM_PREN(Role.POSTFIX, EntryView.NUMBER),             // 17
    END_TEXT_PREN(Role.POSTFIX, EntryView.TEXT),              // 18
    END_BOOL_PREN(Role.POSTFIX, EntryView.BOOLEAN),           // 19
    HINT_START(Role.ITEM_START, EntryView.NONE),              // 20
    HINT_NAME(Role.ITEM_NAME, EntryView.NONE),                // 21
    HINT_END(Role.OTHER, EntryView.NONE),                     // 22
    NUM_FIELD_START(Role.ITEM_START, EntryView.NUMBER),       // 23
    NUM_FIELD_NAME(Role.ITEM_NAME, EntryView.NUMBER),         // 24
    NUM_FIELD_END(Role.OTHER, EntryView.NUMBER),              // 25
    TEXT_FIELD_START(Role.ITEM_START, EntryView.TEXT),        // 26
    TEXT_FIELD_NAME(Role.ITEM_NAME, EntryView.TEXT),          // 27
    TEXT_FIELD_END(Role.OTHER, EntryView.TEXT),               // 28
    PIC_FIELD_START(Role.ITEM_START, EntryView.TEXT),         // 29
    PIC_FIELD_NAME(Role.ITEM_NAME, EntryView.TEXT),           // 30
    PIC_FIELD_END(Role.OTHER, EntryView.TEXT),                // 31
    NUM_FIELD_VAL_START(Role.ITEM_START, EntryView.NUMBER),   // 32
    NUM_FIELD_VAL_NAME(Role.ITEM_NAME, EntryView.NUMBER),     // 33
    NUM_FIELD_VAL_END(Role.OTHER, EntryView.NUMBER),          // 34
    TEXT_FIELD_VAL_START(Role.ITEM_START, EntryView.TEXT),    // 35
    TEXT_FIELD_VAL_NAME(Role.ITEM_NAME, EntryView.TEXT),      // 36
    TEXT_FIELD_VAL_END(Role.OTHER, EntryView.TEXT),           // 37
    NUM_VAR_START(Role.ITEM_START, EntryView.NUMBER),         // 38
    NUM_VAR_NAME(Role.ITEM_NAME, EntryView.NUMBER),           // 39
    NUM_VAR_END(Role.OTHER, EntryView.NUMBER),                // 40
    TEXT_VAR_START(Role.ITEM_START, EntryView.TEXT),          // 41
    START_PREN0(Role.PAREN_START, EntryView.PARENT),          // 42
    TEXT_FUNCTION_START(Role.FUNCTION_NAME, EntryView.TEXT),  // 43
    TEXT_FUNCTION_END(Role.PAREN_END, EntryView.TEXT),        // 44
    TEXT_ARG_PREN1(Role.PAREN_START, EntryView.TEXT),         // 45
    TEXT_ARG_PREN2(Role.PAREN_START, EntryView.TEXT),         // 46
    TEXT_ARG_PREN3(Role.PAREN_START, EntryView.TEXT),         // 47
    NUM_ARG_PREN1(Role.PAREN_START, EntryView.NUMBER),        // 48
    NUM_ARG_PREN2(Role.PAREN_START, EntryView.NUMBER),        // 49
    NUM_ARG_PREN3(Role.PAREN_START, EntryView.NUMBER),        // 50
    NUM_FUNCTION_START(Role.FUNCTION_NAME, EntryView.NUMBER), // 51
    NUM_FUNCTION_END(Role.PAREN_END, EntryView.NUMBER),       // 52
    BOOL_ARG_PREN3(Role.PAREN_START, EntryView.BOOLEAN),      // 53
    PARENT_START_PREN1(Role.PAREN_START, EntryView.PARENT),   // 54
    TEXT_FIELD_ARG_PREN1(Role.PAREN_START, EntryView.TEXT_FIELD), // 55
    NUM_FIELD_ARG_PREN1(Role.PAREN_START, EntryView.NUM_FIELD),   // 56
    PIC_FIELD_ARG_PREN1(Role.PAREN_START, EntryView.PIC_FIELD),   // 57
    PARENT_FUNCTION_END(Role.PAREN_END, EntryView.PARENT),    // 58
    LAYOUT_START_TEXT(Role.OTHER, EntryView.TEXT),            // 59
    TEXT_VAR_NAME(Role.ITEM_NAME, EntryView.TEXT),            // 60
    TEXT_VAR_END(Role.OTHER, EntryView.TEXT),                 // 61
    LAYOUT_START_NUM(Role.OTHER, EntryView.NUMBER),           // 62
    QUOTE_START(Role.OTHER, EntryView.TEXT),                  // 63
    BOOL1_ONLY_OP(Role.BOOL_OPERATOR, EntryView.BOOLEAN),     // 64
    BOOL2_OP(Role.BOOL_OPERATOR, EntryView.BOOLEAN),          // 65
    BOOL2X_OP(Role.BOOL_OPERATOR, EntryView.BOOLEAN),         // 66
    START_BOOL_PREN(Role.PREFIX, EntryView.BOOLEAN),          // 67
    LAYOUT_START_BOOLEAN(Role.OTHER, EntryView.BOOLEAN);      // 68

    private enum Role {
        OPERATOR, BOOL_OPERATOR, PREFIX, POSTFIX, PAREN_START, PAREN_END, ITEM_END, NUMBER_PART, SPACE,
        FUNCTION_NAME, ITEM_START, ITEM_NAME, OTHER
    }

    private final Role role;
    private final EntryView valueType;

    OperatorKind(Role role, EntryView valueType) {
        this.role = role;
        this.valueType = valueType;
    }

    /** The kind of value this token belongs to; NONE for tokens of no value. */
    public EntryView getValueType() {
        return valueType;
    }

    /** Blanks and the parts of a number: a run of them is one stretch the caret moves over. */
    public boolean isSpace() {
        return role == Role.SPACE || role == Role.NUMBER_PART;
    }

    /** The parts of a number run. */
    public boolean isTransparent() {
        return role == Role.NUMBER_PART;
    }

    public boolean isOperator() {
        return role == Role.OPERATOR || role == Role.BOOL_OPERATOR;
    }

    public boolean isBoolOperator() {
        return role == Role.BOOL_OPERATOR;
    }

    /** A plain opening bracket. */
    public boolean isPrefix() {
        return role == Role.PREFIX;
    }

    /** A plain closing bracket. */
    public boolean isPostfix() {
        return role == Role.POSTFIX;
    }

    /** The opening bracket of a function's arguments. */
    public boolean isParenStart() {
        return role == Role.PAREN_START;
    }

    /** The closing bracket of a function. */
    public boolean isParenEnd() {
        return role == Role.PAREN_END;
    }

    /** A comma between function arguments. */
    public boolean isItemEnd() {
        return role == Role.ITEM_END;
    }

    public boolean isOpen() {
        return isPrefix() || isParenStart();
    }

    public boolean isClose() {
        return isPostfix() || isParenEnd();
    }

    public boolean isFunctionName() {
        return role == Role.FUNCTION_NAME;
    }

    /** A token after which a function call may begin. */
    public boolean isStartOfCall() {
        return isOperator() || isOpen() || isItemEnd() || role == Role.SPACE
                || this == LAYOUT_START_NUM || this == LAYOUT_START_TEXT || this == LAYOUT_START_BOOLEAN;
    }

    /** The tokens that may stand before a function's opening bracket. */
    public boolean isLeading() {
        return isFunctionName() || this == WHITE_SPACE;
    }

    /** The first token of a value: a number, a field, a variable, a function or a bracket. */
    public boolean isValueStart() {
        return role == Role.NUMBER_PART || role == Role.FUNCTION_NAME || isPrefix()
                || (role == Role.ITEM_START && this != HINT_START);
    }

    /** Brackets and commas, which change the kind of value expected inside them. */
    public boolean isContainer() {
        return isPrefix() || isPostfix() || isItemEnd() || isParenEnd()
                || (isParenStart() && this != PARENT_START_PREN1);
    }

    public boolean isContainerEnd() {
        return isPostfix() || isItemEnd() || isParenEnd();
    }

    /** The kind of value expected after this container token; null after a closing one. */
    public EntryView getContainerType() {
        if (isPostfix() || isParenEnd()) {
            return null;
        }
        return valueType;
    }

    /** The number of arguments a function's opening bracket takes. */
    public int getArgCount() {
        switch (this) {
            case TEXT_ARG_PREN1:
            case NUM_ARG_PREN1:
            case PARENT_START_PREN1:
            case TEXT_FIELD_ARG_PREN1:
            case NUM_FIELD_ARG_PREN1:
            case PIC_FIELD_ARG_PREN1:
                return 1;
            case TEXT_ARG_PREN2:
            case NUM_ARG_PREN2:
                return 2;
            case TEXT_ARG_PREN3:
            case NUM_ARG_PREN3:
            case BOOL_ARG_PREN3:
                return 3;
            default:
                return 0;
        }
    }

    /** The token that an insertion next to this one is decided by. */
    public OperatorKind asInsertToken() {
        return this;
    }
}
