package com.garvalio.data.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.common.EntryType;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLayout;
import com.garvalio.data.FormOptions;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.DbReportDao;
import com.garvalio.forms.views.TableView;
import com.garvalio.report.LoadMode;
import com.garvalio.reports.ColumnSettings;
import com.garvalio.runtime.CommandSource;

import io.reactivex.Single;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The query behind a form's list: the saved list it shows (a row of the reports table whose data
 * holds the "columns", each a ColumnSettings with the column's filter "where", sort and look, and
 * whether the joined (lookup) columns show), the filter and search words, and the records they
 * select. A list is made for the form when it has none.
 */
public class ReportAdapter {

    private final FormContext context;
    private final Form2 form;
    private final CommandSource source;
    private final FormLayout filter;
    private final List<String> errors;
    private final LoadMode.Token token;
    private final String listGuid;
    private final boolean created;
    private final JSONObject settings;
    private boolean joins;
    private boolean enabled = true;
    private FormOptions options;
    private final Set<String> cleared = new HashSet<>();

    public ReportAdapter(FormContext context, Form2 form, CommandSource source, String reportName, FormLayout filter,
                         TableView.BreakMode breakMode, List<String> errors, LoadMode.Token token) {
        this.context = context;
        this.form = form;
        this.source = source;
        this.filter = filter;
        this.errors = errors;
        this.token = token;
        GroupAccess group = form.getDb();
        String guid = TextUtils.isEmpty(reportName) ? DbReportDao.getDefaultGuid(group, form.getGuid()) : findList(reportName);
        created = guid == null;
        if (created) {
            guid = DbReportDao.insertReport(group, form.getGuid(), null);
            if (DbReportDao.getDefaultGuid(group, form.getGuid()) == null) {
                DbReportDao.setDefault(group, form.getGuid(), guid);
            }
        }
        listGuid = guid;
        settings = readSettings(guid);
        joins = token == LoadMode.Token.LOAD_VISIBLE_USE_REPORT_JOINS ? settings.optBoolean("joins", true)
                : token == LoadMode.Token.LOAD_ALL_SHOW_JOINS;
    }

    private SQLiteDatabase db() {
        return form.getDb().getDb();
    }

    /** The guid of the form's list whose guid or title is name, or null. */
    private String findList(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Cursor c = db().rawQuery("SELECT guid FROM reports WHERE form_guid = ? AND kind = ? AND (guid = ? OR title = ?)"
                + " ORDER BY guid = ? DESC", new String[]{form.getGuid(), Integer.toString(DbReportDao.KIND_REPORT), name, name, name});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private JSONObject readSettings(String guid) {
        Cursor c = db().rawQuery("SELECT data FROM reports WHERE guid = ?", new String[]{guid});
        try {
            return c.moveToFirst() && c.getString(0) != null ? new JSONObject(c.getString(0)) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        } finally {
            c.close();
        }
    }

    /** The list's columns: the saved ones, else one for each field; lookup columns hide without joins. */
    private JSONArray columnsOf(JSONObject data, boolean applyJoins) {
        JSONArray saved = data.optJSONArray("columns");
        JSONArray columns = new JSONArray();
        try {
            if (saved != null && saved.length() > 0) {
                for (int i = 0; i < saved.length(); i++) {
                    columns.put(new JSONObject(saved.getJSONObject(i).toString()));
                }
            } else {
                for (ColumnSettings column : ColumnSettings.forList(form, null)) {
                    columns.put(column.toJson());
                }
            }
            for (int i = 0; applyJoins && i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                if (!TextUtils.isEmpty(column.optString("lookupForm"))) {
                    column.put("hidden", !joins);
                }
            }
        } catch (JSONException e) {
            errors(e.getMessage());
        }
        return columns;
    }

    private void errors(String message) {
        if (errors != null) {
            errors.add("List of " + form.getTitle() + ": " + message);
        }
    }

    /** A snapshot of the list's rows, empty until a query is bound to it. */
    public ListSnapshot createSnapshot(CommandSource.Token loadToken) {
        ListSnapshot snapshot = new ListSnapshot(context, form, loadToken);
        snapshot.setColumns(listGuid, columnsOf(settings, true), token != LoadMode.Token.LOAD_VISIBLE_USE_REPORT_JOINS);
        return snapshot;
    }

    /**
     * The records of the list (reportName: another list's column filters) with the filter and the
     * column filters, holding all the words, sorted by the field tag (of type entryType) or by id.
     */
    public FormOptions buildQuery(List<String> words, String tag, EntryType entryType, String reportName,
                                  CommandSource.Token loadToken) {
        String other = TextUtils.isEmpty(reportName) ? null : findList(reportName);
        JSONArray conditions = new JSONArray();
        try {
            if (filter != null) {
                JSONArray filtered = new JSONObject(filter.getData()).optJSONArray("columns");
                for (int i = 0; filtered != null && i < filtered.length(); i++) {
                    conditions.put(filtered.get(i));
                }
            }
            JSONArray columns = columnsOf(other != null ? readSettings(other) : settings, false);
            for (int i = 0; i < columns.length(); i++) {
                if (!TextUtils.isEmpty(columns.getJSONObject(i).optString("where"))) {
                    conditions.put(columns.get(i));
                }
            }
            JSONObject selection = new JSONObject().put("columns", conditions);
            options = entryType != null && entryType.isNumeric()
                    ? new FormOptions(form.getGuid(), selection, tag, false, null) {
                        @Override
                        public String getOrderBy() {
                            return "CAST(" + fieldColumn(getSortField()) + " AS REAL), _id";
                        }
                    }
                    : new FormOptions(form.getGuid(), selection, tag, false, null);
        } catch (JSONException e) {
            errors(e.getMessage());
            options = new FormOptions(form.getGuid(), null, tag, false, null);
        }
        options.setDataSet(source);
        options.setWords(words);
        return options;
    }

    /** The records of the list holding all the words, for the commands run on them. */
    public FormOptions buildFilterQuery(List<String> words) {
        return buildQuery(words, null, null, null, CommandSource.Token.LOAD_ALL_NO_PICTURES);
    }

    /** Reads the records into the snapshot, here and now. */
    public void bindQuery(ListSnapshot snapshot, FormOptions query, GroupAccess group) {
        snapshot.setRows(query.query(group));
    }

    /** Reads the records into the snapshot when subscribed; true when done. */
    public Single<Boolean> executeQuery(ListSnapshot snapshot, FormOptions query, GroupAccess group) {
        return Single.fromCallable(() -> {
            bindQuery(snapshot, query, group);
            return true;
        });
    }

    /** The guid of the list shown. */
    public String getReportName() {
        return listGuid;
    }

    /** The guid of the list named name (guid or title); the list shown when there is none. */
    public String nameFor(String name) {
        String guid = findList(name);
        return guid != null ? guid : listGuid;
    }

    /** The guid of the list named name; the form's default list when there is none. */
    public String defaultNameFor(String name) {
        String guid = findList(name);
        if (guid == null) {
            guid = DbReportDao.getDefaultGuid(form.getDb(), form.getGuid());
        }
        return guid != null ? guid : listGuid;
    }

    /** Whether the column settings are written to the list. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Writes the columns (and the joins setting) to the list's data. */
    public void saveColumns(JSONArray columns) {
        if (!enabled) {
            return;
        }
        String before = settings.toString();
        try {
            settings.put("columns", columns).put("joins", joins);
        } catch (JSONException e) {
            errors(e.getMessage());
            return;
        }
        if (before.equals(settings.toString())) {
            return;
        }
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("data", settings.toString());
            db.update("reports", values, "guid = ?", new String[]{listGuid});
            db.execSQL("UPDATE reports SET version = version + 1 WHERE guid = ?", new Object[]{listGuid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The field's column filter was taken off: the next formatLayout drops the field's conditions. */
    public void clearFilter(String field) {
        cleared.add(field);
    }

    /**
     * The filter with the conditions of the list's columns in place of its own for those fields,
     * and without those of fields whose column filter was taken off.
     */
    public FormLayout formatLayout(FormLayout layout) {
        if (layout == null) {
            return null;
        }
        try {
            JSONArray columns = columnsOf(readSettings(listGuid), false);
            JSONArray merged = new JSONArray();
            JSONArray own = new JSONObject(layout.getData()).optJSONArray("columns");
            for (int i = 0; own != null && i < own.length(); i++) {
                JSONObject condition = own.getJSONObject(i);
                String field = condition.optString("field");
                int at = indexOf(columns, field);
                if ((at < 0 || TextUtils.isEmpty(columns.getJSONObject(at).optString("where"))) && !cleared.contains(field)) {
                    merged.put(condition);
                }
            }
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                if (!TextUtils.isEmpty(column.optString("where"))) {
                    merged.put(new JSONObject().put("field", column.optString("field"))
                            .put("type", column.optString("type")).put("where", column.optString("where")));
                }
            }
            JSONObject data = new JSONObject(layout.getData()).put("columns", merged);
            return new FormLayout(layout.getId(), layout.getGroupKey(), layout.getTitle(), data.toString());
        } catch (JSONException e) {
            errors(e.getMessage());
            return layout;
        }
    }

    private static int indexOf(JSONArray columns, String field) {
        for (int i = 0; i < columns.length(); i++) {
            if (field.equals(columns.optJSONObject(i).optString("field"))) {
                return i;
            }
        }
        return -1;
    }

    /** The query last built. */
    public FormOptions getOptions() {
        return options;
    }

    public LoadMode.ReportType getReportKind() {
        switch (DbReportDao.statusOf(form.getDb(), form.getGuid(), listGuid)) {
            case NAMED_DEFAULT:
            case NO_NAME_DEFAULT:
                return LoadMode.ReportType.REPORT_IS_SAVED_DEFAULT;
            case NAMED_SAVED:
                return LoadMode.ReportType.REPORT_IS_SAVED;
            default:
                return LoadMode.ReportType.REPORT_IS_TEMPORARY;
        }
    }

    /** True when the list was made by this load (the form had no such list). */
    public boolean hasChanges() {
        return created;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    /** True when the list has a column to export. */
    public boolean canExport() {
        return columnsOf(settings, false).length() > 0;
    }

    /** True when a column shows values of another form (a lookup). */
    public boolean hasJoins() {
        JSONArray columns = columnsOf(settings, false);
        for (int i = 0; i < columns.length(); i++) {
            if (!TextUtils.isEmpty(columns.optJSONObject(i).optString("lookupForm"))) {
                return true;
            }
        }
        return false;
    }

    public boolean isShowingJoins() {
        return joins;
    }

    public void setShowJoins(boolean joins) {
        this.joins = joins;
    }

    /** Deletes the form's other lists that have no title and are not its default. */
    public void clearTemporary() {
        db().delete("reports", "form_guid = ? AND kind = ? AND (title IS NULL OR title = '') AND state <> ? AND guid <> ?",
                new String[]{form.getGuid(), Integer.toString(DbReportDao.KIND_REPORT),
                        Integer.toString(DbReportDao.STATE_DEFAULT), listGuid});
    }
}
