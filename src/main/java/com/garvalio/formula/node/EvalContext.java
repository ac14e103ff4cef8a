package com.garvalio.formula.node;

/**
 * What an equation is evaluated for: the field it calculates, the values of the fields it reads
 * when it has no record of its own, and a flag a function may raise on it.
 */
public interface EvalContext {

    /** The field the equation calculates. */
    FieldNode currentField();

    /** The stored text of the named field; null when it holds no value. */
    String fieldValue(String fieldName);

    void setFlagged(boolean flagged);
}
