package com.garvalio.common;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The filter of one list column: its conditions, kept as JSON in the column settings and turned
 * into an SQL selection when the records are read. No conditions is written as "" (no filter).
 */
public class WhereClauses {

    private final String formName;
    private final EntryType entryType;
    private final List<FilterCondition> conditions = new ArrayList<>();

    protected WhereClauses(String formName, EntryType entryType) {
        this.formName = formName;
        this.entryType = entryType;
    }

    public static WhereClauses parse(String json, String formName, EntryType entryType) {
        WhereClauses clauses = new WhereClauses(formName, entryType);
        clauses.read(json);
        return clauses;
    }

    protected void read(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONArray array = new JSONObject(json).getJSONArray("conditions");
            for (int i = 0; i < array.length(); i++) {
                conditions.add(FilterCondition.fromJson(array.getJSONObject(i), entryType));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("WhereClauses.parse " + e.getMessage(), e);
        }
    }

    public List<FilterCondition> getConditions() {
        return conditions;
    }

    public void clear() {
        conditions.clear();
    }

    public void add(FilterCondition condition) {
        conditions.add(condition);
    }

    public String serialize() {
        if (conditions.isEmpty()) {
            return "";
        }
        try {
            JSONObject json = new JSONObject();
            json.put("form", formName);
            json.put("entryType", entryType == null ? null : entryType.name());
            JSONArray array = new JSONArray();
            for (FilterCondition condition : conditions) {
                array.put(condition.toJson());
            }
            json.put("conditions", array);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSql() {
        return serialize();
    }

    public String toClause() {
        return serialize();
    }

    public String build() {
        return serialize();
    }

    public String toWhereClause() {
        return serialize();
    }

    /**
     * The selection for a record query, with "?" for every value, which are added to args in
     * order. Equality tests are joined with OR, all other tests with AND; null when there are no
     * conditions. column gives the SQL expression of a field's value by field name; the records
     * compared by MAX and MIN are "table WHERE scope" with scopeArgs. variables gives a group
     * variable's current value by name.
     */
    public String toSelection(Function<String, String> column, String table, String scope, String[] scopeArgs,
                              List<String> args, Function<String, String> variables) {
        StringBuilder equal = new StringBuilder();
        StringBuilder rest = new StringBuilder();
        List<String> equalArgs = new ArrayList<>();
        List<String> restArgs = new ArrayList<>();
        for (FilterCondition condition : conditions) {
            boolean isEqual = condition.getOperator() == FilterCondition.FilterOperator.EQUALS;
            StringBuilder sb = isEqual ? equal : rest;
            if (sb.length() > 0) {
                sb.append(isEqual ? " OR " : " AND ");
            }
            condition.appendSql(sb, column.apply(condition.getFieldName()), table, scope, scopeArgs,
                    isEqual ? equalArgs : restArgs, variables);
        }
        if (equal.length() == 0 && rest.length() == 0) {
            return null;
        }
        StringBuilder sql = new StringBuilder("(");
        if (equal.length() > 0) {
            sql.append('(').append(equal).append(')');
            args.addAll(equalArgs);
        }
        if (rest.length() > 0) {
            if (equal.length() > 0) {
                sql.append(" AND ");
            }
            sql.append(rest);
            args.addAll(restArgs);
        }
        return sql.append(')').toString();
    }
}
