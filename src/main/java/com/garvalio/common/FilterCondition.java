package com.garvalio.common;

import android.text.format.Time;

import com.garvalio.DrawableIds;
import com.garvalio.runtime.DateUtils2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Function;

/**
 * One test of a field filter: operator, field, and a value that is either fixed text, a group
 * variable name or a substitute code such as "%D-1" (yesterday) resolved when the filter runs.
 */
public class FilterCondition {

    public enum FilterOperator {
        EQUALS("=", DrawableIds.filter_equals),
        NOT_EQUAL("<>", DrawableIds.filter_not_equal),
        GREATER(">", DrawableIds.filter_greater),
        LESS("<", DrawableIds.filter_less),
        GREATER_EQUAL(">=", DrawableIds.filter_greater_equal),
        LESS_EQUAL("<=", DrawableIds.filter_less_equal),
        ISNULL("IS NULL", DrawableIds.filter_null),
        ISNOTNULL("IS NOT NULL", DrawableIds.filter_not_null),
        MAX("MAX", DrawableIds.filter_max),
        MIN("MIN", DrawableIds.filter_min),
        DATE_EQUAL("=", DrawableIds.filter_equals),
        DATE_MIN(">=", DrawableIds.filter_greater_equal),
        DATE_MAX("<=", DrawableIds.filter_less_equal),
        TIME_EQUAL("=", DrawableIds.filter_equals),
        TIME_MIN(">=", DrawableIds.filter_greater_equal),
        TIME_MAX("<=", DrawableIds.filter_less_equal),
        TIMESTAMP_EQUAL("=", DrawableIds.filter_equals),
        TIMESTAMP_MIN(">=", DrawableIds.filter_greater_equal),
        TIMESTAMP_MAX("<=", DrawableIds.filter_less_equal);

        private final String sql;
        private final int iconRes;

        FilterOperator(String sql, int iconRes) {
            this.sql = sql;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }
    }

    public enum ValueType {
        VALUE, GROUP_VAR, SUBSTITUTE, FIXED_VALUE, IS_NULL, IS_NOT_NULL
    }

    public static class FilterValue {
        private final ValueType type;
        private final String text;

        public FilterValue(ValueType type, String text) {
            this.type = type;
            this.text = text;
        }

        public ValueType getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        public String getValue() {
            return text;
        }

        public boolean isText() {
            return text != null;
        }

        public boolean isSubstitute() {
            return type == ValueType.SUBSTITUTE && text != null;
        }

        public boolean isFixedValue() {
            return type == ValueType.FIXED_VALUE && text != null;
        }
    }

    private final FilterOperator operator;
    private final String fieldName;
    private final String fullName;
    private final FilterValue value;
    private final EntryType entryType;

    public FilterCondition(FilterOperator operator, String fieldName, String fullName, String value,
                           ValueType valueType, EntryType entryType) {
        this.operator = operator;
        this.fieldName = fieldName;
        this.fullName = fullName;
        this.value = new FilterValue(valueType, value);
        this.entryType = entryType;
    }

    public FilterOperator getOperator() {
        return operator;
    }

    public FilterValue getValue() {
        return value;
    }

    public FilterValue getFilterValue() {
        return value;
    }

    public String getFieldName() {
        return fieldName;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("operator", operator.name());
        json.put("field", fieldName);
        json.put("fullName", fullName);
        json.put("type", value.type.name());
        if (value.text != null) {
            json.put("value", value.text);
        }
        return json;
    }

    static FilterCondition fromJson(JSONObject json, EntryType entryType) throws JSONException {
        return new FilterCondition(FilterOperator.valueOf(json.getString("operator")),
                json.optString("field", null), json.optString("fullName", null),
                json.optString("value", null), ValueType.valueOf(json.getString("type")), entryType);
    }

    /**
     * Appends this test to sql, with its operands as "?" in args. column is the SQL expression of
     * the field's value; MAX and MIN compare with the largest or smallest value in
     * "table WHERE scope". variables gives the current value of a group variable by name.
     */
    void appendSql(StringBuilder sql, String column, String table, String scope, String[] scopeArgs,
                   List<String> args, Function<String, String> variables) {
        if (operator == FilterOperator.ISNULL || value.type == ValueType.IS_NULL) {
            sql.append("(").append(column).append(" IS NULL OR ").append(column).append(" = '')");
            return;
        }
        if (operator == FilterOperator.ISNOTNULL || value.type == ValueType.IS_NOT_NULL) {
            sql.append("(").append(column).append(" IS NOT NULL AND ").append(column).append(" <> '')");
            return;
        }
        if (operator == FilterOperator.MAX || operator == FilterOperator.MIN) {
            sql.append(column).append(" = (SELECT ").append(operator.sql).append("(").append(column)
                    .append(") FROM ").append(table);
            if (scope != null) {
                sql.append(" WHERE ").append(scope);
                if (scopeArgs != null) {
                    args.addAll(java.util.Arrays.asList(scopeArgs));
                }
            }
            sql.append(")");
            return;
        }
        String operand = operandText(variables);
        if (entryType != null && entryType.isCheckbox() && operator == FilterOperator.EQUALS) {
            // A ticked box is kept as "Y", "1" or 1; an unticked one as anything else or nothing.
            String checked = "(" + column + " IN ('Y', 'y', '1', 'true') OR " + column + " = 1)";
            if (operand != null && (operand.equalsIgnoreCase("Y") || operand.equals("1") || operand.equalsIgnoreCase("true"))) {
                sql.append(checked);
            } else {
                sql.append("(").append(column).append(" IS NULL OR NOT ").append(checked).append(")");
            }
            return;
        }
        if (operand == null) {
            sql.append(column).append(" IS NULL");
            return;
        }
        if (operator == FilterOperator.EQUALS && operand.indexOf('*') >= 0) {
            // "*" stands for any text, so "*abc*" finds the values that contain abc.
            sql.append(column).append(" LIKE ? ESCAPE '\\'");
            args.add(operand.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%'));
            return;
        }
        if (isNumeric()) {
            // Numbers and timestamps compare by value, however the record keeps them.
            sql.append("CAST(").append(column).append(" AS REAL) ").append(operator.sql).append(" CAST(? AS REAL)");
        } else {
            sql.append(column).append(' ').append(operator.sql).append(" ?");
        }
        args.add(operand);
    }

    private boolean isNumeric() {
        switch (operator) {
            case TIMESTAMP_EQUAL:
            case TIMESTAMP_MIN:
            case TIMESTAMP_MAX:
                return true;
            case DATE_EQUAL:
            case DATE_MIN:
            case DATE_MAX:
            case TIME_EQUAL:
            case TIME_MIN:
            case TIME_MAX:
                return false;
            default:
                return entryType != null && entryType.isNumeric();
        }
    }

    private String operandText(Function<String, String> variables) {
        switch (value.type) {
            case GROUP_VAR:
                return variables != null && value.text != null ? variables.apply(value.text) : null;
            case SUBSTITUTE:
                if (value.text == null) {
                    return null;
                }
                switch (operator) {
                    case TIME_EQUAL:
                    case TIME_MIN:
                    case TIME_MAX:
                        return DateUtils2.toStorageString(parseSubstitute(value.text));
                    case TIMESTAMP_EQUAL:
                    case TIMESTAMP_MIN:
                    case TIMESTAMP_MAX:
                        return DateUtils2.formatTimestamp(resolveSubstitute(value.text));
                    default:
                        return DateUtils2.formatDate(resolveDate(value.text));
                }
            case FIXED_VALUE:
                return value.text == null ? null : DateUtils2.toStorageString(DateUtils2.parseTime(value.text, null));
            default:
                return value.text;
        }
    }

    /**
     * A substitute code is "%" + unit letter + signed offset. Upper case letters give the start of
     * the unit, lower case its end: D day, H hour, T minute, W week from Sunday, X week from
     * Monday, Z Monday to Friday, M month, Y year. The end codes of D and Y name the unit itself,
     * those of the others the unit before the offset, so "%H+0".."%h+1" is this hour.
     */
    private static Calendar resolve(String code, Calendar now) {
        char unit = code.charAt(1);
        int offset = Integer.parseInt(code.substring(code.charAt(2) == '+' ? 3 : 2));
        boolean end = Character.isLowerCase(unit);
        char u = Character.toUpperCase(unit);
        Calendar cal = (Calendar) now.clone();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int field;
        switch (u) {
            case 'T':
                field = Calendar.MINUTE;
                break;
            case 'H':
                cal.set(Calendar.MINUTE, 0);
                field = Calendar.HOUR_OF_DAY;
                break;
            case 'D':
                startOfDay(cal);
                field = Calendar.DAY_OF_MONTH;
                break;
            case 'W':
            case 'X':
            case 'Z':
                startOfDay(cal);
                int first = u == 'W' ? Calendar.SUNDAY : Calendar.MONDAY;
                while (cal.get(Calendar.DAY_OF_WEEK) != first) {
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                }
                field = Calendar.WEEK_OF_YEAR;
                break;
            case 'M':
                startOfDay(cal);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                field = Calendar.MONTH;
                break;
            case 'Y':
                startOfDay(cal);
                cal.set(Calendar.DAY_OF_YEAR, 1);
                field = Calendar.YEAR;
                break;
            default:
                throw new IllegalArgumentException("FilterCondition substitute " + code);
        }
        if (end && u != 'T') {
            cal.add(field, (u == 'D' || u == 'Y') ? offset + 1 : offset);
            if (u == 'Z') {
                // The working week ends with Friday, two days before the next Monday.
                cal.add(Calendar.DAY_OF_MONTH, -2);
            }
            cal.add(Calendar.MILLISECOND, -1);
        } else {
            cal.add(field, offset);
        }
        return cal;
    }

    private static void startOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
    }

    private static GregorianCalendar resolveDate(String code) {
        Calendar cal = resolve(code, new GregorianCalendar());
        return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /** The moment, in seconds since the epoch, a substitute code stands for now. */
    public static Long resolveSubstitute(String code) {
        return code == null ? null : resolve(code, new GregorianCalendar()).getTimeInMillis() / 1000;
    }

    /** A time of the presets, written "HHmm". */
    private static Time parseFixedTime(String text) {
        return DateUtils2.createTime(null, Integer.parseInt(text.substring(0, 2)), Integer.parseInt(text.substring(2, 4)));
    }

    /** The time of day a substitute code stands for now. */
    public static Time parseSubstitute(String code) {
        if (code == null) {
            return null;
        }
        Calendar cal = resolve(code, new GregorianCalendar());
        Time time = new Time();
        time.set(0, cal.get(Calendar.MINUTE), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        return time;
    }

    /** The day a substitute pattern stands for today; parser reads any other stored date. */
    public static GregorianCalendar decodeValue(String pattern, java.text.DateFormat parser) {
        if (pattern == null) {
            return null;
        }
        if (pattern.startsWith("%")) {
            return resolveDate(pattern);
        }
        try {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(parser.parse(pattern));
            return cal;
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
