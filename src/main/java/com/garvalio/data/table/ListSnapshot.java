package com.garvalio.data.table;

import android.database.Cursor;

import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.forms.views.TableView;
import com.garvalio.records.RecordTransaction;
import com.garvalio.runtime.CommandSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rows of a form's list as one query gave them (columns _id and data, the record's values as
 * JSON), the row the list is on and the first one shown, and the values edited in the list until
 * they are written back.
 */
public class ListSnapshot implements ListDataSource {

    private final FormContext context;
    private final Form2 form;
    private final CommandSource.Token loadToken;
    private Cursor rows;
    private int position;
    private int firstVisible;
    private final Map<Long, JSONObject> edits = new LinkedHashMap<>();
    private String listGuid;
    private JSONArray columns;
    private boolean rebuildColumns;

    public ListSnapshot(FormContext context, Form2 form, CommandSource.Token loadToken) {
        this.context = context;
        this.form = form;
        this.loadToken = loadToken;
    }

    /** What the query of this snapshot loads. */
    public CommandSource.Token getLoadToken() {
        return loadToken;
    }

    /** Takes the query's rows, closing the ones before. */
    public void setRows(Cursor rows) {
        if (this.rows != null && this.rows != rows) {
            this.rows.close();
        }
        this.rows = rows;
        position = Math.min(position, Math.max(0, getCount() - 1));
    }

    /** The rows the table shows. */
    public Cursor getTableModel() {
        return rows;
    }

    /** Makes this the data source of the table's rows, and gives the table the list's columns. */
    public void bindTo(TableView tableView) {
        ListSnapshot old = tableView.getTableViewAdapter();
        if (old != null && old != this) {
            old.close();
        }
        tableView.setTableViewAdapter(this);
        if (tableView.getPresenter() != null) {
            tableView.getPresenter().applyColumns(this);
        }
    }

    /** The list (guid) the rows are of and its columns (ColumnSettings JSON with their state). */
    public void setColumns(String listGuid, JSONArray columns, boolean rebuild) {
        this.listGuid = listGuid;
        this.columns = columns;
        rebuildColumns = rebuild;
    }

    public String getListGuid() {
        return listGuid;
    }

    public JSONArray getColumns() {
        return columns;
    }

    /** True when the table must take these columns even when it shows the same list. */
    public boolean isRebuildColumns() {
        return rebuildColumns;
    }

    public Form2 getForm() {
        return form;
    }

    @Override
    public int getCount() {
        return rows == null || rows.isClosed() ? 0 : rows.getCount();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setFirstVisible(int firstVisible) {
        this.firstVisible = firstVisible;
    }

    public int getFirstVisible() {
        return firstVisible;
    }

    /** The record id of a row, or -1 when there is no such row. */
    public long getRecordId(int row) {
        if (row < 0 || row >= getCount() || !rows.moveToPosition(row)) {
            return -1;
        }
        return rows.getLong(rows.getColumnIndexOrThrow("_id"));
    }

    /** A new record of the list's form: the list's buttons and menu run their commands on it. */
    @Override
    public RecordTransaction getRecord() {
        return context.openRecord(form, -1, CommandSource.LoadMode.LOAD_ALL_FIELDS, 0, "ListSnapshot");
    }

    /** Keeps a value edited in the list for the record until flush. */
    public void setValue(int row, String field, String value) throws JSONException {
        long id = getRecordId(row);
        if (id < 0) {
            return;
        }
        JSONObject record = edits.get(id);
        if (record == null) {
            record = form.loadRecord(id);
            if (record == null) {
                return;
            }
            edits.put(id, record);
        }
        record.put(field, value);
    }

    /** Writes the values edited in the list to their records. */
    public void flush() {
        for (Map.Entry<Long, JSONObject> e : edits.entrySet()) {
            form.saveRecord(e.getKey(), e.getValue());
        }
        edits.clear();
    }

    @Override
    public void close() {
        if (rows != null) {
            rows.close();
            rows = null;
        }
    }
}
