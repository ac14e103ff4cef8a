package com.garvalio.equation;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * What may be entered at a place of an equation. Names ending in _c are characters (keys), _v new
 * values or operators, _f actions on what stands there (OW_ overwrites it).
 */
public enum Suggestion {
    DIGIT_c,
    POINT_c,
    MINUS_c,
    PLUS_c,
    COMMA_c,
    MATH_SYM_c,
    BOOL_SYM_c,
    BOOL_SEP_c,
    EQUALS_c,
    START_PREN_c,
    END_PREN_c,
    ALL_TEXT_c,
    NEW_NUM_VALUE_v,
    NEW_TEXT_VALUE_v,
    NUM_OP_v,
    TEXT_OP_v,
    BOOL1_OP_v,
    BOOL2_OP_v,
    TEXT_FIELD_v,
    NUM_FIELD_v,
    PIC_FIELD_v,
    JUMP_IN_TEXT_f,
    OW_NUM_f,
    OW_TEXT_f,
    OW_NUM_OP_f,
    OW_TEXT_OP_f,
    OW_BOOL_OP1_f,
    OW_BOOL_SEP_f,
    OW_NUM_FUN_f,
    OW_TEXT_FUN_f,
    OW_NUM_FIELD_f,
    OW_TEXT_FIELD_f,
    OW_PIC_FIELD_f,
    OW_HINT_f;

    /** Makes the modifiable sets of suggestions the parser fills. */
    public static final Sets SETS = new Sets();

    public static final class Sets {
        private Sets() {
        }

        public Set<Suggestion> of(Suggestion... suggestions) {
            Set<Suggestion> set = EnumSet.noneOf(Suggestion.class);
            Collections.addAll(set, suggestions);
            return set;
        }

        public Set<Suggestion> none() {
            return EnumSet.noneOf(Suggestion.class);
        }
    }
}
