/*
 * Builds the rows for choosing a saved list of the command's form and remembers which row matches
 * the value chosen before. The form guid and database access are taken from the task once, when
 * the loader is made. load returns a Single that does the query on the io scheduler only once it
 * is subscribed, and that run resets and then sets the selection. hasSelection and getSelected
 * therefore reflect the last run that got to its rows.
 */
package com.garvalio.params;

import android.database.Cursor;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.command.CommandParam;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.DbReportDao;
import com.garvalio.util.SpannableKt;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Lists the saved lists (reports) of the command's form for a report parameter, after a header
 * row, and finds the one chosen before.
 */
public class ReportLoader {
    private final GroupAccess group;
    private final String formGuid;
    /**
     * Written by each run of load; null before any run and when no row matched.
     */
    private ReportParam selected;

    public ReportLoader(CommandTask context) {
        this.group = context.getGroupAccess();
        this.formGuid = context.getGuid();
    }

    /** Reads the lists in the background; current (may be null) is selected when it is among them. */
    public Single<List<ListItem<ReportParam>>> load(final ReportParam current) {
        return Single.fromCallable(() -> {
            List<ListItem<ReportParam>> items = new ArrayList<>();
            // The header row carries no value, so it cannot be chosen.
            items.add(new ListItem<ReportParam>(null, null, SpannableKt.createErrorSpan("Saved Lists"), true,
                    DrawableIds.list_header, -1, DrawableIds.header_style));
            // Cleared first, so a run that matches nothing does not keep an earlier run's
            // selection.
            selected = null;
            // Takes only rows of the report kind for this form, sorted by title ignoring case, so
            // "apple" comes before "Banana".
            Cursor c = group.getDb().rawQuery("SELECT guid, title FROM reports WHERE form_guid = ? AND kind = ?"
                    + " ORDER BY title COLLATE NOCASE", new String[]{formGuid, Integer.toString(DbReportDao.KIND_REPORT)});
            try {
                while (c.moveToNext()) {
                    // Rows with a null or empty title are skipped and can never be selected.
                    if (TextUtils.isEmpty(c.getString(1))) {
                        continue;
                    }
                    ReportParam param = new ReportParam(CommandParam.REPORT, false, c.getString(0), c.getString(1));
                    // Matching uses ReportParam.equals; a null current matches no row.
                    boolean isSelected = param.equals(current);
                    if (isSelected) {
                        selected = param;
                    }
                    items.add(new ListItem<ReportParam>(param, param.getName(), isSelected, CommandParam.REPORT, -1, -1));
                }
            } finally {
                // Closed in finally, so a failure while reading rows still frees the cursor.
                c.close();
            }
            return items;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * True only after a run of load found the earlier value among the rows.
     */
    public boolean hasSelection() {
        return selected != null;
    }

    public ReportParam getSelected() {
        return selected;
    }
}
