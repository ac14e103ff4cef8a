package com.garvalio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvalio.command.Command;

/**
 * Shows a command: the label of its kind.
 */
public class CommandView extends TextView {

    public CommandView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(Command command) {
        setText(command == null || command.getType() == null ? "" : command.getType().getLabel(getContext()));
    }

    public void setCommand(Command command) {
        bind(command);
    }

    public void show(Command command) {
        bind(command);
    }
}
