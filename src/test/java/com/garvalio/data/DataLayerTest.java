/*
 * Robolectric tests that drive the data layer the way the screens do. Setup creates a group named
 * "Shop", adds a form "Items" to it, saves three fields and loads the form back. Records are
 * entered by opening a CommandSource from the form, setting field values and saving. They are then
 * read by id, filtered and sorted through FormOptions cursors, and deleted. Other tests check that
 * saves inside one update commit or roll back together, and that a form reference and its launch
 * commands survive a round trip through JSON.
 */
package com.garvalio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.garvalio.common.EntryType;
import com.garvalio.common.FilterCondition;
import com.garvalio.common.WhereClauses;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.db.FormNames;
import com.garvalio.forms.SysAccess;
import com.garvalio.forms.db.SysDbHelper;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The data layer as the screens call it: a group, a form with fields, its records, filters and changes. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Activity plus the group created in setup; every open, save, query and transaction in these
     * tests goes through it.
     */
    private FormContext context;
    private FormDb form;

    @Before
    public void createFormWithFields() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SysAccess database = AppContext.getInstance().getDatabase();
        // The group row is inserted through SysDbHelper, which is closed at once; the group is
        // then fetched again from the database by its new GUID.
        SysDbHelper groups = SysDbHelper.open(database);
        ContentValues group = new ContentValues();
        group.put("title", "Shop");
        String groupGuid = groups.insertGroup(group, null);
        groups.close();
        context = new FormContext(activity, database.getGroup(groupGuid));
        FormNames names = new FormNames(context.groupAccess);
        String formGuid = names.insert(new ContentValues(), "Items", groupGuid);
        names.close();
        // First load, only to get a FormDb on which to save the field definitions.
        form = FormLoader.getInstance().load(context, formGuid, FormLoader.LoadMode.DONT_SHOW, null,
                Form2.FormErrorMode.APPEND_ERRORS, new ArrayList<>());
        form.saveItems(Arrays.asList(field("Name", "FORMAT_TEXT"), field("Qty", "FORMAT_INT"),
                field("Note", "FORMAT_TEXT")));
        // Loaded again after saveItems, so that getItems returns the three saved fields in their
        // saved order.
        form = FormLoader.getInstance().load(context, formGuid, FormLoader.LoadMode.DONT_SHOW, null,
                Form2.FormErrorMode.APPEND_ERRORS, new ArrayList<>());
    }

    @Test
    public void saveReadFilterAndDeleteRecords() throws Exception {
        assertEquals(3, form.getItems().size());
        assertEquals("Qty", form.getItems().get(1).getName());
        long apple = save("Apple", "3");
        long pear = save("Pear", "12");

        CommandSource read = form.open(context, CommandSource.RunMode.OPEN_FULLY_NO_ERRORS, null, "t");
        // Loads the Pear record by id into the data set with all fields, then reads the values
        // back through the data events.
        assertTrue(read.loadRecord(context, null, null, pear, CommandSource.LoadMode.LOAD_ALL_FIELDS, 0, "t"));
        assertEquals("Pear", read.findEvent("Name").getValue().getStringValue());
        assertEquals("12", read.findEvent("Qty").getValue().getStringValue());

        // Qty > 4 compares numbers, so "12" passes and "3" does not
        assertEquals(Collections.singletonList(pear), ids(filter("Qty", EntryType.FORMAT_INT,
                FilterCondition.FilterOperator.GREATER, "4")));
        // The *ppl* pattern on Name matches Apple only.
        assertEquals(Collections.singletonList(apple), ids(filter("Name", EntryType.FORMAT_TEXT,
                FilterCondition.FilterOperator.EQUALS, "*ppl*")));
        // Sorted on Name with the flag set to true, Pear comes before Apple.
        assertEquals(Arrays.asList(pear, apple), ids(new FormOptions(form.getGuid(), null, "Name", true, null)));

        assertTrue(read.deleteRecord(context));
        // After the delete, loading by that id gives null and one record is left.
        assertNull(form.loadRecord(pear));
        assertEquals(1, form.getRecordCount());
        assertEquals(Collections.singletonList(apple), ids(new FormOptions(form.getGuid(), null, null, false, null)));
    }

    @Test
    public void changesCommitOrRollBackTogether() throws Exception {
        // Two saves inside one beginUpdate and endUpdate pair are committed together.
        context.beginUpdate("t");
        save("Apple", "1");
        save("Pear", "2");
        context.endUpdate("t");
        assertEquals(2, form.getRecordCount());

        // a failed job ends its transaction without success (FormRunJob.run), dropping all its records
        context.beginUpdate("t");
        save("Plum", "3");
        save("Fig", "4");
        // Ending the open transaction without marking it successful rolls back both saves. The
        // count stays 2 and no transaction is left open.
        context.getGroupAccess().getDb().endTransaction();
        assertEquals(2, form.getRecordCount());
        assertFalse(context.getGroupAccess().getDb().inTransaction());
    }

    @Test
    public void jsonRoundTrips() throws Exception {
        // A Form reference built from the group and GUID; getAccessJson and parse restore the same
        // GUID, group GUID and group name.
        Form ref = new Form(context.groupAccess, form.getGuid());
        Form back = Form.parse(ref.getAccessJson());
        assertEquals(form.getGuid(), back.guid);
        assertEquals(context.groupAccess.guid, back.group.guid);
        assertEquals("Shop", back.group.name);

        JSONObject data = FormNames.loadData(ref);
        JSONObject cmds = new JSONObject().put("commands", new JSONArray().put(new JSONObject().put("cmd", "SAVE")));
        // Favorite commands are stored inside the form's data JSON and written back with update;
        // getLaunchCommands must return the same object.
        FormNames.setFavoriteCmds(data, cmds);
        ContentValues cv = new ContentValues();
        cv.put("data", data.toString());
        FormNames names = new FormNames(context.groupAccess);
        names.update(form.getGuid(), cv);
        names.close();
        assertEquals(cmds.toString(), FormNames.getLaunchCommands(ref).toString());

        // Quotes in the name survive the save; a null qty means Qty is never set, so the stored
        // record has no Qty key.
        long id = save("Apple \"red\"", null);
        assertEquals("Apple \"red\"", form.loadRecord(id).getString("Name"));
        assertFalse(form.loadRecord(id).has("Qty"));
    }

    private static FormDefinition field(String name, String format) {
        // Field definition of KIND_FIELD with the given name and format; the other arguments are
        // left empty or zero.
        return new FormDefinition(name, FormDefinition.KIND_FIELD, 0, format, null, null, false, null, 0, 0);
    }

    /** Enters a new record as the form screen does: values into the data set, then save. */
    private long save(String name, String qty) {
        // Each save opens a fresh data set, so values from an earlier record never carry into the
        // next one.
        CommandSource entry = form.open(context, CommandSource.RunMode.OPEN_FULLY_NO_ERRORS, null, "t");
        entry.findEvent("Name").getValue().setValue(context, name, DataEvent.EventMode.NO_UPDATE_UI);
        if (qty != null) {
            entry.findEvent("Qty").getValue().setValue(context, qty, DataEvent.EventMode.NO_UPDATE_UI);
        }
        return entry.saveTo(context);
    }

    private FormOptions filter(String field, EntryType type, FilterCondition.FilterOperator op, String value)
            throws Exception {
        // Builds a one-column options JSON whose column carries the serialized condition as its
        // where.
        WhereClauses where = WhereClauses.parse("", form.getGuid(), type);
        where.add(new FilterCondition(op, field, field, value, FilterCondition.ValueType.VALUE, type));
        JSONObject column = new JSONObject().put("field", field).put("type", type.name()).put("where", where.serialize());
        return new FormOptions(form.getGuid(), new JSONObject().put("columns", new JSONArray().put(column)), null,
                false, null);
    }

    private java.util.List<Long> ids(FormOptions options) {
        java.util.List<Long> ids = new ArrayList<>();
        // Column 0 of the cursor is taken as the record id; the cursor is closed once all rows are
        // read.
        Cursor c = options.query(context.groupAccess);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }
}
