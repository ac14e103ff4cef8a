/*
 * Defines the built-in functions an equation entry can call, one enum constant per function. Each
 * constant holds its keyword, declared result type, a result kind number, its argument specs, a
 * CommandGroup, and string resource ids for its label, help and detail text. Argument and result
 * types may be the placeholders PARENT or FIELD, which the methods resolve against the parent
 * value type the caller passes in. parenToken picks the OperatorKind that opens the call from the
 * argument count and the resolved first argument type, and functionEnd picks the closing
 * OperatorKind from the resolved result type. All fields are final and set in the constructor, and
 * labels are read through an Android Context.
 */
package com.garvalio.common;

import android.content.Context;
import com.garvalio.StringIds;
import com.garvalio.equation.EntryView;
import com.garvalio.equation.OperatorKind;

/**
 * Constants sit in contiguous runs by CommandGroup: NUMBER, STRING, DB_AND_LOGIC, DATE, TIME,
 * SPECIAL, TIMESTAMP, then TRIGONOMETRY. Across all of them resultKind is 2 exactly where
 * resultType is TEXT, and 1 otherwise.
 */
public enum MathCommand {

    /**
     * A single NUMBER argument, so parenToken returns NUM_ARG_PREN1 and functionEnd returns
     * NUM_FUNCTION_END under any parent type.
     */
    ABS("abs", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.NUMBER, StringIds.abs, StringIds.abs_help, StringIds.abs_detail),

    /**
     * Two NUMBER arguments give NUM_ARG_PREN2 as the opening token; MIN below has the same shape.
     */
    MAX("max", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.NUMBER, StringIds.max, StringIds.max_help, StringIds.max_detail),

    MIN("min", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.NUMBER, StringIds.min, StringIds.min_help, StringIds.min_detail),

    /**
     * Same two-NUMBER shape as MAX, but the second argument uses the exponent label, so
     * getArgLabel returns different text for index 0 and index 1.
     */
    POWER("pow", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
                    new Arg(StringIds.exponent_arg, EntryView.NUMBER),
            }, CommandGroup.NUMBER, StringIds.power, StringIds.power_help, StringIds.power_detail),

    ROUND("round", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.NUMBER, StringIds.round, StringIds.round_help, StringIds.round_detail),

    SQRT("sqrt", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.NUMBER, StringIds.sqrt, StringIds.sqrt_help, StringIds.sqrt_detail),

    /**
     * The result type is NUMBER, not BOOLEAN, so functionEnd closes the call with
     * NUM_FUNCTION_END.
     */
    ZERO("zero?", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.tested_number_arg, EntryView.NUMBER),
            }, CommandGroup.NUMBER, StringIds.is_zero, StringIds.is_zero_help, StringIds.is_zero_detail),

    /**
     * Two arguments with a NUMBER first one open with NUM_ARG_PREN2, while the TEXT result closes
     * with TEXT_FUNCTION_END. The opening and closing token families therefore need not match.
     */
    FORMAT("format", EntryView.TEXT, 2,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
                    new Arg(StringIds.decimals_arg, EntryView.NUMBER),
            }, CommandGroup.NUMBER, StringIds.format_number, StringIds.format_number_help, StringIds.format_number_detail),

    /**
     * Takes TEXT and returns NUMBER: TEXT_ARG_PREN1 opens the call and NUM_FUNCTION_END closes it.
     */
    LENGTH("Length", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.text_arg, EntryView.TEXT),
            }, CommandGroup.STRING, StringIds.length, StringIds.length_help, StringIds.length_detail),

    SETLEN("setLength", EntryView.TEXT, 2,
            new Arg[]{
                    new Arg(StringIds.text_arg, EntryView.TEXT),
                    new Arg(StringIds.length_arg, EntryView.NUMBER),
            }, CommandGroup.STRING, StringIds.set_length, StringIds.set_length_help, StringIds.set_length_detail),

    /**
     * Three arguments with a TEXT first one open with TEXT_ARG_PREN3. Only the first argument's
     * type affects the opening token.
     */
    SUBSTR("subString", EntryView.TEXT, 2,
            new Arg[]{
                    new Arg(StringIds.text_arg, EntryView.TEXT),
                    new Arg(StringIds.start_arg, EntryView.NUMBER),
                    new Arg(StringIds.end_arg, EntryView.NUMBER),
            }, CommandGroup.STRING, StringIds.sub_string, StringIds.sub_string_help, StringIds.sub_string_detail),

    REPLACE("replace", EntryView.TEXT, 2,
            new Arg[]{
                    new Arg(StringIds.text_arg, EntryView.TEXT),
                    new Arg(StringIds.search_arg, EntryView.TEXT),
                    new Arg(StringIds.replacement_arg, EntryView.TEXT),
            }, CommandGroup.STRING, StringIds.replace, StringIds.replace_help, StringIds.replace_detail),

    INDEXOF("indexOf", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.text_arg, EntryView.TEXT),
                    new Arg(StringIds.search_arg, EntryView.TEXT),
            }, CommandGroup.STRING, StringIds.index_of, StringIds.index_of_help, StringIds.index_of_detail),

    TOUPPER("toUpper", EntryView.TEXT, 2,
            new Arg[]{
                    new Arg(StringIds.text_arg, EntryView.TEXT),
            }, CommandGroup.STRING, StringIds.to_upper, StringIds.to_upper_help, StringIds.to_upper_detail),

    TOLOWER("toLower", EntryView.TEXT, 2,
            new Arg[]{
                    new Arg(StringIds.text_arg, EntryView.TEXT),
            }, CommandGroup.STRING, StringIds.to_lower, StringIds.to_lower_help, StringIds.to_lower_detail),

    ENCODE("encode", EntryView.TEXT, 2,
            new Arg[]{
                    new Arg(StringIds.encode_text_arg, EntryView.TEXT),
            }, CommandGroup.STRING, StringIds.encode, StringIds.encode_help, StringIds.encode_detail),

    /**
     * Three arguments with a BOOLEAN first one make parenToken return BOOL_ARG_PREN3. The then and
     * else arguments and the result follow the parent type: under a TEXT parent, argTypeAt(1,
     * TEXT) is TEXT and functionEnd gives TEXT_FUNCTION_END.
     */
    IF("if", EntryView.PARENT, 1,
            new Arg[]{
                    new Arg(StringIds.condition_arg,
                            EntryView.BOOLEAN),
                    new Arg(StringIds.then_arg, EntryView.PARENT),
                    new Arg(StringIds.else_arg, EntryView.PARENT),
            }, CommandGroup.DB_AND_LOGIC, StringIds.if_function, StringIds.if_function_help, StringIds.if_function_detail),

    /**
     * Null args mean display is "last()", takesArgs and hasArguments are false, argCount is 0, and
     * parenToken returns START_PREN0.
     */
    LOADLAST("last", EntryView.PARENT, 1,
            null, CommandGroup.DB_AND_LOGIC, StringIds.last, StringIds.last_help, StringIds.last_detail),

    NOVALUE("novalue", EntryView.PARENT, 1,
            null, CommandGroup.DB_AND_LOGIC, StringIds.no_value, StringIds.no_value_help, StringIds.no_value_detail),

    /**
     * The one PARENT argument resolves to the parent type, so a NUMBER parent gives NUM_ARG_PREN1.
     * A BOOLEAN parent makes parenToken throw IllegalStateException.
     */
    INIT("init", EntryView.PARENT, 1,
            new Arg[]{
                    new Arg(StringIds.init_value_arg,
                            EntryView.PARENT),
            }, CommandGroup.DB_AND_LOGIC, StringIds.init, StringIds.init_help, StringIds.init_detail),

    /**
     * resolveArg0Type turns the FIELD argument into a field type. A NUMBER parent gives NUM_FIELD
     * and hence NUM_FIELD_ARG_PREN1, and a TEXT or BOOLEAN parent gives TEXT_FIELD. argTypeAt
     * still reports FIELD unchanged.
     */
    LASTVALUE("lastF", EntryView.PARENT, 1,
            new Arg[]{
                    new Arg(StringIds.field_arg,
                            EntryView.FIELD),
            }, CommandGroup.DB_AND_LOGIC, StringIds.last_field, StringIds.last_field_help, StringIds.last_field_detail),

    /**
     * Same argument shape and label as INIT, so for a given parent type both produce identical
     * opening and closing tokens.
     */
    OK("ok", EntryView.PARENT, 1,
            new Arg[]{
                    new Arg(StringIds.init_value_arg,
                            EntryView.PARENT),
            }, CommandGroup.DB_AND_LOGIC, StringIds.ok_function, StringIds.ok_function_help, StringIds.ok_function_detail),

    /**
     * No arguments, so parenToken returns START_PREN0 and functionEnd returns NUM_FUNCTION_END.
     */
    DATENOW("date", EntryView.NUMBER, 1,
            null, CommandGroup.DATE, StringIds.date, StringIds.date_help, StringIds.date_detail),

    /**
     * The TEXT first argument makes the opening token TEXT_ARG_PREN2, while the NUMBER result
     * closes with NUM_FUNCTION_END. Its detail id format_detail is shared with TFORMAT and
     * TSFORMAT.
     */
    DFORMAT("dateFormat", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.format_arg,
                            EntryView.TEXT),
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
            }, CommandGroup.DATE, StringIds.date_format, StringIds.date_format_help, StringIds.format_detail),

    YEAR("year", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
            }, CommandGroup.DATE, StringIds.year, StringIds.year_help, StringIds.year_detail),

    MONTH("month", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
            }, CommandGroup.DATE, StringIds.month, StringIds.month_help, StringIds.month_detail),

    WEEK("week", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
            }, CommandGroup.DATE, StringIds.week, StringIds.week_help, StringIds.week_detail),

    DAY("day", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
            }, CommandGroup.DATE, StringIds.day, StringIds.day_help, StringIds.day_detail),

    /**
     * A NUMBER argument opens with NUM_ARG_PREN1 and the TEXT result closes with
     * TEXT_FUNCTION_END. Like every TEXT-result entry, it has resultKind 2.
     */
    DAYOFWEEK("weekDay", EntryView.TEXT, 2,
            new Arg[]{
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
            }, CommandGroup.DATE, StringIds.week_day, StringIds.week_day_help, StringIds.week_day_detail),

    /**
     * Three NUMBER arguments, so parenToken returns NUM_ARG_PREN3.
     */
    TODATE("toDate", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.year_arg,
                            EntryView.NUMBER),
                    new Arg(StringIds.month_arg,
                            EntryView.NUMBER),
                    new Arg(StringIds.day_arg,
                            EntryView.NUMBER),
            }, CommandGroup.DATE, StringIds.to_date, StringIds.to_date_help, StringIds.to_date_detail),

    TIMESTAMPToDATE("TStoDate", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.timestamp_arg,
                            EntryView.NUMBER),
            },
            CommandGroup.DATE, StringIds.timestamp_to_date, StringIds.timestamp_to_date_help, StringIds.timestamp_to_date_detail),

    AGE("age", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
            }, CommandGroup.DATE, StringIds.age, StringIds.age_help, StringIds.age_detail),


    //******************** Time *****************************************

    TIMENOW("time", EntryView.NUMBER, 1,
            null, CommandGroup.TIME, StringIds.time, StringIds.time_help, StringIds.time_detail),

    /**
     * Same argument and result layout as DFORMAT, so it yields the same opening and closing
     * tokens.
     */
    TFORMAT("timeFormat", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.format_arg,
                            EntryView.TEXT),
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
            }, CommandGroup.TIME, StringIds.time_format, StringIds.time_format_help, StringIds.format_detail),

    HOUR("hour", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.time_arg,
                            EntryView.NUMBER),
            }, CommandGroup.TIME, StringIds.hour, StringIds.hour_help, StringIds.hour_detail),

    MINUTE("minute", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.time_arg,
                            EntryView.NUMBER),
            }, CommandGroup.TIME, StringIds.minute, StringIds.minute_help, StringIds.minute_detail),

    /**
     * Two NUMBER arguments, so the call opens with NUM_ARG_PREN2.
     */
    TOTIME("toTime", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.hour_arg,
                            EntryView.NUMBER),
                    new Arg(StringIds.minute_arg,
                            EntryView.NUMBER),
            }, CommandGroup.TIME, StringIds.to_time, StringIds.to_time_help, StringIds.to_time_detail),

    TIMESTAMPToTIME("TStoTime", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.timestamp_arg,
                            EntryView.NUMBER),
            }, CommandGroup.TIME, StringIds.timestamp_to_time, StringIds.timestamp_to_time_help, StringIds.timestamp_to_time_detail),

    //******************** Special *****************************************

    // Lat Lon

    LAT("lat", EntryView.NUMBER, 1,
            null, CommandGroup.SPECIAL, StringIds.lat, StringIds.lat_help, StringIds.lat_detail),

    LON("lon", EntryView.NUMBER, 1,
            null, CommandGroup.SPECIAL, StringIds.lon, StringIds.lon_help, StringIds.lon_detail),

    /**
     * No arguments but a TEXT result: the call opens with START_PREN0 and closes with
     * TEXT_FUNCTION_END, and is displayed as "latLon()".
     */
    LAT_LON("latLon", EntryView.TEXT, 2,
            null, CommandGroup.SPECIAL, StringIds.lat_lon, StringIds.lat_lon_help, StringIds.lat_lon_detail),

    /**
     * Two arguments with a TEXT first one give TEXT_ARG_PREN2. The second argument's type plays no
     * part in choosing the token.
     */
    GEOHASH("geoHash", EntryView.TEXT, 2,
            new Arg[]{
                    new Arg(StringIds.lat_lon_arg,
                            EntryView.TEXT),
                    new Arg(StringIds.precision_arg,
                            EntryView.NUMBER),
            }, CommandGroup.SPECIAL, StringIds.geo_hash, StringIds.geo_hash_help, StringIds.geo_hash_detail),

    /**
     * A PIC_FIELD argument passes through resolveArg0Type unchanged, so the opening token is
     * PIC_FIELD_ARG_PREN1 under any parent type.
     */
    GETFILE("getFile", EntryView.TEXT, 2,
            new Arg[]{
                    new Arg(StringIds.picture_arg,
                            EntryView.PIC_FIELD),
            }, CommandGroup.SPECIAL, StringIds.get_file, StringIds.get_file_help, StringIds.get_file_detail),

    //******************** TimeStamp ************************************

    TIMESTAMP("timestamp", EntryView.NUMBER, 1,
            null, CommandGroup.TIMESTAMP, StringIds.timestamp, StringIds.timestamp_help, StringIds.timestamp_detail),

    // copy of  Date Format
    TSFORMAT("tstampFormat", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.format_arg,
                            EntryView.TEXT),
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
            }, CommandGroup.TIMESTAMP, StringIds.timestamp_format, StringIds.timestamp_format_help, StringIds.format_detail),

    /**
     * Both arguments are NUMBER, so the opening token is NUM_ARG_PREN2, as for TOTIME.
     */
    TOTIMESTAMP("toTimestamp", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
                    new Arg(StringIds.time_arg,
                            EntryView.NUMBER),
            }, CommandGroup.TIMESTAMP, StringIds.to_timestamp, StringIds.to_timestamp_help, StringIds.to_timestamp_detail),

    DATEToTIMESTAMP("dateToTS", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.date_arg,
                            EntryView.NUMBER),
            }, CommandGroup.TIMESTAMP, StringIds.date_to_timestamp, StringIds.date_to_timestamp_help, StringIds.date_to_timestamp_detail),

    AGEts("tsAge", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.timestamp_arg,
                            EntryView.NUMBER),
            }, CommandGroup.TIMESTAMP, StringIds.timestamp_age, StringIds.timestamp_age_help, StringIds.timestamp_age_detail),

    //***************************** Trigonometry  ***********************************************

    SIN("sin", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.sin, StringIds.sin_help, StringIds.sin_detail),

    COS("cos", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.cos, StringIds.cos_help, StringIds.cos_detail),

    TAN("tan", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.tan, StringIds.tan_help, StringIds.tan_detail),

    ASIN("asin", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.asin, StringIds.asin_help, StringIds.asin_detail),

    ACOS("acos", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.acos, StringIds.acos_help, StringIds.acos_detail),

    ATAN("atan", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.atan, StringIds.atan_help, StringIds.atan_detail),

    /**
     * Both arguments share the same number label, so getArgLabel returns the same text for index 0
     * and index 1.
     */
    ATAN2("atan2", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.atan2, StringIds.atan2_help, StringIds.atan2_detail),

    LOG("log", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.log, StringIds.log_help, StringIds.log_detail),

    LN("ln", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.ln, StringIds.ln_help, StringIds.ln_detail),

    EPOW("exp", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.exp, StringIds.exp_help, StringIds.exp_detail),

    TORAD("toRadians", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.to_radians, StringIds.to_radians_help, StringIds.to_radians_detail),

    TODEG("toDegrees", EntryView.NUMBER, 1,
            new Arg[]{
                    new Arg(StringIds.number_arg, EntryView.NUMBER),
            }, CommandGroup.TRIGONOMETRY, StringIds.to_degrees, StringIds.to_degrees_help, StringIds.to_degrees_detail),

    /**
     * The keyword is written as a Unicode escape; with null args, display is that keyword followed
     * by "()".
     */
    PI("\u03c0", EntryView.NUMBER, 1,
            null, CommandGroup.TRIGONOMETRY, StringIds.pi, StringIds.pi_help, StringIds.pi_detail),

    /**
     * Last constant; like PI it takes no arguments and opens with START_PREN0.
     */
    E("e", EntryView.NUMBER, 1,
            null, CommandGroup.TRIGONOMETRY, StringIds.e, StringIds.e_help, StringIds.e_detail),

    ;

    /**
     * One declared parameter of a command: a string resource id for its label, and its type. The
     * type may be a concrete EntryView or one of the placeholders PARENT or FIELD, which are
     * resolved later against the parent type.
     */
    public static class Arg {
        /**
         * Private, but the enclosing enum reads it directly in getArgLabel, which Java's
         * nested-class access allows.
         */
        private final int labelRes;
        /**
         * Read by argTypeAt and resolveArg0Type. Both replace PARENT with the parent type, but
         * only resolveArg0Type also resolves FIELD.
         */
        public final EntryView argType;

        public Arg(int labelRes, EntryView typeCode) {
            this.labelRes = labelRes;
            argType = typeCode;
        }
    }

    /**
     * The function's name text, and the base string from which display is built.
     */
    public final String keyword;

    /**
     * May be PARENT, meaning the result takes the parent value type; the methods read it through
     * resolveResultType and functionEnd.
     */
    final EntryView resultType;
    /**
     * Every constant here sets this to 1 or 2, with 2 exactly for the TEXT-result entries.
     */
    public final int resultKind;

    private final String display;

    /**
     * Mirrors args != null, so it stays true for an empty array, unlike hasArguments.
     */
    private final boolean hasArgs;
    /**
     * Null for commands without arguments. argCount, hasArguments and parenToken check for null,
     * but argTypeAt, getArgLabel and resolveArg0Type index the array directly, so those need a
     * non-null array and a valid index.
     */
    private final Arg[] args;
    private final CommandGroup group;
    /**
     * String resource id resolved through a Context by getLabel; helpRes and detailRes below are
     * returned as raw ids for the caller to resolve.
     */
    private final int labelRes;
    private final int helpRes;
    private final int detailRes;

    /**
     * Parameters follow the order every constant above uses: keyword, result type, result kind,
     * args, group, then the label, help and detail resource ids.
     */
    MathCommand(String keyword, EntryView resultType,
                int resultKind, Arg[] args,
                CommandGroup group, int labelId,
                int helpId, int detailRes) {

        this.keyword = keyword;
        this.resultType = resultType;
        this.resultKind = resultKind;
        this.args = args;
        this.group = group;
        this.labelRes = labelId;
        this.helpRes = helpId;
        this.detailRes = detailRes;

        // commands without arguments are shown with empty parentheses
        if (args != null) {
            // Any non-null array, even an empty one, keeps the bare keyword, e.g. "abs".
            display = keyword;
            hasArgs = true;
        } else {
            // For example, DATENOW's keyword "date" becomes "date()".
            display = keyword + "()";
            hasArgs = false;
        }
    }

    // PARENT and FIELD arguments take their type from the parent value type
    private EntryView resolveArg0Type(EntryView parentType) {

        // Resolves only the first argument. The caller must ensure args is non-null and non-empty,
        // which parenToken does by reaching here only for counts 1 to 3. Concrete types come back
        // unchanged.
        switch (args[0].argType) {

            case TEXT: {
                return EntryView.TEXT;
            }
            case NUMBER: {
                return EntryView.NUMBER;
            }
            case BOOLEAN: {
                return EntryView.BOOLEAN;
            }
            case TEXT_FIELD: {
                return EntryView.TEXT_FIELD;
            }
            case NUM_FIELD: {
                return EntryView.NUM_FIELD;
            }
            case PIC_FIELD: {
                return EntryView.PIC_FIELD;
            }

            // Returns the parent type itself for the six concrete values. This case has no break,
            // so any other parent type drops into the FIELD case. That inner switch checks the
            // same six values, also misses, and so ends at the throw.
            case PARENT: {
                switch (parentType) {
                    case TEXT: {
                        return EntryView.TEXT;
                    }
                    case NUMBER:{
                        return EntryView.NUMBER;
                    }
                    case BOOLEAN:{
                        return EntryView.BOOLEAN;
                    }
                    case TEXT_FIELD:{
                        return EntryView.TEXT_FIELD;
                    }
                    case NUM_FIELD:{
                        return EntryView.NUM_FIELD;
                    }
                    case PIC_FIELD:{
                        return EntryView.PIC_FIELD;
                    }
                }
            }

            // Maps a parent value type to its field counterpart: TEXT or BOOLEAN become
            // TEXT_FIELD, NUMBER becomes NUM_FIELD, and field types stay as they are.
            case FIELD: {
                switch (parentType) {
                    case TEXT:
                    case BOOLEAN: {
                        return EntryView.TEXT_FIELD;
                    }

                    case NUMBER: {
                        return EntryView.NUM_FIELD;
                    }

                    case TEXT_FIELD: {
                        return EntryView.TEXT_FIELD;
                    }

                    case NUM_FIELD: {
                        return EntryView.NUM_FIELD;
                    }

                    case PIC_FIELD: {
                        return EntryView.PIC_FIELD;
                    }
                }
            }
        }

        // Reached when the first argument's type or the parent type is outside the handled values,
        // e.g. a PARENT argument under a parentType of PARENT. If the first argument is PARENT or
        // FIELD, a null parentType fails earlier with a NullPointerException from the enum switch.
        throw new IllegalArgumentException("MathCommand.getArg0ValueType");
    }

    /**
     * True for any non-null args array, including an empty one.
     */
    public boolean takesArgs() {
        return hasArgs;
    }

    /**
     * Zero for commands declared with null args.
     */
    public int argCount() {
        return (args == null) ? 0 : args.length;
    }

    /**
     * Replaces only PARENT with the parent type; FIELD is returned as FIELD. E.g. IF under a
     * NUMBER parent gives NUMBER at index 2 and BOOLEAN at index 0. idx must be below argCount.
     */
    public EntryView argTypeAt(int idx, EntryView parentValueType) {
        return (args[idx].argType == EntryView.PARENT) ? parentValueType : args[idx].argType;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * Chooses the opening-parenthesis token from the argument count and the resolved first
     * argument type. Zero arguments give START_PREN0 under any parent type.
     */
    public OperatorKind parenToken(EntryView parentValueType) {

        // Null args count as zero, so resolveArg0Type is only called when a first argument exists.
        switch ((args == null) ? 0 : args.length) {
            case 0: {
                return OperatorKind.START_PREN0;
            }

            case 1: {
                switch (resolveArg0Type(parentValueType)) {
                    case TEXT: {
                        return OperatorKind.TEXT_ARG_PREN1;
                    }
                    case NUMBER: {
                        return OperatorKind.NUM_ARG_PREN1;
                    }
                    // A lone argument resolving to BOOLEAN has no one-argument token and is
                    // rejected. No constant declares one directly, but INIT or OK under a BOOLEAN
                    // parent resolves to it.
                    case BOOLEAN: {
                        throw new IllegalStateException("Math Command wants BOOLEAN with 1 args");
                    }
                    case TEXT_FIELD: {
                        return OperatorKind.TEXT_FIELD_ARG_PREN1;
                    }
                    case NUM_FIELD: {
                        return OperatorKind.NUM_FIELD_ARG_PREN1;
                    }
                    case PIC_FIELD: {
                        return OperatorKind.PIC_FIELD_ARG_PREN1;
                    }
                }
            }
            break;

            // Only TEXT and NUMBER first arguments have two-argument tokens; a field type falls to
            // the break, and the method returns null. E.g. GEOHASH gives TEXT_ARG_PREN2 and POWER
            // gives NUM_ARG_PREN2.
            case 2: {
                switch (resolveArg0Type(parentValueType)) {
                    case TEXT: {
                        return OperatorKind.TEXT_ARG_PREN2;
                    }
                    case NUMBER: {
                        return OperatorKind.NUM_ARG_PREN2;
                    }
                    case BOOLEAN: {
                        throw new IllegalStateException("Math Command wants BOOLEAN with 2 args");
                    }
                }
            }
            break;

            // Three-argument calls also accept a BOOLEAN first argument, which is how IF gets
            // BOOL_ARG_PREN3.
            case 3: {
                switch (resolveArg0Type(parentValueType)) {
                    case TEXT: {
                        return OperatorKind.TEXT_ARG_PREN3;
                    }
                    case NUMBER: {
                        return OperatorKind.NUM_ARG_PREN3;
                    }
                    case BOOLEAN: {
                        return OperatorKind.BOOL_ARG_PREN3;
                    }
                }
            }
            break;
        }

        // Returned for more than three arguments, or for a first-argument type with no token at
        // that count, so callers must handle null.
        return null;

    }

    public int getDetailRes() {
        return detailRes;
    }

    /**
     * Loads the label of argument idx through Context.getString; args must be non-null and idx
     * below argCount.
     */
    public String getArgLabel(Context ctx, int idx) {
        return ctx.getString(args[idx].labelRes);
    }

    public CommandGroup getGroup() {
        return group;
    }

    /**
     * Picks the closing token from the result type, resolving PARENT through parentValueType.
     * parentValueType is read only in the PARENT case.
     */
    public OperatorKind functionEnd(EntryView parentValueType) {

        switch (resultType) {

            case TEXT: {
                return OperatorKind.TEXT_FUNCTION_END;
            }
            case NUMBER: {
                return OperatorKind.NUM_FUNCTION_END;
            }
            // No constant here declares BOOLEAN as its result, so in practice BOOLEAN reaches the
            // numeric end token through the PARENT case below.
            case BOOLEAN: {
                return OperatorKind.NUM_FUNCTION_END;
            }

            // Results of any field type close with PARENT_FUNCTION_END.
            case TEXT_FIELD:
            case NUM_FIELD:
            case PIC_FIELD: {
                return OperatorKind.PARENT_FUNCTION_END;
            }

            // This is the last case, so an unmatched parent type leaves the switch and the method
            // returns null. E.g. IF closes with TEXT_FUNCTION_END under a TEXT parent and with
            // NUM_FUNCTION_END under a BOOLEAN parent.
            case PARENT: {
                switch (parentValueType) {
                    case TEXT: {
                        return OperatorKind.TEXT_FUNCTION_END;
                    }
                    case NUMBER:
                    case BOOLEAN: {
                        return OperatorKind.NUM_FUNCTION_END;
                    }

                    case TEXT_FIELD:
                    case NUM_FIELD:
                    case PIC_FIELD: {
                        return OperatorKind.PARENT_FUNCTION_END;
                    }
                }
            }
        }

        // Also reached for a FIELD result type, which no constant here declares.
        return null;
    }

    public int getHelpRes() {
        return helpRes;
    }

    /**
     * Resolves the label resource through the given Context on each call, so the text follows that
     * Context's resources.
     */
    public String getLabel(Context ctx) {
        return ctx.getString(labelRes);
    }

    /**
     * E.g. INIT under a NUMBER parent yields NUMBER, while ABS yields NUMBER under any parent.
     */
    public EntryView resolveResultType(EntryView parentValueType) {
        return (resultType == EntryView.PARENT) ? parentValueType : resultType;
    }

    /**
     * Stricter than takesArgs: false for both a null and an empty array.
     */
    public boolean hasArguments() {
        return (args != null) && (args.length > 0);
    }
}
