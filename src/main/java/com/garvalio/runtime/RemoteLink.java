package com.garvalio.runtime;

import android.database.Cursor;
import android.text.TextUtils;

import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.model.formula.ControlType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a linked item of a running record shows, read through its link from the records of the
 * linked (remote) form whose connection field holds the running record's connection value: a
 * remote field's value, a total (sum, count, minimum, maximum) of a field, or the records as rows.
 */
public final class RemoteLink {

    private RemoteLink() {
    }

    /** The item's text for the source's record; null when its link is unset or names no form. */
    public static String read(FormContext context, FormDefinition item, CommandSource source) {
        ControlType type = item.getControlType();
        if (type == null || type == ControlType.BUTTON || type == ControlType.SEARCH_REMOTE
                || TextUtils.isEmpty(item.getLink())) {
            return null;
        }
        try {
            JSONObject link = new JSONObject(item.getLink());
            JSONArray connection = link.optJSONArray("connection");
            JSONObject action = connection != null ? connection.getJSONObject(0) : null;
            JSONObject pair = link.optJSONObject("remoteConnection");
            String localField;
            String remoteForm;
            String remoteKey;
            if (pair != null) {
                // totals and tables: the local and the remote connection field are chosen apart
                localField = param(pair.getJSONObject("local"), "fieldName", false);
                remoteForm = param(pair.getJSONObject("remote"), "formDbName", false);
                remoteKey = param(pair.getJSONObject("remote"), "fieldName", false);
            } else if (action != null) {
                // a remote field: its first field is the connection field, found by name in both forms
                localField = param(action, "fieldName", true);
                remoteForm = param(action, "formDbName", false);
                remoteKey = localField;
            } else {
                return null;
            }
            Form2 form = findForm(context, source.getForm(), remoteForm);
            if (form == null) {
                return null;
            }
            DataEvent local = source.findEvent(localField);
            List<JSONObject> rows = matching(form, remoteKey, local != null ? local.getValue().getStringValue() : null);
            String field = action != null ? param(action, "fieldName", false) : null;
            switch (type) {
                case REMOTE_TABLE:
                    return rowsText(form, rows);
                case REMOTE_FIELD:
                    return rows.isEmpty() ? null : rows.get(0).optString(field, null);
                default:
                    return aggregate(type, rows, field);
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /** The value under key of the first (or last) parameter of a command's JSON that has it. */
    private static String param(JSONObject command, String key, boolean first) {
        JSONArray values = command.optJSONArray("values");
        String found = null;
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value != null && value.has(key)) {
                found = value.optString(key, null);
                if (first) {
                    break;
                }
            }
        }
        return found;
    }

    /** The form of the running form's group named by guid or title. */
    private static Form2 findForm(FormContext context, Form2 running, String name) {
        if (name == null) {
            return null;
        }
        Cursor c = running.getDb().getDb().rawQuery("SELECT guid FROM forms WHERE groupid = ? AND (guid = ? OR title = ?)",
                new String[]{running.getDb().guid, name, name});
        try {
            return c.moveToFirst() ? FormLoader.getInstance().load(context, c.getString(0), FormLoader.LoadMode.DONT_SHOW,
                    Form2.FormConvertMode.CONVERT_GUID_NO_REMOTES, Form2.FormErrorMode.IGNORE_ERRORS, null) : null;
        } finally {
            c.close();
        }
    }

    /** The form's records whose field holds the value, oldest first; none for an empty value. */
    private static List<JSONObject> matching(Form2 form, String field, String value) {
        List<JSONObject> rows = new ArrayList<>();
        if (TextUtils.isEmpty(field) || TextUtils.isEmpty(value)) {
            return rows;
        }
        Cursor c = form.queryRecords();
        try {
            while (c.moveToNext()) {
                try {
                    JSONObject values = new JSONObject(c.getString(1));
                    if (value.equals(values.optString(field, null))) {
                        rows.add(values);
                    }
                } catch (JSONException e) {
                    // a broken record links to nothing
                }
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** One line a record: its field values in the form's order. */
    private static String rowsText(Form2 form, List<JSONObject> rows) {
        StringBuilder text = new StringBuilder();
        for (JSONObject row : rows) {
            StringBuilder line = new StringBuilder();
            for (FormDefinition item : form.getItems()) {
                if (item.getKind() == FormDefinition.KIND_FIELD) {
                    line.append(line.length() > 0 ? ", " : "").append(row.optString(item.getName(), ""));
                }
            }
            text.append(text.length() > 0 ? "\n" : "").append(line);
        }
        return text.toString();
    }

    private static String aggregate(ControlType type, List<JSONObject> rows, String field) {
        if (type == ControlType.REMOTE_COUNT_ALL) {
            return Integer.toString(rows.size());
        }
        int count = 0;
        double sum = 0;
        Double min = null;
        Double max = null;
        for (JSONObject row : rows) {
            String text = row.optString(field, "");
            if (text.isEmpty()) {
                continue;
            }
            count++;
            try {
                double value = Double.parseDouble(text.trim());
                sum += value;
                min = min == null ? value : Math.min(min, value);
                max = max == null ? value : Math.max(max, value);
            } catch (NumberFormatException e) {
                // a value that is no number counts, and adds nothing
            }
        }
        switch (type) {
            case REMOTE_COUNT:
                return Integer.toString(count);
            case REMOTE_MIN:
                return number(min);
            case REMOTE_MAX:
                return number(max);
            default:
                return number(sum);
        }
    }

    private static String number(Double value) {
        if (value == null) {
            return null;
        }
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString(value.longValue()) : value.toString();
    }
}
