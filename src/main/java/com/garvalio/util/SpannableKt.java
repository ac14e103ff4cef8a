/*
 * Builds styled text for Android views. One group of builders covers the whole text with a bubble,
 * color, disabled, error or gray span. Another turns each "$`name`" variable reference into
 * editable text carrying a CommandSpan. toEditable drives the variable path: findVariableRange
 * locates the next reference, and the plain text before it is inserted. insertVariableSpan then
 * writes the reference back with its span and returns where the next insertion starts.
 */
package com.garvalio.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import com.garvalio.common.CommandSpan;
import com.garvalio.common.SpanType;
import com.garvalio.views.VariableToken;

import kotlin.jvm.internal.Intrinsics;

public final class SpannableKt {
    /**
     * Null text yields null; otherwise a single CommandSpan covers every character.
     */
    public static final SpannedString createBubbleSpan(String text, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (text == null)
            return null;
        SpannableString string = new SpannableString(text);
        string.setSpan(new CommandSpan(context, SpanType.BUBBLE, text), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return SpannedString.valueOf(string);
    }

    public static final SpannedString createColorSpan(String text, int color) {
        if (text == null)
            return null;
        SpannableString string = new SpannableString(text);
        string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return SpannedString.valueOf(string);
    }

    /**
     * Unlike the other builders, this one requires non-null text. Enabled text comes back unstyled
     * and disabled text is light gray.
     */
    public static final SpannedString createEnabledSpan(String text, boolean enabled) {
        Intrinsics.checkNotNullParameter(text, "$this$createEnabledSpannable");
        SpannableString spannableString = new SpannableString(text);
        if (!enabled)
            spannableString.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannedString valueOf = SpannedString.valueOf(spannableString);
        Intrinsics.checkNotNullExpressionValue(valueOf, "SpannedString.valueOf(spannableString)");
        return valueOf;
    }

    /**
     * Red and underlined, with both spans covering the full text; null text yields null.
     */
    public static final SpannedString createErrorSpan(String text) {
        if (text == null)
            return null;
        SpannableString string = new SpannableString(text);
        string.setSpan(new ForegroundColorSpan(Color.RED), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new UnderlineSpan(), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return SpannedString.valueOf(string);
    }

    public static final SpannedString createGrayedSpan(String text) {
        return SpannableKt.createColorSpan(text, Color.DKGRAY);
    }

    // finds the first "$`name`" variable reference in the text
    public static final VariableToken findVariableRange(CharSequence text) {
        Intrinsics.checkNotNullParameter(text, "$this$getStartEnd");
        int open = text.toString().indexOf("$`");
        if (open == -1)
            return new VariableToken(-1, -1, "");
        // The closing backtick is searched for after the two opening characters, so "$``" gives an
        // empty name. An opener with no closing backtick yields the empty token (-1, -1, "").
        int close = text.toString().indexOf('`', open + 2);
        // For "a$`x`b", open is 1 and close is 4, the closing backtick itself, so the name is "x".
        return (close == -1) ? new VariableToken(-1, -1, "") : new VariableToken(open, close, text.subSequence(((open + "$`".length())), close).toString());
    }

    public static final int insertVariableSpan(String name, Context context, int end, Editable editable) {
        Intrinsics.checkNotNullParameter(name, "$this$insertVariableCommandSpan");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(editable, "editable");
        CommandSpan variableSpan = new CommandSpan(context, SpanType.STRING_VAR, name);
        editable.insert(end, "$`" + name + "`");
        // The inserted text is the name plus three characters, so nextEnd lands just past the
        // closing backtick; for example, end 0 with name "x" gives 4.
        int nextEnd = end + name.length() + "$`".length() + 1;
        editable.setSpan(variableSpan, end, nextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return nextEnd;
    }

    /**
     * Only the start of the text gets the spaces, and a newline is always added at the end; for
     * example, ("a\nb", 2) gives "  a\nb\n".
     */
    public static final String indentLines(String text, int indent) {
        Intrinsics.checkNotNullParameter(text, "$this$indent");
        StringBuilder indented = new StringBuilder(text.length() + indent);
        for (int i = 0; i < indent; ++i)
            indented.append(' ');
        indented.append(text).append('\n');
        String string = indented.toString();
        Intrinsics.checkNotNullExpressionValue(string, "sb.toString()");
        return string;
    }

    public static final void logToSyslog(String message) {
        Intrinsics.checkNotNullParameter(message, "$this$syslog");
    }

    public static final Editable toEditable(String text, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Editable editable = Editable.Factory.getInstance().newEditable("");
        // Null text yields an empty Editable.
        if (text != null) {
            VariableToken range = SpannableKt.findVariableRange(text);
            int len = 0;
            // Each pass inserts pre at len, writes the reference back with its span right after
            // it, and carries on with post. len always marks the end of what has been written so
            // far.
            while (!range.isEmpty()) {
                String varName = range.getName();
                String pre = range.before(text);
                String post = range.after(text);
                editable.insert(len, pre);
                len += pre.length();
                text = post;
                range = SpannableKt.findVariableRange(post);
                Intrinsics.checkNotNullExpressionValue(editable, "editableText");
                len = SpannableKt.insertVariableSpan(varName, context, len, editable);
            }
            // Whatever text follows the last reference is appended without a span.
            editable.insert(len, text);
        }
        Intrinsics.checkNotNullExpressionValue(editable, "editableText");
        return editable;
    }
}
