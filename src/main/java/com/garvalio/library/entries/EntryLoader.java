package com.garvalio.library.entries;

import android.database.Cursor;
import android.text.TextUtils;

import com.garvalio.adapters.selection.FormData;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.Form;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the entries (fields) of a form as picker rows.
 */
public class EntryLoader {

    public interface LoadCallback {
        void onLoaded(List<FormData> items);
    }

    /**
     * The fields of the form in definition order. A row's item name is the field's name and its
     * value the field's prompt text (the name when it has none).
     *
     * @param picked   names already picked, left out; may be null
     * @param keysOnly     only the key fields
     * @param withControls the calculated items too
     * @param keyName      the field that comes first, when given
     */
    public static List<FormData> formEntries(Form form, List<String> picked, boolean keysOnly, boolean withControls,
                                             String keyName) {
        List<FormData> entries = new ArrayList<>();
        String title;
        String definition;
        Cursor c = form.group.getDb().rawQuery("SELECT title, definition FROM forms WHERE guid = ?",
                new String[]{form.guid});
        try {
            if (!c.moveToFirst()) {
                return entries;
            }
            title = c.getString(0);
            definition = c.getString(1);
        } finally {
            c.close();
        }
        List<FormDefinition> items;
        try {
            items = TextUtils.isEmpty(definition) ? new ArrayList<>() : FormDefinition.listFromJson(definition);
        } catch (JSONException e) {
            return entries;
        }
        for (FormDefinition item : items) {
            String name = item.getName();
            boolean isEntry = item.getKind() == FormDefinition.KIND_FIELD
                    || (withControls && item.getKind() == FormDefinition.KIND_CONTROL);
            if (!isEntry || (picked != null && picked.contains(name))
                    || (keysOnly && (item.getEntryType() == null || !item.getEntryType().isKeyFormat()))) {
                continue;
            }
            String text = TextUtils.isEmpty(item.getText()) ? name : item.getText();
            FormData entry = new FormData(text, title, name, form.getGroupGuid(), form.guid, null, null, text, form);
            if (name.equals(keyName)) {
                entries.add(0, entry);
            } else {
                entries.add(entry);
            }
        }
        return entries;
    }
}
