/*
 * A text label that is its own click listener and, on a tap, shows the help string resource given
 * to setHelpRes in a dialog whose OK button just closes it.
 */
package com.garvalio.common;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A label that shows a help text when tapped.
 */
public class HelpTextView extends TextView implements View.OnClickListener {

    private int helpRes = -1;

    public HelpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setHelpRes(int helpRes) {
        this.helpRes = helpRes;
    }

    @Override
    public void onClick(View v) {
        // The start value -1, or any id of 0 or below, means no help is set, so a tap does
        // nothing.
        if (helpRes > 0) {
            new AlertDialog.Builder(getContext())
                    .setMessage(helpRes)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
