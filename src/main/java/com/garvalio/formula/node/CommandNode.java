package com.garvalio.formula.node;

import android.location.Location;
import android.text.format.DateFormat;

import com.garvalio.GarvalioApp;
import com.garvalio.common.MathCommand;
import com.garvalio.data.FormContext;
import com.garvalio.equation.EntryView;
import com.garvalio.equation.Equation;
import com.garvalio.equation.Inserter;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.util.IndentKt;
import com.garvalio.util.LocationKt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * A call of one of the functions MathCommand lists. Dates count as serial days since 1970-01-01,
 * times as minutes since midnight and timestamps as seconds since the epoch (see DateUtils2).
 */
public class CommandNode extends EquationNode {
    private static final String GEOHASH_BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final MathCommand command;
    private final List<ArgumentNode> arguments;
    private final EntryView valueType;

    public CommandNode(MathCommand command, List<ArgumentNode> arguments, EntryView valueType) {
        this.command = command;
        this.arguments = arguments;
        this.valueType = valueType;
    }

    public MathCommand getCommand() {
        return command;
    }

    private EquationNode arg(int index) {
        if (arguments == null || arguments.size() <= index) {
            throw new ArithmeticException(command.keyword + " needs " + command.argCount() + " values");
        }
        EquationNode node = arguments.get(index).resolve();
        if (node == null) {
            throw new ArithmeticException(command.keyword + " does not contain a value.");
        }
        return node;
    }

    private double num(FormContext fc, int index, EvalContext ctx) {
        return arg(index).evalNumber(fc, ctx);
    }

    private String str(FormContext fc, int index, EvalContext ctx) {
        String text = arg(index).evalString(fc, ctx);
        return text == null ? "" : text;
    }

    private static Location location(FormContext fc) {
        Location location = null;
        if (fc != null && fc.getContext() != null && fc.getContext().getApplicationContext() instanceof GarvalioApp) {
            location = ((GarvalioApp) fc.getContext().getApplicationContext()).getLocation();
        }
        if (location == null) {
            throw new ArithmeticException("Current Location not available");
        }
        return location;
    }

    private static double yearsSince(GregorianCalendar then) {
        GregorianCalendar today = new GregorianCalendar();
        int years = today.get(Calendar.YEAR) - then.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < then.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == then.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < then.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }

    private static GregorianCalendar fromSeconds(double seconds) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis((long) seconds * 1000L);
        return calendar;
    }

    private static String geoHash(double latitude, double longitude, int precision) {
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < precision) {
            double[] range = even ? lon : lat;
            double value = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                hash.append(GEOHASH_BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    @Override
    public void writeTo(Inserter inserter, Equation equation, boolean inFunction, EntryView type) {
        EntryView resultType = command.resolveResultType(type);
        inserter.insertFunction(equation, command, command.hasArguments(), false, equation.cursorPosition(), resultType, type);
        if (command.hasArguments()) {
            for (int i = 0; i < arguments.size(); i++) {
                EntryView argumentType = command.argTypeAt(i, type);
                if (i != 0) {
                    inserter.insertSymbol(equation, ',', argumentType);
                }
                arguments.get(i).writeTo(inserter, equation, true, argumentType);
            }
            inserter.insertSymbol(equation, ')', resultType);
        }
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        IndentKt.appendIndent(sb, "Command = " + command.keyword + " (", indent);
        IndentKt.appendIndent(sb, "ValueType = " + valueType, indent + 2);
        if (arguments != null) {
            for (ArgumentNode argument : arguments) {
                dumpArgument(argument, sb, indent + 4);
            }
        }
        IndentKt.appendIndent(sb, ")", indent);
    }

    @Override
    public EquationNode resolve() {
        return this;
    }

    @Override
    public boolean isTrue(FormContext formContext, EvalContext tokenCaller) {
        if (isText()) {
            String text = evalString(formContext, tokenCaller);
            return text != null && text.length() > 0;
        }
        return evalNumber(formContext, tokenCaller) != 0.0;
    }

    /** The format functions give text though MathCommand files them under numbers. */
    @Override
    public boolean isText() {
        switch (command) {
            case DFORMAT:
            case TFORMAT:
            case TSFORMAT:
                return true;
            default:
                return command.resolveResultType(valueType) == EntryView.TEXT;
        }
    }

    @Override
    public String getPlainText() {
        if (command.hasArguments() && (arguments == null || arguments.size() != command.argCount())) {
            return command.keyword + "(V) does not contain a value.";
        }
        return null;
    }

    @Override
    public String evalString(FormContext fc, EvalContext ctx) {
        switch (command) {
            case SETLEN: {
                String text = str(fc, 0, ctx);
                int length = (int) num(fc, 1, ctx);
                if (length < 0) {
                    throw new ArithmeticException("setLength length < 0");
                }
                StringBuilder sb = new StringBuilder(text.length() > length ? text.substring(0, length) : text);
                while (sb.length() < length) {
                    sb.append(' ');
                }
                return sb.toString();
            }
            case SUBSTR: {
                String text = str(fc, 0, ctx);
                int start = (int) num(fc, 1, ctx);
                int end = Math.min((int) num(fc, 2, ctx), text.length());
                if (start < 0 || end < start) {
                    throw new ArithmeticException("subString start > end");
                }
                return text.substring(start, end);
            }
            case REPLACE: {
                String text = str(fc, 0, ctx);
                String target = str(fc, 1, ctx);
                return target.isEmpty() ? text : text.replace(target, str(fc, 2, ctx));
            }
            case TOUPPER:
                return str(fc, 0, ctx).toUpperCase(Locale.getDefault());
            case TOLOWER:
                return str(fc, 0, ctx).toLowerCase(Locale.getDefault());
            case ENCODE:
                try {
                    return URLEncoder.encode(str(fc, 0, ctx), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new ArithmeticException(e.getMessage());
                }
            case IF:
                return arg(0).isTrue(fc, ctx) ? arg(1).evalString(fc, ctx) : arg(2).evalString(fc, ctx);
            case INIT:
                return arg(0).evalString(fc, ctx);
            case LOADLAST: {
                FieldNode field = ctx.currentField();
                return field == null ? null : field.text();
            }
            case NOVALUE:
                return null;
            case LASTVALUE: {
                EquationNode node = arg(0);
                EquationNode field = node instanceof ArgumentNodeHolder ? ((ArgumentNodeHolder) node).node() : node;
                if (!(field instanceof FieldNode)) {
                    throw new ArithmeticException("No Field in lastF");
                }
                String last = ((FieldNode) field).text();
                return last != null ? last : field.evalString(fc, ctx);
            }
            case DFORMAT:
                return DateFormat.format(str(fc, 0, ctx), DateUtils2.toCalendar(null, num(fc, 1, ctx))).toString();
            case TFORMAT:
                return DateFormat.format(str(fc, 0, ctx), DateUtils2.timeOfDay(num(fc, 1, ctx)).toMillis(false)).toString();
            case TSFORMAT:
                return DateFormat.format(str(fc, 0, ctx), fromSeconds(num(fc, 1, ctx))).toString();
            case DAYOFWEEK:
                return DateFormat.format("EEEE", DateUtils2.toDate(num(fc, 0, ctx))).toString();
            case LAT_LON:
                return LocationKt.toCoordinateString(location(fc));
            case GEOHASH: {
                String[] parts = str(fc, 0, ctx).split(",");
                if (parts.length != 2) {
                    throw new ArithmeticException("geoHash needs latitude,longitude");
                }
                int precision = (int) num(fc, 1, ctx);
                return geoHash(parseNumber(parts[0]), parseNumber(parts[1]), Math.max(1, Math.min(precision, 12)));
            }
            case GETFILE:
                return str(fc, 0, ctx);
            default:
                return formatNumber(evalNumber(fc, ctx));
        }
    }

    @Override
    public double evalNumber(FormContext fc, EvalContext ctx) {
        switch (command) {
            case ABS:
                return Math.abs(num(fc, 0, ctx));
            case MAX:
                return Math.max(num(fc, 0, ctx), num(fc, 1, ctx));
            case MIN:
                return Math.min(num(fc, 0, ctx), num(fc, 1, ctx));
            case POWER:
                return Math.pow(num(fc, 0, ctx), num(fc, 1, ctx));
            case ROUND:
                return Math.round(num(fc, 0, ctx));
            case SQRT: {
                double value = num(fc, 0, ctx);
                if (value < 0) {
                    throw new ArithmeticException("Square root of a negative number");
                }
                return Math.sqrt(value);
            }
            case ZERO:
                return num(fc, 0, ctx) == 0.0 ? 1.0 : 0.0;
            case LENGTH:
                return str(fc, 0, ctx).length();
            case INDEXOF: {
                String search = str(fc, 1, ctx);
                if (search.isEmpty()) {
                    throw new ArithmeticException("IndexOf with no search");
                }
                return str(fc, 0, ctx).indexOf(search);
            }
            case IF:
                return arg(0).isTrue(fc, ctx) ? arg(1).evalNumber(fc, ctx) : arg(2).evalNumber(fc, ctx);
            case INIT:
                return arg(0).evalNumber(fc, ctx);
            case LOADLAST: {
                FieldNode field = ctx.currentField();
                if (field == null) {
                    throw new ArithmeticException("No value");
                }
                return field.number();
            }
            case NOVALUE:
                throw new ArithmeticException("No value");
            case LASTVALUE: {
                EquationNode node = arg(0);
                EquationNode field = node instanceof ArgumentNodeHolder ? ((ArgumentNodeHolder) node).node() : node;
                if (!(field instanceof FieldNode)) {
                    throw new ArithmeticException("No Field in lastF");
                }
                return ((FieldNode) field).text() != null ? ((FieldNode) field).number() : field.evalNumber(fc, ctx);
            }
            case DATENOW:
                return DateUtils2.toSerial(new GregorianCalendar());
            case DFORMAT:
            case TFORMAT:
            case TSFORMAT:
                return num(fc, 1, ctx);
            case YEAR:
                return DateUtils2.toCalendar(null, num(fc, 0, ctx)).get(Calendar.YEAR);
            case MONTH:
                return DateUtils2.toCalendar(null, num(fc, 0, ctx)).get(Calendar.MONTH) + 1;
            case WEEK:
                return DateUtils2.toCalendar(null, num(fc, 0, ctx)).get(Calendar.WEEK_OF_YEAR);
            case DAY:
                return DateUtils2.toCalendar(null, num(fc, 0, ctx)).get(Calendar.DAY_OF_MONTH);
            case DAYOFWEEK:
                return DateUtils2.toCalendar(null, num(fc, 0, ctx)).get(Calendar.DAY_OF_WEEK);
            case TODATE: {
                GregorianCalendar calendar = DateUtils2.makeCalendar(null, (int) num(fc, 0, ctx),
                        (int) num(fc, 1, ctx) - 1, (int) num(fc, 2, ctx));
                if (calendar == null) {
                    throw new ArithmeticException("toDate: not a date");
                }
                return DateUtils2.toSerial(calendar);
            }
            case TIMESTAMPToDATE:
                return DateUtils2.toSerial(fromSeconds(num(fc, 0, ctx)));
            case AGE:
                return yearsSince(DateUtils2.toCalendar(null, num(fc, 0, ctx)));
            case TIMENOW: {
                GregorianCalendar now = new GregorianCalendar();
                return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            }
            case HOUR:
                return Math.floor(DateUtils2.dayPart(num(fc, 0, ctx)) / 60);
            case MINUTE:
                return DateUtils2.dayPart(num(fc, 0, ctx)) % 60;
            case TOTIME:
                return num(fc, 0, ctx) * 60 + num(fc, 1, ctx);
            case TIMESTAMPToTIME: {
                GregorianCalendar calendar = fromSeconds(num(fc, 0, ctx));
                return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            }
            case LAT:
                return location(fc).getLatitude();
            case LON:
                return location(fc).getLongitude();
            case TIMESTAMP:
                return System.currentTimeMillis() / 1000L;
            case TOTIMESTAMP: {
                GregorianCalendar calendar = DateUtils2.toCalendar(null, num(fc, 0, ctx));
                calendar.add(Calendar.MINUTE, (int) DateUtils2.dayPart(num(fc, 1, ctx)));
                return calendar.getTimeInMillis() / 1000L;
            }
            case DATEToTIMESTAMP:
                return DateUtils2.toCalendar(null, num(fc, 0, ctx)).getTimeInMillis() / 1000L;
            case AGEts:
                return yearsSince(fromSeconds(num(fc, 0, ctx)));
            case SIN:
                return Math.sin(num(fc, 0, ctx));
            case COS:
                return Math.cos(num(fc, 0, ctx));
            case TAN:
                return Math.tan(num(fc, 0, ctx));
            case ASIN:
                return Math.asin(num(fc, 0, ctx));
            case ACOS:
                return Math.acos(num(fc, 0, ctx));
            case ATAN:
                return Math.atan(num(fc, 0, ctx));
            case ATAN2:
                return Math.atan2(num(fc, 0, ctx), num(fc, 1, ctx));
            case LOG:
                return Math.log10(num(fc, 0, ctx));
            case LN:
                return Math.log(num(fc, 0, ctx));
            case EPOW:
                return Math.exp(num(fc, 0, ctx));
            case TORAD:
                return Math.toRadians(num(fc, 0, ctx));
            case TODEG:
                return Math.toDegrees(num(fc, 0, ctx));
            case PI:
                return Math.PI;
            case E:
                return Math.E;
            default:
                return parseNumber(evalString(fc, ctx));
        }
    }
}
