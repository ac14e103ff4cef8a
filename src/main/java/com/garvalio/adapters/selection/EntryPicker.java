package com.garvalio.adapters.selection;

import android.content.Context;
import android.database.Cursor;

import com.garvalio.command.ClearMode;
import com.garvalio.command.CommandParam;
import com.garvalio.data.DataContext;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.forms.SysAccess;
import com.garvalio.library.entries.EntryLoader;
import com.garvalio.lists.picker.FormListQuery;
import com.garvalio.params.CommandKind;
import com.garvalio.params.CommandTask;
import com.garvalio.params.ConnectionField;
import com.garvalio.params.FormCommandData;
import com.garvalio.params.ListBoxData;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds what the pickers offer: the forms of a group or of all groups, or the entries (fields) of
 * one form, and hands them to the callback as picker rows.
 */
public class EntryPicker {

    /** The forms of the context's group, each picked (ON), for a selection list. */
    public static void load(FormContext context, EntryItem.EntryCallback callback) {
        List<FormData> forms = FormListQuery.run(new SysAccess(context.groupAccess.dbName), context.groupAccess.guid,
                null, null, false, false, false);
        for (FormData form : forms) {
            form.setState(ItemState.ON);
        }
        deliver(forms, callback);
    }

    /** The forms of the group, or of every group when groupGuid is null, by title. */
    public static void loadEntries(Context context, SysAccess sysAccess, String groupGuid,
                                   EntryItem.EntryCallback callback) {
        deliver(FormListQuery.run(sysAccess, groupGuid, null, null, false, false, true), callback);
    }

    /** The forms as FormListQuery.run chooses them. */
    public static void loadEntries(Context context, SysAccess sysAccess, String groupGuid, String excludeGuid,
                                   String titleFilter, boolean favoritesOnly, boolean withRecords, boolean byTitle,
                                   EntryLoader.LoadCallback callback) {
        callback.onLoaded(FormListQuery.run(sysAccess, groupGuid, excludeGuid, titleFilter, favoritesOnly,
                withRecords, byTitle));
    }

    public static void loadForms(Context context, SysAccess sysAccess, String groupGuid, String excludeGuid,
                                 String titleFilter, boolean favoritesOnly, boolean withRecords, boolean byTitle,
                                 FormListQuery.Callback callback) {
        callback.onFormsLoaded(FormListQuery.run(sysAccess, groupGuid, excludeGuid, titleFilter, favoritesOnly,
                withRecords, byTitle));
    }

    /** The entries of the form, as EntryLoader.formEntries chooses them. */
    public static void loadFormEntries(Context context, Form form, ArrayList<String> picked, boolean keysOnly,
                                       boolean withControls, String keyName, EntryItem.EntryCallback callback) {
        deliver(EntryLoader.formEntries(form, picked, keysOnly, withControls, keyName), callback);
    }

    public static void pick(Context context, Form form, ArrayList<String> picked, boolean keysOnly,
                            boolean withControls, String keyName, EntryItem.EntryCallback callback) {
        loadFormEntries(context, form, picked, keysOnly, withControls, keyName, callback);
    }

    /** The forms of the group in the database, by title. */
    public static void pick(Context context, DataContext database, String groupGuid, EntryItem.EntryCallback callback) {
        deliver(FormListQuery.run(database, groupGuid, null, null, false, false, true), callback);
    }

    /**
     * The choices of a command's form or field parameter: the forms of the task's group, or the
     * fields of formName. The row whose value is current starts selected; with none and
     * selectFirst, the first row does.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void pick(CommandTask task, CommandParam param, boolean selectFirst, String formName, String current,
                            ListBoxData.ListBoxCallback callback) {
        GroupAccess group = task.getGroupAccess();
        List<ListBoxData> values = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        if (param.getKind() == CommandKind.FIELD) {
            Form form = findForm(group, formName);
            if (form != null) {
                for (FormData entry : EntryLoader.formEntries(form, null, false, false, null)) {
                    values.add(new ConnectionField(param, false, entry.getItemName(), entry.getName(), formName));
                    texts.add(entry.getName());
                }
            }
        } else {
            for (FormData form : FormListQuery.run(new SysAccess(group.dbName), group.guid, null, null, false, false,
                    true)) {
                values.add(new FormCommandData(param, false, form.getGuid(), form.getName()));
                texts.add(form.getName());
            }
        }
        List<ListItem<ListBoxData>> items = new ArrayList<>();
        ListBoxData selection = null;
        for (int i = 0; i < values.size(); i++) {
            ListBoxData value = values.get(i);
            boolean selected = current != null ? current.equals(value.getValue()) : selectFirst && i == 0;
            if (selected) {
                selection = value;
            }
            items.add(new ListItem<>(value, texts.get(i), selected, param, -1, -1));
        }
        callback.onLoaded(items, selection, ClearMode.DEFAULT, ListBoxData.DEFAULT_CREATOR);
    }

    private static Form findForm(GroupAccess group, String title) {
        if (title == null) {
            return null;
        }
        Cursor c = group.getDb().rawQuery("SELECT guid FROM forms WHERE groupid = ? AND title = ?",
                new String[]{group.guid, title});
        try {
            return c.moveToFirst() ? new Form(group, c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    private static void deliver(List<FormData> rows, EntryItem.EntryCallback callback) {
        callback.onLoaded(new EntryItem(rows), rows.size());
    }
}
