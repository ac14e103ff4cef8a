/*
 * Reads one field's or variable's value at evaluation time, with read choosing the source: an
 * event's value first, then the variable's native data or current text, else the context's text by
 * name. With an entry type, the text is loaded into a NativeData for typed conversion; without
 * one, the raw text is kept in lastText. evalString and evalNumber both refresh lastText, and
 * evalNumber also refreshes lastNumber; text() and number() return these. writeTo inserts the
 * field or variable reference back at the equation's cursor.
 */
package com.garvalio.formula.node;

import com.garvalio.common.EntryType;
import com.garvalio.data.FormContext;
import com.garvalio.equation.EntryView;
import com.garvalio.equation.Equation;
import com.garvalio.equation.Inserter;
import com.garvalio.runtime.DataEvent;
import com.garvalio.runtime.DataVariable;
import com.garvalio.runtime.NativeData;
import com.garvalio.util.IndentKt;

/**
 * A field or a group variable an equation reads. Its value comes from the record's field when the
 * equation was parsed for a record, from the variable, or else from the evaluation context by
 * name. The last value read stays available through text() and number().
 */
public class FieldNode extends EquationNode {
    private final String name;
    private final EntryView kind;
    private final EntryType entryType;
    private final DataVariable variable;
    private final DataEvent event;
    /**
     * Shared by evalString and evalNumber; for untyped fields read leaves the raw text here.
     */
    private String lastText;
    /**
     * Set only when evalNumber gets a value, so it holds the last number read successfully.
     */
    private double lastNumber;

    public FieldNode(String name, EntryView kind, EntryType entryType, DataVariable variable, DataEvent event) {
        this.name = name;
        this.kind = kind;
        this.entryType = entryType;
        this.variable = variable;
        this.event = event;
    }

    public String getName() {
        return name;
    }

    public boolean isVariable() {
        return variable != null;
    }

    /** The text the field held when last read. */
    public String text() {
        return lastText;
    }

    /** The number the field held when last read. */
    public double number() {
        return lastNumber;
    }

    /**
     * Returns null for untyped fields after storing their text in lastText, and callers then read
     * lastText. With no event, no variable and a null context, the text is null.
     */
    private NativeData read(EvalContext tokenCaller) {
        if (event != null) {
            return event.getValue();
        }
        String text;
        if (variable != null) {
            NativeData data = variable.getNativeData();
            if (data != null) {
                return data;
            }
            text = variable.getCurrentValue();
        } else {
            text = tokenCaller == null ? null : tokenCaller.fieldValue(name);
        }
        // Untyped: the text is kept raw for the callers, and no NativeData is built.
        if (entryType == null) {
            lastText = text;
            return null;
        }
        NativeData data = new NativeData(entryType, name);
        data.setFromString(text, false);
        return data;
    }

    @Override
    public void writeTo(Inserter inserter, Equation equation, boolean inFunction, EntryView parent) {
        // Variables and fields go through different inserter calls, each at the equation's current
        // cursor.
        if (variable != null) {
            inserter.insertVariable(equation, name, equation.cursorPosition(), kind, parent);
        } else {
            inserter.insertField(equation, name, null, equation.cursorPosition(), kind, parent);
        }
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        IndentKt.appendIndent(sb, (variable != null ? "Variable " : "Field ") + name + " " + kind, indent);
    }

    @Override
    public EquationNode resolve() {
        return this;
    }

    @Override
    public boolean isTrue(FormContext formContext, EvalContext tokenCaller) {
        // Text kinds are true when non-empty and other kinds when non-zero; a field without a
        // value makes evalNumber throw rather than read false.
        if (isText()) {
            String text = evalString(formContext, tokenCaller);
            return text != null && text.length() > 0;
        }
        return evalNumber(formContext, tokenCaller) != 0.0;
    }

    @Override
    public boolean isText() {
        // Only these three kinds count as text; every other kind is evaluated as a number.
        return kind == EntryView.TEXT_FIELD || kind == EntryView.PIC_FIELD || kind == EntryView.TEXT;
    }

    @Override
    public String getPlainText() {
        return null;
    }

    @Override
    public String evalString(FormContext formContext, EvalContext tokenCaller) {
        NativeData data = read(tokenCaller);
        // Only typed data overwrites lastText here; for untyped fields read has already set it.
        if (data != null) {
            lastText = data.getStringValue();
        }
        return lastText;
    }

    @Override
    public double evalNumber(FormContext formContext, EvalContext tokenCaller) {
        NativeData data = read(tokenCaller);
        Double value;
        if (data != null) {
            lastText = data.getStringValue();
            value = data.getNfDouble();
        } else {
            // Untyped text goes through parseNumber, so blank text throws "No value" and
            // non-numeric text throws "Unable to parse"; null text reaches the check below.
            value = lastText == null ? null : Double.valueOf(parseNumber(lastText));
        }
        // A missing value is a fault naming the field, not 0.
        if (value == null) {
            throw new ArithmeticException(name + " does not contain a value.");
        }
        lastNumber = value;
        return lastNumber;
    }
}
