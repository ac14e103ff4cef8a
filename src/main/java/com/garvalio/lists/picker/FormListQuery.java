package com.garvalio.lists.picker;

import android.database.Cursor;

import com.garvalio.adapters.selection.FormData;
import com.garvalio.data.DataContext;
import com.garvalio.data.Form;
import com.garvalio.data.GroupAccess;
import com.garvalio.forms.SysAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the forms a picker offers: of one group or of all groups, as picker rows.
 */
public class FormListQuery {

    public interface Callback {
        void onFormsLoaded(List<FormData> forms);
    }

    /**
     * @param groupGuid      the group; null for the forms of every group
     * @param excludeGuid    a form to leave out; may be null
     * @param titleFilter    only forms whose title holds this text; null for all
     * @param favoritesOnly  only the forms on the front page
     * @param withRecords    only the forms that hold records
     * @param byTitle        sorted by title rather than in the group's order
     */
    public static List<FormData> run(DataContext database, String groupGuid, String excludeGuid, String titleFilter,
                                     boolean favoritesOnly, boolean withRecords, boolean byTitle) {
        SysAccess sysAccess = database instanceof SysAccess ? (SysAccess) database : new SysAccess(database.dbName);
        StringBuilder sql = new StringBuilder("SELECT _id, guid, groupid, title, data FROM forms WHERE 1 = 1");
        List<String> args = new ArrayList<>();
        if (groupGuid != null) {
            sql.append(" AND groupid = ?");
            args.add(groupGuid);
        }
        if (excludeGuid != null) {
            sql.append(" AND guid <> ?");
            args.add(excludeGuid);
        }
        if (titleFilter != null) {
            sql.append(" AND instr(lower(title), lower(?)) > 0");
            args.add(titleFilter);
        }
        if (favoritesOnly) {
            sql.append(" AND front_order >= 0");
        }
        if (withRecords) {
            sql.append(" AND EXISTS (SELECT 1 FROM records r WHERE r.form_guid = forms.guid)");
        }
        sql.append(byTitle ? " ORDER BY title COLLATE NOCASE" : " ORDER BY sort_order, title");

        List<FormData> forms = new ArrayList<>();
        Map<String, GroupAccess> groups = new HashMap<>();
        Cursor c = sysAccess.getDb().rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (c.moveToNext()) {
                String guid = c.getString(1);
                String groupId = c.getString(2);
                String title = c.getString(3);
                GroupAccess group = groups.get(groupId);
                if (group == null) {
                    group = sysAccess.getGroup(groupId);
                    if (group == null) {
                        group = new GroupAccess(sysAccess.dbName, groupId, null, null, null);
                    }
                    groups.put(groupId, group);
                }
                forms.add(new FormData(title, title, null, groupId, guid, c.getLong(0), c.getString(4), guid,
                        new Form(group, guid)));
            }
        } finally {
            c.close();
        }
        return forms;
    }
}
