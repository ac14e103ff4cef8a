package com.garvalio.views.cells;

import android.view.View;

import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.FormContext;
import com.garvalio.records.RecordTransaction;
import com.garvalio.runtime.DataEvent;
import com.garvalio.runtime.NativeData;
import com.garvalio.views.CellView;
import com.garvalio.views.ColumnCursor;
import com.garvalio.views.ColumnField;

/**
 * The action of a tapped cell of a list of records that is done in the list itself: a checkbox
 * cell of an unlocked column is ticked or cleared in its record.
 */
public final class CellActionHandler {

    private CellActionHandler() {
    }

    /**
     * Does the cell's action on the row's record and then runs done; false when the cell has
     * none (the screen then opens the record).
     */
    public static boolean handle(FormContext context, RecordTransaction record, View table, int flags,
                                 PopupViewLayout popup, CellView cell, ColumnCursor cursor, Runnable done) {
        if (record == null || cursor == null || record.getRecordId() < 0) {
            return false;
        }
        ColumnField field = cursor.getField();
        if (field.isLocked() || !field.getSettings().getEntryType().isCheckbox()) {
            return false;
        }
        DataEvent event = record.findEvent(field.getDbName());
        if (event == null) {
            return false;
        }
        NativeData value = event.getValue();
        value.setField(context, "1".equals(value.getStringValue()) ? "0" : "1", DataEvent.EventMode.NO_UPDATE_UI);
        record.saveTo(context);
        done.run();
        return true;
    }
}
