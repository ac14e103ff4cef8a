/*
 * Evaluates and renders one function call in a formula tree, choosing its behaviour from the
 * MathCommand it holds. writeTo sends the opener, the comma-separated arguments and a closing
 * parenthesis to the Inserter. evalString and evalNumber each dispatch on the command and read
 * argument values through argumentNode, which resolves the argument and throws ArithmeticException
 * when it is absent. Many string cases call evalNumber and format its result, so the two
 * dispatches must stay in step. Calendar and clock objects are cached on the node and reused by
 * later evaluations.
 */
package com.garvalio.formula.node

import android.text.format.DateFormat
import android.text.format.Time
import com.garvalio.App
import com.garvalio.GarvalioApp
import com.garvalio.common.MathCommand
import com.garvalio.common.NumberFormatter
import com.garvalio.equation.Equation
import com.garvalio.equation.EntryView
import com.garvalio.equation.Inserter
import com.garvalio.data.FormContext
import com.garvalio.runtime.DateUtils2
import com.garvalio.common.EntryType
import com.garvalio.util.IndentKt.appendIndent
import com.garvalio.util.LocationKt.toCoordinateString
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * valueType alone decides isText, and therefore whether isTrue tests the string result or the
 * numeric one; arguments may be null, which getPlainText tolerates but writeTo does not.
 */
class FunctionNode(private var command: MathCommand, private val arguments: List<ArgumentNode>?, private val valueType: EntryView) : EquationNode() {
    /**
     * Created on first use and shared by the date cases of both evaluators; each case loads it
     * from its own input or the current time before reading it, and stores back what DateUtils2
     * returns.
     */
    private var calendar: GregorianCalendar? = null
    /**
     * Created on first use and reset to the current clock on every TIMENOW evaluation, string or
     * numeric.
     */
    private var time: android.text.format.Time? = null

    /**
     * Returned by getPlainText when the first argument is absent or does not resolve; (V) is
     * literal text after the keyword.
     */
    private fun noValueMessage(): String =
            "${command.keyword}(V) does not contain a value."

    /**
     * The inFunction flag is not read here, and nested arguments are always written with false.
     */
    override fun writeTo(inserter: Inserter, equation: Equation, inFunction: Boolean, type: EntryView) {
        // Derived from the type the surrounding context expects; used for both the opener and the
        // closing parenthesis.
        val returnValueType = command.resolveResultType(type)
        if (command.hasArguments()) {
            inserter.insertFunction(equation, command, true, false, equation.cursorPosition(), returnValueType, type)
            // When hasArguments is true the list must be non-null or the !! throws; each argument
            // gets its type from argTypeAt for its index.
            arguments!!.forEachIndexed { i, node ->
                val argumentType = command.argTypeAt(i, type)
                // The comma precedes every argument but the first, so three arguments give two
                // separators.
                if (i != 0) {
                    inserter.insertSymbol(equation, ',', argumentType)
                }
                node.writeTo(inserter, equation, false, argumentType)
            }
            inserter.insertSymbol(equation, ')', returnValueType)
        } else {
            // Commands without arguments become a single function token with the second flag false
            // and no parenthesis.
            inserter.insertFunction(equation, command, false, false, equation.cursorPosition(), returnValueType, type)
        }
    }

    /**
     * Resolves the argument at index [arg]; throws when it is missing or does not resolve.
     */
    private fun argumentNode(arg: Int): EquationNode {
        if (arguments == null || arguments.size <= arg)
            throw ArithmeticException("No Command value")
        return arguments[arg].resolve() ?: throw ArithmeticException("No Command values")
    }

    /**
     * These helpers resolve the argument again on every call, so reading one argument twice
     * evaluates it twice.
     */
    private fun argIsTrue(formContext: FormContext?, arg: Int, tokenCaller: EvalContext): Boolean = argumentNode(arg).isTrue(formContext, tokenCaller)

    private fun argString(formContext: FormContext?, arg: Int, tokenCaller: EvalContext): String? = argumentNode(arg).evalString(formContext, tokenCaller)

    private fun argNumber(formContext: FormContext?, arg: Int, tokenCaller: EvalContext): Double = argumentNode(arg).evalNumber(formContext, tokenCaller)

    /**
     * The keyword line is at indent, the value type at indent + 2 and each argument at indent + 4;
     * nextIndent - 4 brings the closing parenthesis back to indent.
     */
    override fun dump(sb: StringBuilder, indent: Int) {
        var nextIndent = indent
        appendIndent(sb, "Command = ${command.keyword} (", nextIndent)
        appendIndent(sb, "ValueType = $valueType", indent + 2)
        nextIndent = indent + 4
        arguments?.forEach { argument -> EquationNode.dumpArgument(argument, sb, nextIndent) }
        appendIndent(sb, ")", nextIndent - 4)
    }

    /**
     * For functions with arguments, the plain text of the first argument.
     */
    override fun getPlainText(): String? {
        // Commands without arguments give null; for the rest a null list, an empty list or an
        // unresolved first argument all give the no-value message.
        if (command.hasArguments()) {
            if (arguments != null && arguments.isNotEmpty()) {
                val argument = arguments[0].resolve()
                if (argument != null) {
                    return argument.getPlainText()
                }
                return noValueMessage()
            }
            return noValueMessage()
        }
        return null
    }

    @Throws(ArithmeticException::class)
    override fun evalString(formContext: FormContext?, tokenCaller: EvalContext): String? {
        var result: String? = null

        // result stays null unless a case sets it, so commands with no string case fall out of the
        // when and return null.
        when (command) {
            MathCommand.DATENOW -> {
                // A new GregorianCalendar already holds the current time, so only a reused one
                // needs resetting.
                if (calendar == null) {
                    calendar = GregorianCalendar()
                } else {
                    calendar!!.timeInMillis = System.currentTimeMillis()
                }
                result = EntryType.formatDate(calendar)
            }
            // In all three format cases argument 0 is the Android DateFormat pattern and argument
            // 1 the number; they differ only in which DateUtils2 conversion builds the calendar.
            MathCommand.DFORMAT -> {
                val format = argString(formContext, 0, tokenCaller)
                calendar = DateUtils2.toCalendar(calendar, argNumber(formContext, 1, tokenCaller))
                result = DateFormat.format(format, calendar).toString()
            }
            MathCommand.TFORMAT -> {
                val format = argString(formContext, 0, tokenCaller)
                calendar = DateUtils2.timeToCalendar(calendar, argNumber(formContext, 1, tokenCaller))
                result = DateFormat.format(format, calendar).toString()
            }
            MathCommand.TSFORMAT -> {
                val format = argString(formContext, 0, tokenCaller)
                calendar = DateUtils2.timestampToCalendar(calendar, argNumber(formContext, 1, tokenCaller))
                result = DateFormat.format(format, calendar).toString()
            }
            MathCommand.TIMENOW -> {
                if (time == null) {
                    time = Time()
                }
                time!!.setToNow()
                result = EntryType.formatClockTime(time)
            }
            // The string form formats the current milliseconds, while the numeric TIMESTAMP case
            // returns whole seconds.
            MathCommand.TIMESTAMP -> result = EntryType.formatMillis(System.currentTimeMillis())
            MathCommand.LASTVALUE -> {
                result = null
                val argumentNode = argumentNode(0)
                // The first argument must resolve to an ArgumentNodeHolder or evaluation throws; a
                // holder that wraps something other than a FieldNode leaves the result null.
                if (argumentNode is ArgumentNodeHolder) {
                    val argument = argumentNode.node()
                    if (argument is FieldNode) {
                        result = argument.text()
                    }
                } else {
                    throw ArithmeticException("No Field in lastF")
                }
            }
            // Reads the field currently being evaluated from the caller, not from any argument.
            MathCommand.LOADLAST -> result = tokenCaller.currentField().text()
            // The E pattern gives the abbreviated weekday name, whereas numeric DAYOFWEEK returns
            // the Calendar constant.
            MathCommand.DAYOFWEEK -> result = DateFormat.format("E", DateUtils2.toDate(argNumber(formContext, 0, tokenCaller))).toString()
            MathCommand.ENCODE -> {
                result = argString(formContext, 0, tokenCaller)
                // Null or empty text is returned unchanged; otherwise it is form-encoded as UTF-8,
                // so spaces become plus signs, and if encoding throws the unencoded text is kept.
                if (!(result.isNullOrEmpty())) {
                    @Suppress("TryWithIdenticalCatches")
                    try {
                        result = URLEncoder.encode(result, "UTF-8")
                    } catch (exception: UnsupportedEncodingException) {
                    }
                }
            }
            // Goes through evalNumber, so a missing location throws there; the US locale forces a
            // dot separator, and 12.3456789 becomes 12.345679.
            MathCommand.LAT, MathCommand.LON -> result = String.format(Locale.US, "%.6f", evalNumber(formContext, tokenCaller))
            MathCommand.LAT_LON -> result = toCoordinateString((App.getInstance() as GarvalioApp).location)
            // Argument 1 is truncated to an Int before being passed, so 7.9 becomes 7.
            MathCommand.GEOHASH -> result = com.garvalio.util.LocationKt.geoHash(argString(formContext, 0, tokenCaller), argNumber(formContext, 1, tokenCaller).toInt())
            MathCommand.FORMAT -> {
                val value = argString(formContext, 0, tokenCaller)
                val decimalPlaces = argNumber(formContext, 1, tokenCaller)
                // Null or empty input gives an empty string without reaching the formatter;
                // decimal places are truncated, so 2.7 means 2.
                if (!(value.isNullOrEmpty()))
                    result = NumberFormatter.formatDecimals(value, decimalPlaces.toInt())
                else
                    result = ""
            }
            MathCommand.GETFILE -> result = argString(formContext, 0, tokenCaller)
            MathCommand.NOVALUE -> throw ArithmeticException("No Value")
            MathCommand.OK -> {
                // The flag is set before the argument is evaluated, so it stays set even if that
                // evaluation throws.
                tokenCaller.setFlagged(true)
                result = argString(formContext, 0, tokenCaller)
            }
            // These commands are computed by evalNumber and shown without decimals; %.0f rounds
            // half up, so 3.5 gives 4 and 3.4 gives 3.
            MathCommand.LENGTH, MathCommand.INDEXOF, MathCommand.ROUND, MathCommand.DAY, MathCommand.MONTH, MathCommand.YEAR, MathCommand.WEEK, MathCommand.HOUR, MathCommand.MINUTE, MathCommand.ZERO, MathCommand.TIMESTAMPToDATE, MathCommand.AGEts, MathCommand.AGE -> {
                val number = evalNumber(formContext, tokenCaller)
                result = String.format(Locale.US, "%.0f", number)
            }
            MathCommand.TODATE, MathCommand.TOTIME, MathCommand.DATEToTIMESTAMP, MathCommand.TIMESTAMPToTIME, MathCommand.TOTIMESTAMP, MathCommand.ABS, MathCommand.MAX, MathCommand.MIN, MathCommand.POWER, MathCommand.SQRT, MathCommand.SIN, MathCommand.COS, MathCommand.TAN, MathCommand.ASIN, MathCommand.ACOS, MathCommand.ATAN, MathCommand.ATAN2, MathCommand.PI, MathCommand.E, MathCommand.LOG, MathCommand.LN, MathCommand.EPOW, MathCommand.TORAD, MathCommand.TODEG -> {
                // Up to four decimals, trailing zeros and a trailing point removed
                val doubleNumber = evalNumber(formContext, tokenCaller)
                val stringBuilder = StringBuilder()
                stringBuilder.append(String.format(Locale.US, "%.4f", doubleNumber))
                // For finite values the %.4f text contains a point, so trimming stops at the point
                // or at a nonzero digit: 2.5 gives 2.5000 and then 2.5, while 3.0 gives 3.0000,
                // then 3., then 3.
                while (stringBuilder[stringBuilder.length - 1] == '0')
                    stringBuilder.setLength(stringBuilder.length - 1)
                if (stringBuilder[stringBuilder.length - 1] == '.')
                    stringBuilder.setLength(stringBuilder.length - 1)
                result = stringBuilder.toString()
            }
            // Only the chosen branch is evaluated, so an error in the other branch never surfaces;
            // the condition uses argument 0's own isTrue.
            MathCommand.IF -> result = if (argIsTrue(formContext, 0, tokenCaller)) argString(formContext, 1, tokenCaller) else argString(formContext, 2, tokenCaller)
            // The string form lets evaluation errors propagate, unlike numeric INIT, which turns
            // them into 0.0.
            MathCommand.INIT -> result = argString(formContext, 0, tokenCaller)
            MathCommand.SETLEN -> {
                // Argument 0 is the text and argument 1 the length; a null text throws at !!. The
                // length is clamped, so abcdef with 3 gives abc and with 10 gives abcdef, and only
                // a negative length fails.
                val len = argNumber(formContext, 1, tokenCaller).toInt()
                val string = argString(formContext, 0, tokenCaller)!!
                val end = minOf(len, string.length)
                if (end < 0) throw ArithmeticException("strlen len < 0")
                result = string.substring(0, end)
            }
            MathCommand.SUBSTR -> {
                // Start and end are truncated to Int and end is clamped to the text length: abcdef
                // with 1 and 3 gives bc, and with 2 and 99 gives cdef. A negative start, an empty
                // range or a start at or past the length throws.
                val start = argNumber(formContext, 1, tokenCaller).toInt()
                val requestedEnd = argNumber(formContext, 2, tokenCaller).toInt()
                val string = argString(formContext, 0, tokenCaller)!!
                val end = minOf(requestedEnd, string.length)
                if (start < 0 || end <= start) throw ArithmeticException("subString start >= end")
                result = string.substring(start, end)
            }
            MathCommand.REPLACE -> {
                result = argString(formContext, 0, tokenCaller)
                val target = argString(formContext, 1, tokenCaller)
                val replacement = argString(formContext, 2, tokenCaller)
                // Every occurrence of the target is replaced; a null or empty source or target, or
                // a null replacement, returns the source as it was.
                if (!(result.isNullOrEmpty()) && !(target.isNullOrEmpty()) && replacement != null) {
                    result = result!!.replace(target, replacement)
                }
            }
            MathCommand.TOUPPER -> {
                result = argString(formContext, 0, tokenCaller)
                // Case conversion uses the device's default locale, so results can differ between
                // locales.
                if (!(result.isNullOrEmpty()))
                    @Suppress("DEPRECATION")
                    result = result!!.uppercase(Locale.getDefault())
            }
            MathCommand.TOLOWER -> {
                result = argString(formContext, 0, tokenCaller)
                if (!(result.isNullOrEmpty()))
                    @Suppress("DEPRECATION")
                    result = result!!.lowercase(Locale.getDefault())
            }
        }
        return result
    }

    @Throws(ArithmeticException::class)
    override fun evalNumber(formContext: FormContext?, tokenCaller: EvalContext): Double {
        // Commands with no numeric case fall through to the else branch and return this 0.0.
        var result = 0.0

        when (command) {
            MathCommand.DATENOW -> {
                if (calendar == null) {
                    calendar = GregorianCalendar()
                }
                // Unlike the string case, the calendar is reset to now on every call, even right
                // after being created.
                calendar!!.timeInMillis = System.currentTimeMillis()
                result = DateUtils2.toSerial(calendar!!)
            }
            MathCommand.TIMENOW -> {
                if (time == null) {
                    time = Time()
                }
                time!!.setToNow()
                result = DateUtils2.timeToSerial(time!!)
            }
            // Integer division drops the milliseconds, so 12,345 ms gives 12.0.
            MathCommand.TIMESTAMP -> result = (System.currentTimeMillis() / 1000L).toDouble()
            MathCommand.LASTVALUE -> {
                // Same holder rule as the string case, but a holder that does not wrap a FieldNode
                // yields 0.0.
                val savedNode = argumentNode(0)
                if (savedNode is ArgumentNodeHolder) {
                    val argument = savedNode.node()
                    if (argument is FieldNode) {
                        result = argument.number()
                    }
                } else {
                    throw ArithmeticException("No Field in lastF")
                }
            }
            MathCommand.LOADLAST -> result = tokenCaller.currentField().number()
            MathCommand.ABS -> result = abs(argNumber(formContext, 0, tokenCaller))
            MathCommand.SQRT -> result = sqrt(argNumber(formContext, 0, tokenCaller))
            // Math.round rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
            MathCommand.ROUND -> result = Math.round(argNumber(formContext, 0, tokenCaller)).toDouble()
            MathCommand.YEAR -> {
                calendar = DateUtils2.toCalendar(calendar, argNumber(formContext, 0, tokenCaller))
                result = calendar!!.get(Calendar.YEAR).toDouble()
            }
            // Any ArithmeticException from the argument, including a missing argument, becomes
            // 0.0; other exceptions still propagate.
            MathCommand.INIT -> try {
                result = argNumber(formContext, 0, tokenCaller)
            } catch (exception: ArithmeticException) {
                result = 0.0
            }
            MathCommand.NOVALUE -> throw ArithmeticException("No Value")
            MathCommand.OK -> {
                tokenCaller.setFlagged(true)
                result = argNumber(formContext, 0, tokenCaller)
            }
            MathCommand.POWER -> result = argNumber(formContext, 0, tokenCaller).pow(argNumber(formContext, 1, tokenCaller))
            MathCommand.MIN -> result = min(argNumber(formContext, 0, tokenCaller), argNumber(formContext, 1, tokenCaller))
            MathCommand.MAX -> result = max(argNumber(formContext, 0, tokenCaller), argNumber(formContext, 1, tokenCaller))
            MathCommand.MONTH -> {
                calendar = DateUtils2.toCalendar(calendar, argNumber(formContext, 0, tokenCaller))
                // Calendar months start at 0, so one is added to report January as 1.
                result = (calendar!!.get(Calendar.MONTH) + 1).toDouble()
            }
            MathCommand.WEEK -> {
                calendar = DateUtils2.toCalendar(calendar, argNumber(formContext, 0, tokenCaller))
                result = calendar!!.get(Calendar.WEEK_OF_YEAR).toDouble()
            }
            MathCommand.DAY -> {
                calendar = DateUtils2.toCalendar(calendar, argNumber(formContext, 0, tokenCaller))
                result = calendar!!.get(Calendar.DAY_OF_MONTH).toDouble()
            }
            MathCommand.HOUR -> result = DateUtils2.timeOfDay(argNumber(formContext, 0, tokenCaller)).hour.toDouble()
            MathCommand.MINUTE -> result = DateUtils2.timeOfDay(argNumber(formContext, 0, tokenCaller)).minute.toDouble()
            // Calendar.DAY_OF_WEEK numbers Sunday as 1 through Saturday as 7.
            MathCommand.DAYOFWEEK -> {
                calendar = DateUtils2.toCalendar(calendar, argNumber(formContext, 0, tokenCaller))
                result = calendar!!.get(Calendar.DAY_OF_WEEK).toDouble()
            }
            MathCommand.DATEToTIMESTAMP -> result = DateUtils2.dateToTimestamp(argNumber(formContext, 0, tokenCaller))
            MathCommand.TIMESTAMPToDATE -> result = DateUtils2.timestampToDate(argNumber(formContext, 0, tokenCaller))
            MathCommand.TIMESTAMPToTIME -> {
                val dateTime = DateUtils2.dateTimeFromSerial(argNumber(formContext, 0, tokenCaller))
                result = DateUtils2.timeToSerial(dateTime)
            }
            // The second argument is multiplied by 60 before being added to the converted first
            // argument, so a second argument of 90 adds 5400.
            MathCommand.TOTIMESTAMP -> result = DateUtils2.dateToTimestamp(argNumber(formContext, 0, tokenCaller)) + argNumber(formContext, 1, tokenCaller) * 60.0
            MathCommand.LAT -> {
                // A null location becomes an ArithmeticException, which the string LAT and LON
                // case also relies on.
                result = (App.getInstance() as GarvalioApp).location?.latitude ?: throw ArithmeticException("Current Location latitude not available")
            }
            MathCommand.LON -> {
                result = (App.getInstance() as GarvalioApp).location?.longitude ?: throw ArithmeticException("Current Location longitude not available")
            }
            MathCommand.LENGTH -> {
                val string = argString(formContext, 0, tokenCaller)!!
                result = string.length.toDouble()
            }
            MathCommand.INDEXOF -> {
                val search = argString(formContext, 1, tokenCaller)
                // The search text is checked before the source is read; a null or empty search
                // throws. Matching is case-sensitive, and -1 means not found.
                if (search.isNullOrEmpty()) throw ArithmeticException("IndexOf with no search")
                val string = argString(formContext, 0, tokenCaller)!!
                result = string.indexOf(search, 0, false).toDouble()
            }
            MathCommand.IF -> result = if (argIsTrue(formContext, 0, tokenCaller)) argNumber(formContext, 1, tokenCaller) else argNumber(formContext, 2, tokenCaller)
            MathCommand.TODATE -> {
                if (calendar == null) {
                    calendar = GregorianCalendar()
                }
                // Arguments are year, month and day; the month is reduced by one because Calendar
                // months start at 0, so 1 means January.
                calendar!!.set(argNumber(formContext, 0, tokenCaller).toInt(), argNumber(formContext, 1, tokenCaller).toInt() - 1, argNumber(formContext, 2, tokenCaller).toInt())
                result = DateUtils2.toSerial(calendar!!)
            }
            MathCommand.TOTIME -> {
                val seconds = Time()
                seconds.setToNow()
                // Time.set takes second, minute, hour, day, month and year in that order. Argument
                // 1 is therefore the minute and argument 0 the hour, seconds are zero and the date
                // is today's, so 8 and 30 give 08:30:00 today.
                seconds.set(0, argNumber(formContext, 1, tokenCaller).toInt(), argNumber(formContext, 0, tokenCaller).toInt(), seconds.monthDay, seconds.month, seconds.year)
                result = DateUtils2.timeToSerial(seconds)
            }
            // Text-only commands throw on numeric evaluation instead of falling through to 0.0.
            MathCommand.ENCODE -> throw ArithmeticException("Calling ENCODE as number")
            MathCommand.GEOHASH -> throw ArithmeticException("Calling GEOHASH as number")
            // Acts as a logical not: 0 gives 1.0, and any other value, including NaN, gives 0.0.
            MathCommand.ZERO -> result = if (argNumber(formContext, 0, tokenCaller) == 0.0) 1.0 else 0.0
            MathCommand.GETFILE -> throw ArithmeticException("Calling GETFILE as number")
            MathCommand.SIN -> result = sin(argNumber(formContext, 0, tokenCaller))
            MathCommand.COS -> result = cos(argNumber(formContext, 0, tokenCaller))
            MathCommand.TAN -> result = tan(argNumber(formContext, 0, tokenCaller))
            MathCommand.ASIN -> result = asin(argNumber(formContext, 0, tokenCaller))
            MathCommand.ACOS -> result = acos(argNumber(formContext, 0, tokenCaller))
            MathCommand.ATAN -> result = atan(argNumber(formContext, 0, tokenCaller))
            MathCommand.ATAN2 -> result = atan2(argNumber(formContext, 0, tokenCaller), argNumber(formContext, 1, tokenCaller))
            // LOG is base 10 and LN is natural; the trigonometric cases work in radians.
            MathCommand.LOG -> result = log10(argNumber(formContext, 0, tokenCaller))
            MathCommand.LN -> result = ln(argNumber(formContext, 0, tokenCaller))
            MathCommand.EPOW -> result = exp(argNumber(formContext, 0, tokenCaller))
            MathCommand.TORAD -> result = Math.toRadians(argNumber(formContext, 0, tokenCaller))
            MathCommand.TODEG -> result = Math.toDegrees(argNumber(formContext, 0, tokenCaller))
            MathCommand.PI -> result = Math.PI
            MathCommand.E -> result = Math.E
            MathCommand.AGE -> {
                calendar = DateUtils2.toCalendar(calendar, argNumber(formContext, 0, tokenCaller))
                // Whole years between the date and now. One is subtracted when today's month and
                // day fall before the date's. For example, a date in July thirty years ago
                // gives 29 when today is in May.
                val today = GregorianCalendar()
                today.timeInMillis = System.currentTimeMillis()
                result = (today.get(Calendar.YEAR) - calendar!!.get(Calendar.YEAR)).toDouble()
                if (today.get(Calendar.MONTH) < calendar!!.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == calendar!!.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < calendar!!.get(Calendar.DAY_OF_MONTH))) {
                    result = result - 1
                }
            }
            MathCommand.AGEts -> {
                val earlier = GregorianCalendar()
                // The argument is in seconds since the epoch, so it is scaled to milliseconds. The
                // same year and month-and-day rule as AGEINYEARS is applied against the current
                // time.
                earlier.timeInMillis = argNumber(formContext, 0, tokenCaller).toLong() * 1000L
                // Both calendars use the default time zone, so the year, month and day fields
                // compared are local ones.
                val later = GregorianCalendar()
                later.timeInMillis = System.currentTimeMillis()
                result = (later.get(Calendar.YEAR) - earlier.get(Calendar.YEAR)).toDouble()
                if (later.get(Calendar.MONTH) < earlier.get(Calendar.MONTH) || (later.get(Calendar.MONTH) == earlier.get(Calendar.MONTH) && later.get(Calendar.DAY_OF_MONTH) < earlier.get(Calendar.DAY_OF_MONTH))) {
                    result = result - 1
                }
            }
            else -> {
            }
        }
        return result
    }

    /**
     * Identity comparison with EntryView.TEXT; any other value type counts as numeric.
     */
    override fun isText(): Boolean = valueType === EntryView.TEXT

    @Throws(ArithmeticException::class)
    override fun resolve(): EquationNode = this

    /**
     * Text functions are true when their string is non-null and non-empty, and others when their
     * number is nonzero, which includes NaN.
     */
    override fun isTrue(formContext: FormContext?, tokenCaller: EvalContext): Boolean = if (isText()) !evalString(formContext, tokenCaller).isNullOrEmpty() else evalNumber(formContext, tokenCaller) != 0.0

}
