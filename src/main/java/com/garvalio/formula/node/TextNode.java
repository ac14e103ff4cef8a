/*
 * Holds a literal text value in a parsed equation. It writes itself back wrapped in curly quotes,
 * evaluates to its raw string, and hands that string to parseNumber for numeric use. resolve
 * returns the node itself, so there is nothing left to look up.
 */
package com.garvalio.formula.node;

import com.garvalio.data.FormContext;
import com.garvalio.equation.EntryView;
import com.garvalio.equation.Equation;
import com.garvalio.equation.Inserter;
import com.garvalio.util.IndentKt;

/** Quoted text in an equation. */
public class TextNode extends EquationNode {
    public static final char QUOTE_OPEN = '\u201c';
    public static final char QUOTE_CLOSE = '\u201d';

    private final String value;

    public TextNode(String value) {
        this.value = value;
    }

    @Override
    public void writeTo(Inserter inserter, Equation equation, boolean inFunction, EntryView parent) {
        inserter.insertText(equation, QUOTE_OPEN + value + QUOTE_CLOSE, parent);
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        IndentKt.appendIndent(sb, "TEXT= " + value, indent);
    }

    @Override
    public EquationNode resolve() {
        return this;
    }

    @Override
    public boolean isTrue(FormContext formContext, EvalContext tokenCaller) {
        // Truth depends only on length: "0" or "false" (length above zero) are true, and only the
        // empty string is false.
        return value.length() > 0;
    }

    @Override
    public boolean isText() {
        return true;
    }

    @Override
    public String getPlainText() {
        return null;
    }

    @Override
    public String evalString(FormContext formContext, EvalContext tokenCaller) {
        return value;
    }

    @Override
    public double evalNumber(FormContext formContext, EvalContext tokenCaller) {
        return parseNumber(value);
    }
}
