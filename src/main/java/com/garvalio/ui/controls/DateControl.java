package com.garvalio.ui.controls;

import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.entry.DateEntryControl;
import com.garvalio.form.EntryData;
import com.garvalio.runtime.CommandSource;

/**
 * A date field of a running form: its date view shows the stored date, and the date picked on the
 * calendar screen comes back here by the field's name.
 */
public class DateControl extends DateEntryControl {

    public DateControl(FormContext formContext, EntryData entryData, FormDefinition definition,
                       CommandSource commandSource) {
        super(formContext, entryData, definition, commandSource);
    }

    /**
     * Stores the picked date (month counted from 0) and shows it when on the form; a missing part
     * (-1) clears the date.
     */
    public void setDate(int year, int month, int day) {
        if (year < 0 || month < 0 || day < 0) {
            setValue(null);
            if (getView() != null) {
                clearDateValue();
            }
        } else if (getView() != null) {
            setDateFields(year, month, day);
        } else {
            setDateValue(year, month, day);
        }
    }
}
