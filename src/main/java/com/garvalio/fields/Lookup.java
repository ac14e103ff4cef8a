package com.garvalio.fields;

import android.database.Cursor;

import com.garvalio.common.EntryType;
import com.garvalio.common.FormField;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.equation.EntryView;
import com.garvalio.model.field.FieldFormat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a form of the current group, as offered to the equation editor.
 */
public class Lookup {

    /**
     * The fields (and, with withControls, the linked values) of the form whose guid is formDbName in
     * the context's group, in definition order; null when the group has no such form.
     */
    public static List<FormField> getFields(FormContext context, boolean withControls, String formDbName) {
        GroupAccess group = context.groupAccess;
        Cursor c = group.getDb().rawQuery("SELECT guid, definition FROM forms WHERE groupid = ? AND guid = ?",
                new String[]{group.guid, formDbName});
        String guid;
        String definition;
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            guid = c.getString(0);
            definition = c.getString(1);
        } finally {
            c.close();
        }
        List<FormField> fields = new ArrayList<>();
        try {
            List<FormDefinition> items = FormDefinition.listFromJson(definition);
            for (int i = 0; i < items.size(); i++) {
                FormDefinition item = items.get(i);
                if (item.getKind() == FormDefinition.KIND_FIELD
                        || (withControls && item.getKind() == FormDefinition.KIND_CONTROL)) {
                    // The format is always written, so FormField can read it back.
                    JSONObject source = item.toJson().put("format", item.getKind() == FormDefinition.KIND_FIELD
                            ? item.getEntryType().name() : item.getControlType().name());
                    fields.add(new FormField(item.getName(), guid, item.getName(), item.getName(), formDbName,
                            item.getKind(), i, source.toString(), viewOf(item), EntryType.fromItem(item)));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return fields;
    }

    public static List<FormField> listFields(FormContext context, boolean withControls, String formDbName) {
        return getFields(context, withControls, formDbName);
    }

    /** How an equation uses the item's value: as text, a number or a picture. */
    private static EntryView viewOf(FormDefinition item) {
        if (item.getKind() != FormDefinition.KIND_FIELD) {
            return EntryView.TEXT;
        }
        FieldFormat format = item.getEntryType();
        switch (format) {
            case FORMAT_TEXT:
            case FORMAT_PHONE:
            case FORMAT_EMAIL:
            case FORMAT_WEB:
            case FORMAT_GPS:
            case FORMAT_FILE:
                return EntryView.TEXT;
            case FORMAT_PICTURE:
                return EntryView.PIC_FIELD;
            case FORMAT_SIGNATURE:
                return EntryView.NONE;
            default:
                return EntryView.NUMBER;
        }
    }
}
