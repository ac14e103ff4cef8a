package com.garvalio.forms.views;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;

import com.garvalio.ResourceIds;
import com.garvalio.data.FormContext;
import com.garvalio.data.table.ListDataSource;
import com.garvalio.data.table.ListSnapshot;
import com.garvalio.dialogs.ItemPickerDialog;
import com.garvalio.reports.ColumnSettings;
import com.garvalio.views.BtnRowView;
import com.garvalio.views.ChartView;
import com.garvalio.views.ColumnCursor;
import com.garvalio.views.ColumnField;
import com.garvalio.views.HorzScrollListView;
import com.garvalio.views.ListColumn;
import com.garvalio.views.popup.PopupView;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list's table: a row of column buttons over the records' rows, or, in its place, a chart of
 * the charted columns. Columns can be hidden and shown again, pinned left or right, collapsed and
 * stretched to fill the width.
 */
public class TableView extends LinearLayout {

    /** Whether the table keeps a margin above its header. */
    public enum Margin {
        TOP_MARGIN, NO_TOP_MARGIN
    }

    /** Whether a printed table may break its columns over pages. */
    public enum BreakMode {
        ALLOW_BREAK_COLUMN, NO_BREAK_COLUMN
    }

    /** The screen that shows the table: it gets the taps on popup items of the table. */
    public interface Listener {
        void onItemClick(PopupView.Item item, View button);
    }

    /** Told when the rows of a load are shown, with the load's errors, or when it was dropped. */
    public interface LoadListener extends InsertPolicy {
        void onLoaded(List<String> errors);

        void onCancelled();

        @Override
        default void onSkip() {
            onCancelled();
        }
    }

    /** Told whether the rows a load built went into the table or were skipped. */
    public interface InsertPolicy {
        void onSkip();

        void onLoaded(List<String> errors);
    }

    /** Gets a tap on a record's value: the row, the value's cell and the record's id. */
    public interface ItemClickListener {
        void handleClick(ListColumn row, ColumnCursor cell, Long recordId);
    }

    private final BtnRowView header;
    private final HorzScrollListView listView;
    private ChartView chartView;
    private TablePresenter presenter;
    private ListSnapshot adapter;
    private Cursor tableModel;
    private final List<ColumnField> columns = new ArrayList<>();
    private final Set<ColumnField> hidden = new HashSet<>();
    private ColumnField sizingColumn;

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new BtnRowView(context);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView = new HorzScrollListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        chartView = findViewById(ResourceIds.chartView);
        if (chartView == null) {
            chartView = new ChartView(getContext(), null);
            chartView.setId(ResourceIds.chartView);
            addView(chartView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        chartView.setVisibility(GONE);
    }

    private ChartView chart() {
        if (chartView == null) {
            onFinishInflate();
        }
        return chartView;
    }

    public void setPresenter(TablePresenter presenter) {
        this.presenter = presenter;
    }

    public TablePresenter getPresenter() {
        return presenter;
    }

    public void removeTopMargin() {
        setPadding(getPaddingLeft(), 0, getPaddingRight(), getPaddingBottom());
    }

    public void setOnItemTouchListener(HorzScrollListView.OnItemTouchListener listener) {
        listView.setOnItemTouchListener(listener);
    }

    public void setButtonRowOnClickListener(View.OnClickListener listener) {
        header.setButtonListener(listener);
    }

    public BtnRowView getBtnRowView() {
        return header;
    }

    public HorzScrollListView getListView() {
        return listView;
    }

    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    /** The records the table shows now. */
    public ListSnapshot getTableViewAdapter() {
        return adapter;
    }

    public void setTableViewAdapter(ListSnapshot adapter) {
        this.adapter = adapter;
    }

    /** Shows the records (columns _id and data, the values as JSON). */
    public void setTableModel(Cursor cursor) {
        tableModel = cursor;
        listView.setRows(cursor);
        if (chart().getVisibility() == VISIBLE) {
            chart().setRows(cursor);
        }
    }

    /** The columns of the list, shown ones and hidden ones. */
    public void setColumns(List<ColumnField> fields) {
        columns.clear();
        hidden.clear();
        if (fields != null) {
            columns.addAll(fields);
            for (ColumnField field : fields) {
                if (field.getSettings().isHidden()) {
                    hidden.add(field);
                }
            }
        }
        refreshColumns();
    }

    private List<ColumnField> visibleColumns() {
        List<ColumnField> shown = new ArrayList<>();
        for (ColumnSettings.Position position : new ColumnSettings.Position[]{ColumnSettings.Position.FIXED_LEFT,
                ColumnSettings.Position.FLOATING, ColumnSettings.Position.FIXED_RIGHT}) {
            for (ColumnField field : columns) {
                if (!hidden.contains(field) && field.getPosition() == position) {
                    shown.add(field);
                }
            }
        }
        for (ColumnField field : columns) {
            if (!hidden.contains(field) && !shown.contains(field)) {
                shown.add(field);
            }
        }
        return shown;
    }

    /** Shows the columns again after a change of which are shown or where. */
    public void refreshColumns() {
        List<ColumnField> shown = visibleColumns();
        listView.setColumns(shown, header);
        chart().setFields(chartedColumns());
        invalidate();
    }

    private List<ColumnField> chartedColumns() {
        List<ColumnField> charted = new ArrayList<>();
        for (ColumnField field : visibleColumns()) {
            if (field.isCharted()) {
                charted.add(field);
            }
        }
        return charted;
    }

    public List<ColumnField> getHiddenFields() {
        List<ColumnField> fields = new ArrayList<>();
        for (ColumnField field : columns) {
            if (hidden.contains(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    public boolean hasHiddenFields() {
        return !getHiddenFields().isEmpty();
    }

    /** Shows the picked hidden columns again, after the column (at the end when null). */
    public void showFields(FormContext context, List<ItemPickerDialog.SelectableItem> items, ColumnField column) {
        int at = column != null ? columns.indexOf(column) + 1 : columns.size();
        for (ItemPickerDialog.SelectableItem item : items) {
            if (item instanceof ItemPickerDialog.FormEntryItem) {
                ColumnField field = ((ItemPickerDialog.FormEntryItem) item).item;
                hidden.remove(field);
                int index = columns.indexOf(field);
                if (index >= 0) {
                    columns.remove(index);
                    if (index < at) {
                        at--;
                    }
                }
                at = Math.max(0, Math.min(at, columns.size()));
                columns.add(at++, field);
            }
        }
        refreshColumns();
    }

    /** Takes the column off the table; it stays among the hidden ones. */
    public void removeColumn(ColumnField field) {
        hidden.add(field);
        if (field == sizingColumn) {
            sizingColumn = null;
        }
    }

    public void setPosition(ColumnField field, ColumnSettings.Position position) {
        field.setPosition(position);
        refreshColumns();
    }

    /** The column widens to take the width the others leave. */
    public void setSizingColumn(ColumnField field) {
        sizingColumn = field;
        int used = 0;
        for (ColumnField column : visibleColumns()) {
            used += column.getCurrentWidth();
        }
        int spare = listView.getWidth() - used;
        if (spare > 0) {
            field.setWidth(field.getCurrentWidth() + spare);
        }
        listView.applyColumn(field);
        invalidate();
    }

    /** Shows the column collapsed or open, as it is set now. */
    public void toggleCollapsed(ColumnField field) {
        listView.applyColumn(field);
    }

    public void showChart() {
        header.setVisibility(GONE);
        listView.setVisibility(GONE);
        ChartView chart = chart();
        chart.setVisibility(VISIBLE);
        chart.setFields(chartedColumns());
        if (adapter != null) {
            chart.setInit(adapter);
        } else {
            chart.setRows(tableModel);
        }
    }

    public void showList() {
        chart().setVisibility(GONE);
        header.setVisibility(VISIBLE);
        listView.setVisibility(VISIBLE);
    }

    public void refreshChart() {
        chart().setFields(chartedColumns());
    }

    /** After printing, shows the records the table held again. */
    public void finishRender() {
        listView.setRows(tableModel);
        requestLayout();
        invalidate();
    }

    /** Lets go of the records shown, as when the screen stops. */
    public void stopLoading() {
        if (adapter != null) {
            adapter.close();
            adapter = null;
        }
        tableModel = null;
        listView.setRows(null);
    }
}
