/*
 * Wraps one node so that a function argument can be passed as the node itself. Every evaluation
 * and writing call forwards to the wrapped node. resolve, however, returns the wrapper, not the
 * wrapped node's result.
 */
package com.garvalio.formula.node;

import com.garvalio.data.FormContext;
import com.garvalio.equation.EntryView;
import com.garvalio.equation.Equation;
import com.garvalio.equation.Inserter;
import com.garvalio.util.IndentKt;

/** A function argument that names a field itself rather than its value. */
public class ArgumentNodeHolder extends EquationNode {
    private final EquationNode node;

    public ArgumentNodeHolder(EquationNode node) {
        this.node = node;
    }

    /**
     * The wrapped node as given, for callers that need it instead of its value.
     */
    public EquationNode node() {
        return node;
    }

    @Override
    public void writeTo(Inserter inserter, Equation equation, boolean inFunction, EntryView parent) {
        node.writeTo(inserter, equation, inFunction, parent);
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        IndentKt.appendIndent(sb, "Holder", indent);
        node.dump(sb, indent + 2);
    }

    /**
     * Returns itself rather than node.resolve(), so the wrapper survives resolution and stays
     * recognisable as a holder.
     */
    @Override
    public EquationNode resolve() {
        return this;
    }

    @Override
    public boolean isTrue(FormContext formContext, EvalContext tokenCaller) {
        return node.isTrue(formContext, tokenCaller);
    }

    @Override
    public boolean isText() {
        return node.isText();
    }

    @Override
    public String getPlainText() {
        return node.getPlainText();
    }

    @Override
    public String evalString(FormContext formContext, EvalContext tokenCaller) {
        return node.evalString(formContext, tokenCaller);
    }

    @Override
    public double evalNumber(FormContext formContext, EvalContext tokenCaller) {
        return node.evalNumber(formContext, tokenCaller);
    }
}
