/*
 * Builds its equation once, at construction, passing itself to the parser so the fields the
 * equation reads report their changes here. Each main-phase change evaluates the parsed root as
 * text or as a number and writes the result into the target field with a UI update. A parse or
 * validation fault sets valid to false for good, so no later change recomputes.
 */
package com.garvalio.runtime;

import android.util.Log;

import com.garvalio.common.ItemDataSet;
import com.garvalio.data.FormContext;
import com.garvalio.equation.EntryView;
import com.garvalio.equation.EquationParser;
import com.garvalio.equation.ParseInput;
import com.garvalio.formula.node.EquationNode;
import com.garvalio.formula.node.EvalContext;
import com.garvalio.formula.node.FieldNode;

/**
 * A field whose value comes from an equation over the record's other fields and the group's
 * variables: parsed once through
 * EquationParser, which has the fields it reads tell this one of their changes, and evaluated
 * again on each change. A faulty equation leaves the field as it is.
 */
class CalculatedField implements ItemDataSet, EvalContext {
    private final CommandSource source;
    private final DataEvent target;
    private final EntryView type;
    private final EquationParser parser;
    private final boolean valid;

    CalculatedField(FormContext context, CommandSource source, DataEvent target, String equation) {
        this.source = source;
        this.target = target;
        // The math type of the target's entry type chooses text or numeric evaluation below.
        this.type = target.getEntryType().getMathType();
        this.parser = new EquationParser(source, GroupVarManager.INSTANCE.getVariables(context.groupAccess));
        boolean parsed;
        // A thrown IllegalArgumentException and a non-null fault from validateEquation both end up
        // only logged, with valid false.
        try {
            parser.parseInto(this, DataEvent.EventPhase.MAIN, new ParseInput(equation, type));
            String fault = parser.validateEquation(parser.getRootNode());
            parsed = fault == null;
            if (!parsed) {
                Log.d("SF", "Equation of " + target.getKey() + ": " + fault);
            }
        } catch (IllegalArgumentException e) {
            Log.d("SF", "Equation of " + target.getKey() + ": " + e.getMessage());
            parsed = false;
        }
        valid = parsed;
    }

    @Override
    public void onDataChanged(FormContext formContext, boolean mainPhase, boolean initPhase) {
        // Changes outside the main phase never recompute the field.
        if (!valid || !mainPhase) {
            return;
        }
        String value;
        try {
            EquationNode root = parser.getRootNode();
            value = type == EntryView.TEXT ? root.evalString(formContext, this)
                    : EquationNode.formatNumber(root.evalNumber(formContext, this));
        } catch (ArithmeticException e) {
            // An arithmetic failure writes null, which empties the field rather than keeping its
            // old value.
            value = null;
        }
        target.getValue().setValue(formContext, value, DataEvent.EventMode.UPDATE_UI);
    }

    @Override
    public FieldNode currentField() {
        return null;
    }

    @Override
    public String fieldValue(String fieldName) {
        DataEvent event = source.findEvent(fieldName);
        // An unknown field name and an empty value both come back as null.
        return event == null || event.getValue().isEmpty() ? null : event.getValue().getStringValue();
    }

    @Override
    public void setFlagged(boolean flagged) {
    }
}
