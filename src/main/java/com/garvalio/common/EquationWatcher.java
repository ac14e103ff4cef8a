package com.garvalio.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.garvalio.equation.EntryView;
import com.garvalio.equation.Inserter;

/**
 * Watches the equation editor. Edits the keypad makes are bracketed by beginEdit and endEdit and
 * left alone; any other change to the text (typing, paste) is loaded again through the inserter,
 * so the equation's spans match its text, and the caret is kept.
 */
public class EquationWatcher implements TextWatcher {
    private final Inserter inserter;
    private final EditText editor;
    private final EntryView type;
    private boolean editing;

    public EquationWatcher(Inserter inserter, EditText editor, EntryView type) {
        this.inserter = inserter;
        this.editor = editor;
        this.type = type;
    }

    public void beginEdit() {
        editing = true;
    }

    public void endEdit() {
        editing = false;
    }

    /** True between beginEdit and endEdit. */
    public boolean isEditing() {
        return editing;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) {
            return;
        }
        int caret = editor.getSelectionStart();
        editing = true;
        try {
            inserter.loadScript(s, s.toString(), type);
        } finally {
            editing = false;
        }
        editor.setSelection(Math.max(0, Math.min(caret, s.length())));
    }
}
