/*
 * Shows one display row of HorzScrollListView as a row of single-line text cells and hands out the
 * values behind them. bind reuses the cells already present, adding or removing from the end so
 * there is one TextView per column, and tags each with its column so a touch can be mapped back to
 * a column. Values are read from the row's JSON by db name, so record and summary rows show alike.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.garvalio.DimenIds;

import org.json.JSONObject;

import java.util.List;

/**
 * A row of a list of records: one cell (tagged with its ColumnField) for each column. The row's
 * tag is the record's id (Long); a group's heading row has none.
 */
public class ListColumn extends CellView {

    /**
     * MODE_BREAK for a group heading; record and summary rows are normal.
     */
    private ColumnMode.Mode mode = ColumnMode.Mode.MODE_NORMAL;
    /**
     * null for a heading row.
     */
    private JSONObject values;

    public ListColumn(Context context) {
        super(context);
        setMinimumHeight(getResources().getDimensionPixelSize(DimenIds.listRowHeight));
    }

    void bind(HorzScrollListView.Row row, List<ColumnField> columns, int offset, int position) {
        mode = row.mode;
        values = row.values;
        // Summary rows carry no id either, so their tag is null as well.
        setTag(row.id);
        // The position in the display rows, which the list's selection is compared with.
        setCursorPos(position);
        setColumns(columns);
        setOffset(offset);
        // Cells are removed from the end, so the remaining cells keep their column order.
        while (getChildCount() > columns.size()) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < columns.size()) {
            TextView cell = new TextView(getContext());
            cell.setSingleLine(true);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setGravity(Gravity.CENTER_VERTICAL);
            // Padding of 6 dp: a density of 2.0 gives 12 pixels on each side.
            int pad = Math.round(6 * getResources().getDisplayMetrics().density);
            cell.setPadding(pad, pad, pad, pad);
            addView(cell);
        }
        boolean heading = mode == ColumnMode.Mode.MODE_BREAK;
        for (int i = 0; i < columns.size(); i++) {
            ColumnField field = columns.get(i);
            TextView cell = (TextView) getChildAt(i);
            cell.setTag(field);
            cell.setTypeface(heading ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // A heading shows its label in the first cell only; a collapsed column keeps its cell
            // but shows no text.
            cell.setText(heading ? (i == 0 ? row.label : "")
                    : field.isCollapsed() ? "" : field.format(value(field)));
        }
    }

    private String value(ColumnField field) {
        return values == null || values.isNull(field.getDbName()) ? null : values.optString(field.getDbName(), null);
    }

    public ColumnMode.Mode getMode() {
        return mode;
    }

    /** The row's cell of the column; null without a column. */
    public ColumnCursor cursorFor(ColumnField field) {
        // For a heading row the value is null, since it has no values.
        return field == null ? null : new ColumnCursor(field, getCursorPos(), value(field));
    }
}
