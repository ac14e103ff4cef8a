/*
 * Formats doubles in two stages: a NumberSeparator rounds the value in US form and rewrites the
 * grouping and decimal marks, then a CurrencyPosition places the symbol around the result. A
 * NumberFormat pairs one of each with a symbol. It also builds picker items that show a sample of
 * every choice, compares formats field by field, and goes through a Parcel as two enum names and
 * the symbol, written and read in the same order.
 */
package com.garvalio.entry;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How a number field shows its value: digit grouping and decimal marks, and where the currency
 * symbol goes.
 */
public class NumberFormat implements Parcelable {

    public enum CurrencyPosition {
        BEFORE, AFTER, NONE;

        /**
         * A null or empty symbol leaves the number unchanged. With "1.00" and "$", BEFORE gives
         * "$1.00" and AFTER gives "1.00 $", with a space.
         */
        String apply(String number, String symbol) {
            if (symbol == null || symbol.isEmpty()) {
                return number;
            }
            switch (this) {
                case BEFORE:
                    return symbol + number;
                case AFTER:
                    return number + " " + symbol;
                default:
                    return number;
            }
        }

        /** Samples of each position, with "$" as the symbol; NONE only when includeNone. */
        public static List<ListItem<CurrencyPosition>> listItems(Resources res, CurrencyPosition selected, boolean includeNone) {
            List<ListItem<CurrencyPosition>> items = new ArrayList<>();
            for (CurrencyPosition position : values()) {
                if (position != NONE || includeNone) {
                    items.add(new ListItem<>(position, position.apply("1.00", "$"), position == selected, -1, -1, -1));
                }
            }
            return items;
        }
    }

    public enum NumberSeparator {
        COMMA_DOT(',', '.', true),
        DOT_COMMA('.', ',', true),
        SPACE_COMMA(' ', ',', true),
        /**
         * A group mark of char 0 means no grouping; apply checks for it before inserting a mark.
         */
        NONE_DOT((char) 0, '.', true),
        NONE_COMMA((char) 0, ',', true),
        /**
         * Same marks as COMMA_DOT, but decimals is false, so values are rounded to whole numbers
         * and never show a decimal part.
         */
        COMMA_WHOLE(',', '.', false);

        private final char group;
        private final char decimal;
        private final boolean decimals;

        NumberSeparator(char group, char decimal, boolean decimals) {
            this.group = group;
            this.decimal = decimal;
            this.decimals = decimals;
        }

        /** False when values are shown as whole numbers, so the decimals setting is not used. */
        public boolean needsDecimals() {
            return decimals;
        }

        String apply(double value, int places) {
            // Locale.US makes '.' the decimal point whatever the device locale, so the split below
            // can search for it. Negative places count as 0, and whole-number separators use
            // "%.0f", which yields no dot.
            String plain = String.format(Locale.US, "%." + (decimals ? Math.max(places, 0) : 0) + "f", Math.abs(value));
            int dot = plain.indexOf('.');
            String whole = dot < 0 ? plain : plain.substring(0, dot);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < whole.length(); i++) {
                // A mark goes before each digit that has a multiple of three digits left after it.
                // For "1234567" (7 digits), i=1 leaves 6 and i=4 leaves 3, giving "1,234,567".
                if (group != 0 && i > 0 && (whole.length() - i) % 3 == 0) {
                    sb.append(group);
                }
                sb.append(whole.charAt(i));
            }
            if (dot >= 0) {
                // With DOT_COMMA, 1234567.89 at 2 places becomes "1.234.567,89"; with SPACE_COMMA
                // it becomes "1 234 567,89".
                sb.append(decimal).append(plain.substring(dot + 1));
            }
            // The sign is added only when the rounded digits are not zero. For example, -0.004 at
            // 2 places rounds to "0.00", not "-0.00".
            return (value < 0 && Double.parseDouble(plain) != 0 ? "-" : "") + sb;
        }
    }

    private final CurrencyPosition position;
    private final NumberSeparator separator;
    private final String currencySymbol;

    public NumberFormat() {
        this(CurrencyPosition.NONE, NumberSeparator.COMMA_DOT, "$");
    }

    public NumberFormat(CurrencyPosition position, NumberSeparator separator, String currencySymbol) {
        this.position = position;
        this.separator = separator;
        this.currencySymbol = currencySymbol;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /** value with the given number of decimals, grouped and with the currency symbol. */
    public String format(double value, int decimals) {
        // With BEFORE, COMMA_DOT and "$", the value 1234.5 at 2 decimals becomes "$1,234.50".
        return position.apply(separator.apply(value, decimals), currencySymbol);
    }

    public List<ListItem<CurrencyPosition>> getPositionItems(Resources res, int decimals) {
        List<ListItem<CurrencyPosition>> items = new ArrayList<>();
        for (CurrencyPosition p : CurrencyPosition.values()) {
            // Unlike listItems, this always includes NONE and uses the format's own separator and
            // symbol. Its sample is 1234.5 at the given decimals.
            String sample = p.apply(separator.apply(1234.5, decimals), currencySymbol);
            items.add(new ListItem<>(p, sample, p == position, -1, -1, -1));
        }
        return items;
    }

    public List<ListItem<NumberSeparator>> getSeparatorItems(Resources res) {
        List<ListItem<NumberSeparator>> items = new ArrayList<>();
        for (NumberSeparator s : NumberSeparator.values()) {
            // COMMA_WHOLE shows "1,234,568" here because its sample is rounded.
            items.add(new ListItem<>(s, s.apply(1234567.89, 2), s == separator, -1, -1, -1));
        }
        return items;
    }

    public static boolean same(NumberFormat a, NumberFormat b) {
        // Two nulls count as the same format; one null against a non-null does not.
        if (a == null || b == null) {
            return a == b;
        }
        return a.position == b.position && a.separator == b.separator
                && (a.currencySymbol == null ? b.currencySymbol == null : a.currencySymbol.equals(b.currencySymbol));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in CREATOR.
        dest.writeString(position.name());
        dest.writeString(separator.name());
        dest.writeString(currencySymbol);
    }

    public static final Parcelable.Creator<NumberFormat> CREATOR = new Parcelable.Creator<NumberFormat>() {
        public NumberFormat createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads match the write order.
            // valueOf throws IllegalArgumentException for a name that is not a constant.
            return new NumberFormat(CurrencyPosition.valueOf(in.readString()),
                    NumberSeparator.valueOf(in.readString()), in.readString());
        }

        public NumberFormat[] newArray(int size) {
            return new NumberFormat[size];
        }
    };
}
