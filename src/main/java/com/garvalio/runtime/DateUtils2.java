package com.garvalio.runtime;

import android.text.TextUtils;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates, times and timestamps as the forms store them and as equations count them.
 * <p>
 * Stored text: a date is "yyyy-MM-dd", a time "HH:mm", a timestamp the whole seconds since the
 * epoch. In equations a date is its serial, the days since 1970-01-01; a time is its minutes since
 * midnight; a timestamp is its seconds since the epoch.
 */
public final class DateUtils2 {
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String TIME_PATTERN = "HH:mm";
    private static final String[] TIME_INPUT_PATTERNS = {"HH:mm", "h:mm a", "HH:mm:ss"};
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;
    private static final int MINUTES_PER_DAY = 24 * 60;

    private DateUtils2() {
    }

    // ---- stored text

    /** The date of the calendar as stored: "yyyy-MM-dd". */
    public static String formatDate(GregorianCalendar calendar) {
        if (calendar == null) {
            return null;
        }
        return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** Reads a stored date into the calendar (a new one when null); null when it is no date. */
    public static GregorianCalendar parseDate(String text, GregorianCalendar calendar) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setLenient(false);
        Date date = parseWhole(format, text.trim());
        if (date == null) {
            return null;
        }
        GregorianCalendar result = calendar != null ? calendar : new GregorianCalendar();
        result.setTime(date);
        return result;
    }

    /**
     * Sets the calendar (a new one when null) to the date, month counted from 0 as in Calendar;
     * null when a part is missing (negative).
     */
    public static GregorianCalendar makeCalendar(GregorianCalendar calendar, int year, int month, int day) {
        if (year < 0 || month < 0 || day < 0) {
            return null;
        }
        GregorianCalendar result = calendar != null ? calendar : new GregorianCalendar();
        result.clear();
        result.set(year, month, day);
        return result;
    }

    /** The time as stored: "HH:mm". */
    public static String toStorageString(Time time) {
        if (time == null) {
            return null;
        }
        return String.format(Locale.US, "%02d:%02d", time.hour, time.minute);
    }

    /**
     * Reads a time, stored ("HH:mm") or as typed ("h:mm a"), into the time (a new one when null);
     * null when it is no time.
     */
    public static Time parseTime(String text, Time time) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        for (String pattern : TIME_INPUT_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            Date date = parseWhole(format, text.trim());
            if (date != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                return createTime(time, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            }
        }
        return null;
    }

    /** The date the whole text gives in the format; null when it gives none or leaves text over. */
    public static Date parseWhole(DateFormat format, String text) {
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date != null && position.getIndex() == text.length() ? date : null;
    }

    /** Today at the hour and minute, in the time (a new one when null); null when out of range. */
    public static Time createTime(Time time, int hour, int minute) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return null;
        }
        Time result = time != null ? time : new Time();
        result.setToNow();
        result.set(0, minute, hour, result.monthDay, result.month, result.year);
        return result;
    }

    /** The timestamp (seconds since the epoch) as stored. */
    public static String formatTimestamp(Long seconds) {
        return seconds == null ? null : String.valueOf(seconds.longValue());
    }

    /** Reads a stored timestamp; null when the text is no whole number. */
    public static Long parseTimestamp(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- equation numbers

    /** The serial of the calendar's date: days since 1970-01-01. */
    public static double toSerial(Calendar calendar) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        return Math.floorDiv(utc.getTimeInMillis(), MILLIS_PER_DAY);
    }

    /** Sets the calendar (a new one when null) to midnight of the serial's date. */
    public static GregorianCalendar toCalendar(GregorianCalendar calendar, double serial) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis((long) Math.floor(serial) * MILLIS_PER_DAY);
        GregorianCalendar result = calendar != null ? calendar : new GregorianCalendar();
        result.clear();
        result.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return result;
    }

    public static Date toDate(double serial) {
        return toCalendar(null, serial).getTime();
    }

    /** Sets the calendar (a new one when null) to today at the time (minutes since midnight). */
    public static GregorianCalendar timeToCalendar(GregorianCalendar calendar, double minutes) {
        GregorianCalendar result = calendar != null ? calendar : new GregorianCalendar();
        int m = (int) dayPart(minutes);
        result.setTimeInMillis(System.currentTimeMillis());
        result.set(Calendar.HOUR_OF_DAY, m / 60);
        result.set(Calendar.MINUTE, m % 60);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /** Sets the calendar (a new one when null) to the timestamp (seconds since the epoch). */
    public static GregorianCalendar timestampToCalendar(GregorianCalendar calendar, double seconds) {
        GregorianCalendar result = calendar != null ? calendar : new GregorianCalendar();
        result.setTimeInMillis((long) seconds * 1000L);
        return result;
    }

    /** The timestamp (seconds since the epoch) of local midnight of the serial's date. */
    public static double dateToTimestamp(double serial) {
        return toCalendar(null, serial).getTimeInMillis() / 1000L;
    }

    /** The serial of the local date of the timestamp (seconds since the epoch). */
    public static double timestampToDate(double seconds) {
        return toSerial(timestampToCalendar(null, seconds));
    }

    /** The minutes since midnight of the time. */
    public static double timeToSerial(Time time) {
        return time.hour * 60 + time.minute;
    }

    /** The time of day that minutes since midnight (any whole number of days dropped) give. */
    public static Time timeOfDay(double minutes) {
        int m = (int) dayPart(minutes);
        return createTime(null, m / 60, m % 60);
    }

    /** The minutes within one day: the number less whole days, 0 to 1439. */
    public static double dayPart(double minutes) {
        return ((Math.floor(minutes) % MINUTES_PER_DAY) + MINUTES_PER_DAY) % MINUTES_PER_DAY;
    }

    /** The local date and time of a timestamp (seconds since the epoch). */
    public static Time dateTimeFromSerial(double seconds) {
        Time time = new Time();
        time.set((long) seconds * 1000L);
        return time;
    }
}
