/*
 * Represents a chosen query filter, by guid and display name, as a list-box parameter of kind
 * QUERY. QueryLoadTask reads the filters stored for the form's path in the background and passes
 * the callback a header, an "all" entry and one entry per filter. The choice is saved through
 * toJson or writeExtras, read back by fromJson or fromSavedJson, and turned into a FormLayout by
 * createQuery. A null guid stands for the "all" entry throughout.
 */
package com.garvalio.params;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvalio.App;
import com.garvalio.DrawableIds;
import com.garvalio.StringIds;
import com.garvalio.command.CommandParam;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLayout;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.DbReportDao;
import com.garvalio.runtime.query.QueryMode;
import com.garvalio.util.SpannableKt;
import com.garvalio.views.listBox.ListBoxListener;
import com.garvalio.views.listBox.ListItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryParam extends ListBoxData {
    public static final String TAG = null;
    final String filterName;
    final String filterGuid;

    public QueryParam(CommandParam kind, boolean showAlways, String guid, String name) {
        super(kind, showAlways);
        filterGuid = guid;
        filterName = name;
    }

    public static void appendDescription(FileOutputStream writer, int step, StringBuilder indent, List<String> params, JSONObject json) {
        // optString returns an empty string when filterName is missing, so the text ends right
        // after "QUERY: ".
        indent.append(" QUERY: " + json.optString("filterName"));
    }

    public static void startLoad(final CommandTask context, ListBoxData current, CommandParam param, final ListBoxData.ListBoxCallback callback) {
        new QueryParam.QueryLoadTask(context, callback).execute();
    }

    /**
     * Prefers filterGuid and falls back to the guid key when that is missing or empty; filterName
     * is mandatory, and the type must parse to QUERY.
     */
    public static QueryParam fromJson(final JSONObject json, boolean showAlways)
            throws JSONException {
        String typeName = json.getString("type");
        CommandParam type = CommandParam.parse(typeName, null);
        if (type == null || type != CommandParam.QUERY)
            throw new JSONException("QueryParam: Type not correct " + typeName);
        String guid = json.optString("filterGuid");
        if (TextUtils.isEmpty(guid))
            guid = json.optString("guid");
        String name = json.getString("filterName");
        return new QueryParam(type, showAlways, guid, name);
    }

    /**
     * A missing filterName means no filter was saved, so the name comes from the query_all string
     * and the guid is null. With a name present, a missing filterGuid reads as an empty string,
     * not null. The output of defaultJson has neither key, because JSONObject.put with a null
     * value removes the key, so it parses back to the all entry.
     */
    public static QueryParam fromSavedJson(CommandParam type, JSONObject json)
            throws JSONException {

        String filterName;
        String filterGuid;
        if (!json.has("filterName")) {
            filterName =
                    App.getInstance().getResources().getString(StringIds.query_all);
            filterGuid = null;
        } else {
            filterName = json.getString("filterName");
            filterGuid = json.optString("filterGuid");
        }

        return new QueryParam(type, true /*showAlways*/, filterGuid, filterName);
    }

    public static JSONObject defaultJson()
            throws JSONException {
        return new QueryParam(CommandParam.QUERY, true, null, null).toJson();
    }

    @Override
    public JSONObject toJson()
        throws JSONException {
        JSONObject json = super.baseJson();
        json.put("filterGuid", filterGuid);
        json.put("filterName", filterName);
        return json;
    }

    /**
     * filterName is always put, so a null name drops the key; filterGuid is written only when
     * non-empty, so an all entry saves without a guid.
     */
    @Override
    public void writeExtras(JSONObject json)
            throws JSONException {
        json.put("filterName", filterName);

        if (!TextUtils.isEmpty(filterGuid))
            json.put("filterGuid", filterGuid);
    }

    /**
     * Compares guids only, through ViewUtils.differs; hashCode returns 0 for a null guid so that
     * all entries hash alike.
     */
    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other != null && (other instanceof QueryParam))
            equal = !ViewUtils.differs(filterGuid, ((QueryParam)other).filterGuid);
        return equal;
    }

    @Override
    public int hashCode() {
        return filterGuid == null ? 0 : filterGuid.hashCode();
    }

    @Override
    public ListItem<? extends ListBoxData> toListItem(Context context, boolean isSelected) {
        throw new IllegalStateException("QueryParam needs makeListBoxItem");
    }

    @Override
    public String toString() {
        return "QueryParam " + filterName + " " + filterGuid;
    }

    public FormLayout createQuery(FormContext repository, String viewName,
            QueryMode mode) {
        return FormLayout.create(repository, viewName, filterGuid, null, TAG, mode);
    }

    public static class QueryLoadTask extends AsyncTask<Void, Void, List<ListItem<? extends ListBoxData>>> {
        private final ListBoxData.ListBoxCallback callback;
        private final GroupAccess repository;
        private final DbReportDao dataAccess;
        ListBoxListener.ListBoxItemCallback resultMode = null;
        private final String filterLabel;
        private final String filterNameValue;
        private final String emptyLabel;

        private final String guid;

        /**
         * The DAO is opened here when the task is built, and doInBackground closes it on every
         * branch.
         */
        public QueryLoadTask(final CommandTask context, ListBoxData.ListBoxCallback callback)
        {
            repository = context.getGroupAccess();
            dataAccess = DbReportDao.open(repository);
            this.callback = callback;
            filterLabel = context.getString(StringIds.query_header);
            filterNameValue = context.getString(StringIds.query_all);
            emptyLabel = context.getString(StringIds.query_empty);
            guid = context.getGuid();
        }

        @Override
        protected List<ListItem<? extends ListBoxData>> doInBackground(Void... voids) {
                String path = repository.findPath(guid);

                Cursor queries = null;
                List<ListItem<? extends ListBoxData>> items = new ArrayList<>();

                // There are three outcomes. No path or a null cursor gives an empty list and
                // leaves resultMode null. A non-empty cursor gives a header, the all entry with a
                // null guid and one entry per row, with CLEARS_SKIP_FIRST. An empty cursor gives a
                // single placeholder entry named by query_empty, with NO_CLEAR.
                if (path != null) {
                    try {
                        queries = dataAccess.queryFilters(path);
                        if (queries != null) {
                            if (queries.getCount() > 0) {
                                items.add(new ListItem<ListBoxData>(null, null,
                                        SpannableKt.createErrorSpan(filterLabel),
                                        true, DrawableIds.list_header, -1, DrawableIds.header_style));

                                QueryParam param = new QueryParam(CommandParam.QUERY, false, null, filterNameValue);
                                items.add(new ListItem<ListBoxData>(param, param.filterName, false, CommandParam.QUERY, -1, -1));

                                while (queries.moveToNext()) {
                                    // Cursor column 1 supplies the filter guid and column 3 its
                                    // display name.
                                    param = new QueryParam(CommandParam.QUERY, false, queries.getString(1), queries.getString(3));
                                    items.add(new ListItem<ListBoxData>(param, queries.getString(3), false, CommandParam.QUERY, -1, -1));
                                }
                                resultMode = ListBoxListener.ListBoxItemCallback.CLEARS_SKIP_FIRST;
                            }
                            else {
                                QueryParam param = new QueryParam(CommandParam.QUERY, false, null, emptyLabel);
                                items.add(new ListItem<ListBoxData>(param, param.filterName, true, CommandParam.QUERY, -1, -1));
                                resultMode = ListBoxListener.ListBoxItemCallback.NO_CLEAR;
                            }
                        }
                    } finally {
                        if (queries != null)
                            queries.close();
                        dataAccess.close();
                    }
                }
                else {
                    dataAccess.close();
                }
                return items;
        }

        @Override
        protected void onPostExecute(List<ListItem<? extends ListBoxData>> items) {
            // If we have only one filter available, auto-select.
            ListBoxData autoSelect = null;
            // A one-item list only comes from the empty-cursor branch, since the filled branch
            // yields at least three items. In that case the placeholder entry is passed as the
            // selection; otherwise null means no preset selection.
            if (items.size() == 1) {
                ListItem firstItem = items.get(0);
                autoSelect = (ListBoxData) firstItem.getData();
            }
            callback.onLoaded(items, autoSelect, resultMode, ListBoxData.DEFAULT_CREATOR);
        }
    }
}
