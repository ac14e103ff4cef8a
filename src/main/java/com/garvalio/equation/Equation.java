package com.garvalio.equation;

import android.text.Editable;
import android.text.SpannableStringBuilder;

/**
 * An equation being edited: its text and the kind of value it gives. The cursor is where the next
 * insertion goes; it starts at the end of the text and moves past each insertion.
 */
public class Equation {
    private final Editable text;
    private final EntryView type;
    private int cursor;

    public Equation(CharSequence text, EntryView type) {
        this.text = text instanceof Editable ? (Editable) text : new SpannableStringBuilder(text == null ? "" : text);
        this.type = type;
        this.cursor = this.text.length();
    }

    public Editable getText() {
        return text;
    }

    public EntryView getType() {
        return type;
    }

    public int cursorPosition() {
        return cursor;
    }

    public void setCursor(int position) {
        cursor = Math.max(0, Math.min(position, text.length()));
    }

    public int length() {
        return text.length();
    }

    /** Puts the text at the position and leaves the cursor after it; returns that position. */
    public int insert(int position, CharSequence inserted) {
        position = Math.max(0, Math.min(position, text.length()));
        text.insert(position, inserted);
        cursor = position + inserted.length();
        return cursor;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
