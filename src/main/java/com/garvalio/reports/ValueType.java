package com.garvalio.reports;

import java.util.List;

/**
 * A summary a list column can show below its values (and a report can print as a footer row).
 */
public enum ValueType {
    TOTAL("Total"),
    AVERAGE("Average"),
    MAX("Max"),
    MIN("Min"),
    VALUE_COUNT("Count"),
    CHECKED("Checked"),
    NOT_CHECKED("Not checked");

    public final String label;

    ValueType(String label) {
        this.label = label;
    }

    /** The summary of the column's values (empty ones left out), as text; "" when none applies. */
    public String compute(List<String> values) {
        int count = 0, checked = 0;
        double sum = 0, max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
        int numbers = 0;
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            count++;
            if (isChecked(value)) {
                checked++;
            }
            try {
                double d = Double.parseDouble(value.trim());
                numbers++;
                sum += d;
                max = Math.max(max, d);
                min = Math.min(min, d);
            } catch (NumberFormatException e) {
                // not a number: counted only
            }
        }
        switch (this) {
            case VALUE_COUNT:
                return Integer.toString(count);
            case CHECKED:
                return Integer.toString(checked);
            case NOT_CHECKED:
                return Integer.toString(values.size() - checked);
            default:
                if (numbers == 0) {
                    return "";
                }
                double result = this == TOTAL ? sum : this == AVERAGE ? sum / numbers : this == MAX ? max : min;
                return format(result);
        }
    }

    private static boolean isChecked(String value) {
        String v = value.trim();
        return v.equals("1") || v.equalsIgnoreCase("y") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    private static String format(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        String s = String.format(java.util.Locale.US, "%.4f", d);
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
