package com.garvalio.common;

/**
 * The where-clause of the checkbox filter: the same conditions and JSON as WhereClauses.
 */
public class WhereClause extends WhereClauses {

    private WhereClause(String formName, EntryType entryType) {
        super(formName, entryType);
    }

    public static WhereClause makeWhereClause(String json, String formName, EntryType entryType) {
        WhereClause clause = new WhereClause(formName, entryType);
        clause.read(json);
        return clause;
    }

    public String getJsonString() {
        return serialize();
    }
}
