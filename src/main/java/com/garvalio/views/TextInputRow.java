/*
 * Builds a vertical row with a label above one line holding a single-line input and an OK button,
 * and sends both a button tap and the keyboard's done action to the same listener. Callers read
 * the trimmed text with getEditTextValue, replace it with setText, and open the keyboard with
 * focusInput. setEditEnabled switches the input and the button together, and the button's enabled
 * state also decides whether the done key reaches the listener.
 */
package com.garvalio.views;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row to type a new name: a label, an input with a hint, and a button; the button (or the
 * keyboard's done key) calls the listener.
 */
public class TextInputRow extends LinearLayout {

    private final EditText input;
    private final Button button;

    public TextInputRow(Context context, String text, int labelRes, int hintRes, final View.OnClickListener listener) {
        super(context);
        setOrientation(VERTICAL);
        // An 8 dp padding converted to pixels; at density 2.0 this gives 16 px on every side.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        TextView label = new TextView(context);
        label.setText(labelRes);
        addView(label);

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(HORIZONTAL);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(hintRes);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (text != null) {
            input.setText(text);
        }
        button = new Button(context);
        button.setText(android.R.string.ok);
        button.setOnClickListener(listener);
        // The done key calls the listener with the button as its view, so the listener cannot tell
        // the two paths apart; while the button is disabled the key is not consumed and nothing is
        // called.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && button.isEnabled()) {
                listener.onClick(button);
                return true;
            }
            return false;
        });
        // Zero width with weight 1 makes the input take all the width the button leaves.
        line.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        line.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getEditTextValue() {
        // Trimmed, so "  abc " reads as "abc" and an all-blank input reads as "".
        return input.getText().toString().trim();
    }

    public void setText(CharSequence text) {
        input.setText(text);
        // Moves the cursor to the end of the new text.
        input.setSelection(input.getText().length());
    }

    /** Puts the cursor in the input and opens the keyboard. */
    public void focusInput() {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the service is not available the input still gets focus, but no keyboard is shown.
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void setEditEnabled(boolean enabled) {
        input.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
