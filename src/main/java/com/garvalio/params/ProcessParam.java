/*
 * Represents a chosen process, identified by guid and display name, as a list-box parameter of
 * kind PROCESSES. startLoad runs ProcessLoadTask off the main thread to read the processes stored
 * at the form's path and hand the list to the callback. The chosen entry is saved and restored
 * through toJson and fromJson, and later turned into a data source by createDataSource. Equality
 * and hashing use the guid alone, so two entries with the same guid but different names count as
 * the same selection.
 */
package com.garvalio.params;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.StringIds;
import com.garvalio.command.CommandParam;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.FormExporter;
import com.garvalio.layout.LayoutItem;
import com.garvalio.util.SpannableKt;
import com.garvalio.views.listBox.ListBoxListener;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessParam extends ListBoxData {
    final String processName;
    final String processGuid;

    public ProcessParam(CommandParam kind, boolean showAlways, String guid, String name)
    {
        super(kind, showAlways);
        processGuid = guid;
        processName = name;
    }

    public static void startLoad(final CommandTask context, ListBoxData current, CommandParam param, final ListBoxData.ListBoxCallback callback) {
        new ProcessParam.ProcessLoadTask(context, callback).execute();
    }

    /**
     * The type must parse to PROCESSES, else a JSONException is thrown. processGuid is read first;
     * when it is missing or empty the guid key is read instead, and processName is mandatory.
     */
    public static ProcessParam fromJson(JSONObject json, boolean showAlways) throws JSONException {
        String typeName = json.getString("type");
        CommandParam type = CommandParam.parse(typeName, null);
        if (type == null || type != CommandParam.PROCESSES)
            throw new JSONException("ProcessParam: Type not correct " + typeName);
        String guid = json.optString("processGuid");
        if (TextUtils.isEmpty(guid))
            guid = json.optString("guid");
        String name = json.getString("processName");
        return new ProcessParam(type, showAlways, guid, name);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.baseJson();
        json.put("processGuid", processGuid);
        json.put("processName", processName);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other != null && (other instanceof ProcessParam))
            equal = ((ProcessParam)other).processGuid.equals(processGuid);
        return equal;
    }

    @Override
    public int hashCode() {
        return processGuid.hashCode();
    }

    /**
     * Process list items are built directly by ProcessLoadTask, so this path refuses with an
     * exception.
     */
    @Override
    public ListItem<? extends ListBoxData> toListItem(Context context, boolean isSelected) {
        throw new IllegalStateException("ProcessParam needs makeListBoxItem");
    }

@Override
    public String toString() {
        return "ProcessPram " + processName + " " + processGuid;
    }

    public LayoutItem createDataSource(GroupAccess repository, String viewName) {
            return FormExporter.loadProcess(repository, viewName, processGuid);
    }

    public static class ProcessLoadTask extends AsyncTask<Void, Void, List<ListItem<? extends ListBoxData>>> {
        private FormContext repository;
        private final ListBoxData.ListBoxCallback callback;
        private String processName;
        private String guid;

        /**
         * The header string, the form guid and the FormContext are captured here on the calling
         * thread, so doInBackground needs nothing further from the task context.
         */
        public ProcessLoadTask(final CommandTask context, ListBoxData.ListBoxCallback callback)
        {
            this.callback = callback;
            processName = context.getString(StringIds.process_header);
            guid = context.getGuid();
            repository = context.getFormContext();
        }

        @Override
        protected List<ListItem<? extends ListBoxData>> doInBackground(Void... voids) {
            FormExporter exporter = new FormExporter(repository.groupAccess);

            // A null path means no stored location for the guid; the exporter is still closed and
            // null is handed on to the callback.
            String path = repository.groupAccess.findPath(guid);

            if (path != null) {
                try {
                    List<LayoutItem> processes = exporter.listProcesses(path, false);
                    List<ListItem<? extends ListBoxData>> items = new ArrayList<>();
                    // The header item carries no param and sits at index 0, ahead of the process
                    // entries.
                    items.add(new ListItem<ListBoxData>(null, null,
                            SpannableKt.createErrorSpan(processName),
                            true, DrawableIds.list_header, -1, DrawableIds.header_style));

                    // An empty listing triggers one refresh of the stored processes followed by a
                    // second listing; if that is still empty, only the header is returned.
                    if (processes.size() == 0) {
                        FormExporter.refreshProcesses(repository, guid, path);
                        processes = exporter.listProcesses(path, false);
                    }

                    for (LayoutItem item : processes) {
                        ProcessParam param = new ProcessParam(CommandParam.PROCESSES, false, item.getGuid(), item.getName());
                        items.add(new ListItem<ListBoxData>(param, item.getName(), false, CommandParam.PROCESSES, -1, -1));
                    }
                    return items;
                } finally {
                    exporter.close();
                }
            }
            else {
                exporter.close();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ListItem<? extends ListBoxData>> items) {
            callback.onLoaded(items, ListBoxData.DEFAULT_SELECTION, ListBoxListener.ListBoxItemCallback.CLEARS_SKIP_FIRST, ListBoxData.DEFAULT_CREATOR);
        }
    }
}
