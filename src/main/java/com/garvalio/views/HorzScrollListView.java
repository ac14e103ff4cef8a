/*
 * Turns a cursor of records into display rows and runs a sideways-scrolling, selectable list of
 * them. setRows fills records and setColumns sets the columns, and both end in sortRows, which
 * rebuilds rows (sorted records, group headings, summary rows), refits column widths, re-clamps
 * the offset and tells the adapter. The adapter binds each ListColumn to a row at the shared
 * offset, and setOffset pushes that same offset to every attached row and the header, so their
 * floating columns stay aligned. Touches split two ways: trackDrag takes sideways drags itself,
 * while taps and presses come back through makeEvent and handleGesture, which keep the selected
 * position and column.
 */
package com.garvalio.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvalio.common.ActivityObserver;
import com.garvalio.reports.ColumnSettings.Position;
import com.garvalio.reports.ValueType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a list of records (ListColumn) under a header row (BtnRowView), sorted and broken
 * into groups by the columns' settings, the summaries the columns show (totals ...) below them. A sideways drag scrolls the floating columns; a tap on a
 * row goes to the item touch listener with the column under it.
 */
public class HorzScrollListView extends ListViewGroup {

    /**
     * Called on a single tap of a row; field is the column of the tapped cell, or null when the
     * tap hit no cell.
     */
    public interface OnItemTouchListener {
        void onItemTouch(HorzScrollListView listView, ColumnField field, ListColumn row);
    }

    /** A row: a record (id and values) or a group's heading. */
    static final class Row {
        /**
         * The record's id from the _id column; null for heading and summary rows, which the
         * adapter reports as id -1.
         */
        final Long id;
        /**
         * Values keyed by each column's db name; null only for heading rows.
         */
        final JSONObject values;
        final ColumnMode.Mode mode;
        /**
         * The heading text of a group row; null for every other row.
         */
        final String label;

        Row(Long id, JSONObject values, ColumnMode.Mode mode, String label) {
            this.id = id;
            this.values = values;
            this.mode = mode;
            this.label = label;
        }
    }

    /**
     * Shown columns in order; setColumns keeps the list it is given, so later changes to that list
     * show here too.
     */
    private List<ColumnField> columns = new ArrayList<>();
    /**
     * Records in cursor order; the source for sorting, summaries and fitted widths.
     */
    private final List<Row> records = new ArrayList<>();
    /**
     * What the adapter shows: sorted records with heading rows between groups, then summary rows;
     * list positions index into this.
     */
    private final List<Row> rows = new ArrayList<>();
    private BtnRowView header;
    private OnItemTouchListener touchListener;
    private final int touchSlop;
    private final float cellTextSize;
    /**
     * Pixels the floating columns are scrolled left by, kept in range by setOffset.
     */
    private int offset;
    /**
     * Where the current gesture went down, and the x of the last drag step applied to the offset.
     */
    private float downX, downY, lastX;
    private boolean dragging;
    /**
     * Display position and column chosen by select; INVALID_POSITION and null when nothing is
     * selected.
     */
    private int selectedPos = INVALID_POSITION;
    private ColumnField selectedField;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            Long id = rows.get(position).id;
            return id == null ? -1 : id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is rebound, so each call must set all of a row's state, including
            // whether it is the selected one.
            ListColumn row = convertView instanceof ListColumn ? (ListColumn) convertView : new ListColumn(getContext());
            row.bind(rows.get(position), columns, offset, position);
            row.setActive(position == selectedPos, false);
            return row;
        }
    };

    public HorzScrollListView(Context context) {
        this(context, null);
    }

    public HorzScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Measured at the default size of a plain TextView, the size ListColumn's cells use, so
        // fitted widths match the drawn text.
        cellTextSize = new TextView(context).getTextSize();
        setAdapter(adapter);
    }

    /** The columns shown (in order), and the header row that shows their buttons. */
    public void setColumns(List<ColumnField> columns, BtnRowView header) {
        this.columns = columns;
        this.header = header;
        if (header != null) {
            header.setColumns(columns);
        }
        sortRows();
    }

    /** Takes the records (columns _id and data, the values as JSON) and shows them. */
    public void setRows(Cursor cursor) {
        records.clear();
        // A null, closed or empty cursor leaves no records; sortRows still runs, so the old rows
        // are cleared.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            // Throws if the cursor lacks an _id or data column.
            int idCol = cursor.getColumnIndexOrThrow("_id");
            int dataCol = cursor.getColumnIndexOrThrow("data");
            do {
                JSONObject values;
                try {
                    // A null or unparsable data value becomes an empty object, so all of that
                    // record's cells read as null.
                    values = cursor.isNull(dataCol) ? new JSONObject() : new JSONObject(cursor.getString(dataCol));
                } catch (JSONException e) {
                    values = new JSONObject();
                }
                records.add(new Row(cursor.getLong(idCol), values, ColumnMode.Mode.MODE_NORMAL, null));
            } while (cursor.moveToNext());
        }
        sortRows();
    }

    public void setOnItemTouchListener(OnItemTouchListener listener) {
        touchListener = listener;
    }

    /** The records in the columns' sort, a heading row before each group, the fitted widths. */
    private void sortRows() {
        final List<ColumnField> sorts = new ArrayList<>();
        for (ColumnField f : columns) {
            if (f.isSorted()) {
                sorts.add(f);
            }
        }
        // Sort columns apply in ascending sort index: the first decides, later ones only break
        // ties.
        sorts.sort((a, b) -> a.getSortIndex() - b.getSortIndex());
        List<Row> sorted = new ArrayList<>(records);
        // List.sort is stable, so records equal in every sort column keep cursor order, and with
        // no sort columns the cursor order stays as it is.
        sorted.sort((a, b) -> {
            for (ColumnField f : sorts) {
                int c = f.compare(value(a, f), value(b, f));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        rows.clear();
        String group = null;
        for (Row row : sorted) {
            // The group key joins each grouping sort column as "Title: group", such as "Region:
            // North, Size: Large"; non-grouping sort columns add nothing.
            StringBuilder label = new StringBuilder();
            for (ColumnField f : sorts) {
                if (f.getGrouping() != ColumnField.Grouping.NONE) {
                    label.append(label.length() > 0 ? ", " : "").append(f.getTitle()).append(": ")
                            .append(f.groupLabel(value(row, f)));
                }
            }
            // A heading goes in only when the key differs from the previous record's: keys A, A, B
            // give heading A, two rows, heading B, one row. An empty key adds no heading.
            if (label.length() > 0 && !label.toString().equals(group)) {
                group = label.toString();
                rows.add(new Row(null, null, ColumnMode.Mode.MODE_BREAK, group));
            }
            rows.add(row);
        }
        // One summary row per value type that at least one column enables, each computed over all
        // records rather than per group and stored under the column's db name, so ListColumn shows
        // it like a record.
        for (ValueType type : ValueType.values()) {
            JSONObject summary = new JSONObject();
            for (ColumnField f : columns) {
                if (f.getSettings().getEnabledTypes().contains(type)) {
                    List<String> values = new ArrayList<>();
                    for (Row row : records) {
                        values.add(value(row, f));
                    }
                    try {
                        summary.put(f.getDbName(), type.compute(values));
                    } catch (JSONException e) {
                        // A failed put is rethrown unchecked, ending the rebuild.
                        throw new IllegalStateException(e);
                    }
                }
            }
            if (summary.length() > 0) {
                rows.add(new Row(null, summary, ColumnMode.Mode.MODE_NORMAL, null));
            }
        }
        // Widths fit the widest formatted value among records only; headings and summaries are not
        // measured.
        Paint paint = new Paint();
        paint.setTextSize(cellTextSize);
        for (ColumnField f : columns) {
            float widest = 0;
            for (Row row : records) {
                widest = Math.max(widest, paint.measureText(f.format(value(row, f))));
            }
            f.setValuesWidth(Math.round(widest));
        }
        // The widths just changed the scrollable range, so the current offset is clamped again
        // before rebinding.
        setOffset(offset);
        adapter.notifyDataSetChanged();
        if (header != null) {
            header.requestLayout();
        }
    }

    private static String value(Row row, ColumnField f) {
        // A missing key and a JSON null both give null, so the callers see a single empty case.
        return row.values.isNull(f.getDbName()) ? null : row.values.optString(f.getDbName(), null);
    }

    private void setOffset(int offset) {
        // Before the first layout the view has no width, so the screen width is used instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int floating = CellView.widthAt(columns, Position.FLOATING);
        int room = width - CellView.widthAt(columns, Position.FIXED_LEFT) - CellView.widthAt(columns, Position.FIXED_RIGHT);
        // Clamps to 0..floating-room: width 1000 with fixed columns of 200 and 100 leaves room
        // 700; with 1500 of floating columns the offset stops at 800, and with only 500 it stays 0
        // because max is applied last.
        this.offset = Math.max(0, Math.min(offset, floating - room));
        // Only rows now attached are moved here; rows bound later take the offset from the
        // adapter.
        for (int i = 0; i < getChildCount(); i++) {
            ListColumn row = unwrap(getChildAt(i));
            if (row != null) {
                row.setOffset(this.offset);
            }
        }
        if (header != null) {
            header.setOffset(this.offset);
        }
    }

    private static ListColumn unwrap(View v) {
        if (v instanceof ListColumn) {
            return (ListColumn) v;
        }
        // A list child is either a ListColumn or a group holding exactly one ListColumn; anything
        // else gives null.
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 1 && ((ViewGroup) v).getChildAt(0) instanceof ListColumn) {
            return (ListColumn) ((ViewGroup) v).getChildAt(0);
        }
        return null;
    }

    /** Events name the ListColumn as row and its cell (tagged with the column) under the touch. */
    @Override
    protected GestureEvent makeEvent(GestureType type, int x, int y, int rawX, int rawY) {
        GestureEvent event = super.makeEvent(type, x, y, rawX, rawY);
        ListColumn row = event == null ? null : unwrap(event.getRow());
        if (row == null) {
            return event;
        }
        // Converts x from list to row coordinates: minus the child's left and, when the row sits
        // inside a wrapper, minus the row's left within it.
        View cell = row.cellAt(x - event.getRow().getLeft() - (row == event.getRow() ? 0 : row.getLeft()));
        // Presses and double taps off any cell are dropped; a single tap still goes through with
        // the row itself as cell, whose tag is the record id, so handleGesture finds no column.
        if (cell == null && type != GestureType.SINGLE_TAP_FINISH) {
            return null;
        }
        return new GestureEvent(type, this, row, cell != null ? cell : row, event.getPosition(), rawX, rawY);
    }

    /** Acts on a gesture of this list: a tap touches its row, a double tap or long press selects a cell. */
    public void handleGesture(GestureEvent event) {
        View cell = event.getCell();
        ColumnField field = cell != null && cell.getTag() instanceof ColumnField ? (ColumnField) cell.getTag() : null;
        ListColumn row = event.getRow() instanceof ListColumn ? (ListColumn) event.getRow() : null;
        switch (event.getType()) {
            case SINGLE_TAP_FINISH:
                if (row != null) {
                    // A tap selects the row alone, dropping any earlier column selection.
                    select(row.getCursorPos(), null);
                    if (touchListener != null) {
                        touchListener.onItemTouch(this, field, row);
                    }
                }
                break;
            case DOUBLE_TAP_FINISH:
            case LONG_PRESS:
                if (field != null) {
                    // Without a row the position is INVALID_POSITION, so only the column is
                    // selected.
                    select(row != null ? row.getCursorPos() : INVALID_POSITION, field);
                }
                break;
            case DRAGGING:
                clearSelection();
                break;
        }
    }

    private void select(int position, ColumnField field) {
        // The old selection is cleared first, while selectedPos still names it, so its row and
        // column lose their highlight.
        clearSelection();
        selectedPos = position;
        selectedField = field;
        restoreSelection();
    }

    /** Shows the selected row and column again. */
    public void restoreSelection() {
        if (selectedField != null) {
            selectedField.setFocused(true);
        }
        // getChildAt gives null for an index outside the attached children, so a row scrolled off
        // screen is skipped here; the adapter marks it when it is bound again.
        ListColumn row = unwrap(getChildAt(selectedPos - getFirstVisiblePosition()));
        if (row != null && selectedPos != INVALID_POSITION) {
            row.setActive(true, false);
        }
    }

    /** Drops the selected row and column. */
    public void clearSelection() {
        if (selectedField != null) {
            selectedField.setFocused(false);
        }
        ListColumn row = unwrap(getChildAt(selectedPos - getFirstVisiblePosition()));
        if (row != null && selectedPos != INVALID_POSITION) {
            row.setActive(false, true);
        }
        selectedPos = INVALID_POSITION;
        selectedField = null;
    }

    /** Scrolls sideways to the column and down to the row, then runs done. */
    public void scrollToColumn(ColumnField field, int position, Runnable done) {
        if (field.getPosition() == Position.FLOATING) {
            // Sums the widths of floating columns before field; fixed columns add nothing as they
            // do not scroll. Floating widths 120 and 80 before it give 200, then clamped by
            // setOffset.
            int x = 0;
            for (ColumnField f : columns) {
                if (f == field) {
                    break;
                }
                x += f.getPosition() == Position.FLOATING ? f.getDisplayWidth() : 0;
            }
            setOffset(x);
        }
        // position indexes the display rows, headings and summaries included.
        if (position >= 0 && position < rows.size()) {
            setSelection(position);
        }
        // done runs later on the UI thread, after the work this scroll queued.
        post(done);
    }

    /** Shows a column's changed title, width, place or collapse. */
    public void applyColumn(ColumnField field) {
        field.refresh();
        // A changed width or place alters the scrollable range, so the offset is clamped again.
        setOffset(offset);
        adapter.notifyDataSetChanged();
        if (header != null) {
            header.requestLayout();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag starts this returns true, taking the rest of the gesture from the children;
        // until then they see every event.
        return trackDrag(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return trackDrag(ev) || super.onTouchEvent(ev);
    }

    /** A sideways drag scrolls the floating columns (and tells the screen: DRAGGING). */
    private boolean trackDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is never consumed, so the list and its children still receive it.
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A drag begins only past the touch slop and more sideways than vertical: with
                // slop 16, moving 20 left and 5 down starts one, while 20 left and 30 down leaves
                // the list to scroll vertically.
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    // lastX restarts here so the distance covered inside the slop does not jump
                    // the offset.
                    lastX = ev.getX();
                    ActivityObserver.getBus().post(new GestureEvent(GestureType.DRAGGING, this, null, null,
                            INVALID_POSITION, (int) ev.getRawX(), (int) ev.getRawY()));
                }
                if (dragging) {
                    // Moving the finger 30 pixels left raises the offset by 30, bringing columns
                    // on the right into view.
                    setOffset(offset + Math.round(lastX - ev.getX()));
                    lastX = ev.getX();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A finished drag is reported as handled so its release is not taken as a tap.
                boolean was = dragging;
                dragging = false;
                return was;
            default:
                return dragging;
        }
    }
}
