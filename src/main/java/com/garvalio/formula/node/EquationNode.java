package com.garvalio.formula.node;

import com.garvalio.data.FormContext;
import com.garvalio.equation.EntryView;
import com.garvalio.equation.Equation;
import com.garvalio.equation.Inserter;
import com.garvalio.util.IndentKt;

import java.util.Locale;

/**
 * A node of a parsed equation: a value, an operator, a function call or a bracketed part. It
 * writes itself back into an equation text, and evaluates as text, number or condition.
 */
public abstract class EquationNode {

    /** Writes the node at the equation's cursor through the inserter. */
    public abstract void writeTo(Inserter inserter, Equation equation, boolean inFunction, EntryView parent);

    public abstract void dump(StringBuilder sb, int indent);

    /** The node that gives this node's value. */
    public abstract EquationNode resolve();

    public abstract boolean isTrue(FormContext formContext, EvalContext tokenCaller);

    public abstract boolean isText();

    /** A message this node stands for instead of a value (an equation fault); null for none. */
    public abstract String getPlainText();

    public abstract String evalString(FormContext formContext, EvalContext tokenCaller);

    public abstract double evalNumber(FormContext formContext, EvalContext tokenCaller);

    /** The fault text of this node; null when it has none. */
    public String getNodeText() {
        return getPlainText();
    }

    public static void dumpArgument(ArgumentNode argument, StringBuilder sb, int indent) {
        if (argument == null) {
            IndentKt.appendIndent(sb, "(none)", indent);
        } else {
            argument.dump(sb, indent);
        }
    }

    /** A number as an equation shows it: whole numbers without decimals, others as they are. */
    public static String formatNumber(double value) {
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
            return String.format(Locale.US, "%d", (long) value);
        }
        return String.valueOf(value);
    }

    /** Reads text as a number; a fault when it is none. */
    public static double parseNumber(String text) {
        if (text == null || text.trim().length() == 0) {
            throw new ArithmeticException("No value");
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new ArithmeticException("Unable to parse " + text);
        }
    }
}
