package com.garvalio.data;

import android.database.Cursor;

import com.garvalio.runtime.CommandSource;

import java.util.List;

/**
 * A form loaded by {@link FormLoader}, ready to be opened on a screen.
 */
public class FormDb extends Form2 {

    FormDb(GroupAccess group, Cursor row) {
        super(group, row);
    }

    /** Opens the form's data set for a screen, as {@link #open} does. */
    public CommandSource openDataSet(FormContext context, CommandSource.RunMode mode, List<String> errors, String tag) {
        return open(context, mode, errors, tag);
    }
}
