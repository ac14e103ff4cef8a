package com.garvalio.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Formats numbers given as text. */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /** The number rounded half up to the given decimal places, e.g. "2.345", 2 gives "2.35". */
    public static String formatDecimals(String value, int decimalPlaces) {
        try {
            return new BigDecimal(value.trim())
                    .setScale(Math.max(0, decimalPlaces), RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            throw new ArithmeticException("Not a number: " + value);
        }
    }
}
