package com.garvalio.records;

import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.runtime.CommandSource;

/**
 * One record of a form opened from a list, with its values loaded, for the commands run on it.
 */
public class RecordTransaction extends CommandSource {

    public RecordTransaction(FormContext context, Form2 form, long recordId, LoadMode mode, String tag) {
        super(context, form, RunMode.OPEN_FULLY_NO_ERRORS, null, tag);
        if (recordId >= 0) {
            loadRecord(context, null, null, recordId, mode, 0, tag);
        }
    }
}
