package com.garvalio.params;

import android.content.Context;

import com.garvalio.command.Command;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.ScreenContext;

/**
 * What a parameter needs while its choices are loaded: the screen and the command being edited.
 */
public class CommandTask {
    private final ScreenContext screen;
    private final Command command;

    public CommandTask(ScreenContext screen, Command command) {
        this.screen = screen;
        this.command = command;
    }

    public Context getContext() {
        return screen.appContext;
    }

    public String getString(int resId) {
        return getContext().getString(resId);
    }

    public GroupAccess getGroupAccess() {
        return screen.group;
    }

    public FormContext getFormContext() {
        return screen instanceof FormContext ? (FormContext) screen : new FormContext(screen.appContext, screen.group);
    }

    public Command getCommand() {
        return command;
    }

    /** The guid of the form the command works on. */
    public String getGuid() {
        FormCommandData form = command.getForm();
        return form != null ? form.getFormId() : null;
    }
}
