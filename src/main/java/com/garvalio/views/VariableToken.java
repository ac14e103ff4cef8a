package com.garvalio.views;

/**
 * Where a "$`name`" variable reference sits in a text: start is the index of "$", end the index of
 * the closing "`". An empty token (start -1) means there is none.
 */
public class VariableToken {

    private final int start;
    private final int end;
    private final String name;

    public VariableToken(int start, int end, String name) {
        this.start = start;
        this.end = end;
        this.name = name;
    }

    public boolean isEmpty() {
        return start < 0;
    }

    public String getName() {
        return name;
    }

    /** The text before the reference. */
    public String before(CharSequence text) {
        return text.subSequence(0, start).toString();
    }

    /** The text after the reference. */
    public String after(CharSequence text) {
        return text.subSequence(end + 1, text.length()).toString();
    }
}
