package com.garvalio.equation;

/** The text of an equation and the kind of value it must give. */
public class ParseInput {
    private final String formula;
    private final EntryView type;

    public ParseInput(String formula, EntryView type) {
        this.formula = formula == null ? "" : formula;
        this.type = type;
    }

    public String getFormula() {
        return formula;
    }

    public EntryView getType() {
        return type;
    }
}
