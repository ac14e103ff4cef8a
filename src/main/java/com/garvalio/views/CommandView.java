package com.garvalio.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.StringIds;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.Command;
import com.garvalio.command.CommandParam;
import com.garvalio.params.ListBoxData;

import java.util.List;

/**
 * Shows a command for choosing it: the label of its kind, then a row for each parameter with its
 * value. Tapping a parameter row offers that parameter's choices; a command without a kind offers
 * the kinds it may take.
 */
public class CommandView extends LinearLayout {

    private Command command;

    public CommandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void bind(Command command) {
        this.command = command;
        removeAllViews();
        if (command == null) {
            return;
        }
        ButtonCommand type = command.getType();
        if (type == null) {
            addRow(getContext().getString(StringIds.pickCommand), v -> pickKind(getContext(), command, () -> bind(command)));
            return;
        }
        addRow(type.getLabel(getContext()), null);
        CommandParam[] params = type.getParams();
        for (int slot = 0; params != null && slot < params.length; slot++) {
            ListBoxData value = command.getParam(slot);
            int at = slot;
            addRow(params[slot].rowText(value), v -> command.chooseParam(at));
        }
    }

    public void setCommand(Command command) {
        bind(command);
    }

    public void show(Command command) {
        bind(command);
    }

    private void addRow(String text, View.OnClickListener click) {
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(LayoutIds.command_row, this, false);
        row.setText(text);
        if (click != null) {
            row.setOnClickListener(click);
        }
        addView(row);
    }

    /** Lists the kinds the command may take; the picked one is set up, then picked runs. */
    public static void pickKind(Context context, Command command, Runnable picked) {
        List<ButtonCommand> kinds = command.getAllowed();
        String[] labels = new String[kinds.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = kinds.get(i).getLabel(context);
        }
        new AlertDialog.Builder(context).setTitle(StringIds.pickCommand).setItems(labels, (dialog, which) -> {
            command.choose(kinds.get(which));
            picked.run();
        }).show();
    }
}
