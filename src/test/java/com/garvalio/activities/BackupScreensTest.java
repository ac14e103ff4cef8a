/*
 * Drives the backup, restore, import, sample and database-transfer screens through clicks and
 * checks the resulting database rows, files and started activities. setUp gives every test a
 * freshly reloaded database holding one group "g1" titled "Home", plus mounted external storage
 * with read and write permission. The helpers add forms and records, read records back in
 * insertion order, and poll the main looper until a condition holds. Screens opened with
 * startActivityForResult are built by hand from the recorded intent, and their result is passed
 * back with receiveResult. This is how the tests follow a flow from one screen to the next.
 */
package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.ViewIds;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.BackupReader;
import com.garvalio.data.DbManager;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.FormNames;
import com.garvalio.forms.SysAccess;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.plus.activities.SFDBLoad;
import com.garvalio.sailform.SFDBService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The backup, restore, import and sample screens, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {
    /**
     * These fields are shared by all helpers and are only valid after setUp. db is the handle of
     * sys, and group is the "g1" row read back after it is inserted.
     */
    private Application app;
    private SysAccess sys;
    private SQLiteDatabase db;
    private GroupAccess group;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The storage state is mounted and both storage permissions are granted, so the screens'
        // checks on external storage let them reach the backup folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        DbManager.reload(DbManager.DEFAULT_NAME); // a fresh database in this run's app folder
        sys = AppContext.getInstance().getDatabase();
        db = sys.getDb();
        ContentValues g = new ContentValues();
        g.put("guid", "g1");
        g.put("title", "Home");
        // insertOrThrow makes setUp fail outright if the group row cannot be written, instead of
        // returning -1 and failing later in an unclear way.
        db.insertOrThrow("groups", null, g);
        group = sys.getGroup("g1");
    }

    /**
     * Builds the form definition as a JSON array with one text field per comma-separated name. For
     * example, "name,qty" gives two objects named "name" and "qty". Each record string is then
     * parsed as JSON and written to the new form, whose guid is returned.
     */
    private String addForm(String title, String fields, String... records) throws Exception {
        StringBuilder def = new StringBuilder("[");
        for (String f : fields.split(",")) {
            // After the opening "[" the builder's length is 1, so the comma is added before every
            // field except the first.
            def.append(def.length() > 1 ? "," : "").append("{\"name\":\"").append(f)
                    .append("\",\"kind\":0,\"code\":0,\"format\":\"FORMAT_TEXT\"}");
        }
        ContentValues v = new ContentValues();
        v.put("definition", def.append("]").toString());
        FormNames names = new FormNames(group);
        String guid = names.insert(v, title, "g1");
        names.close();
        for (String r : records) {
            Form2.writeRecord(db, guid, -1, new JSONObject(r));
        }
        return guid;
    }

    private List<String> records(String formGuid) {
        List<String> out = new ArrayList<>();
        // Ordering by _id returns records in the order they were written, so tests can compare
        // whole lists including their order.
        Cursor c = db.rawQuery("SELECT data FROM records WHERE form_guid = ? ORDER BY _id", new String[]{formGuid});
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    /**
     * Polls at most 400 times at 50 ms, about 20 seconds, idling the main looper each time. It
     * does not fail on timeout; the assertion that follows does. The final idle runs work posted
     * by the last step.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All the text the view shows. */
    private static String text(View view) {
        // Texts are joined depth first, each followed by '|', so a row showing "One" and a done
        // title yields "One|<title>|". Visibility is checked only on the TextView itself, so
        // children of a hidden group are still collected.
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The confirmation the screen asked for, answered OK. */
    private static Intent confirm(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so a later peek sees only
        // activities started after this confirmation.
        Intent alert = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), alert.getComponent().getClassName());
        shadowOf(activity).receiveResult(alert, Activity.RESULT_OK, alert); // AlertAct answers with its intent
        return alert;
    }

    @Test
    public void groupBackupWritesTheChosenFormsAndShowsProgressOnTheirRows() throws Exception {
        String one = addForm("One", "A", "{\"A\":\"a1\"}");
        String two = addForm("Two", "A", "{\"A\":\"x\"}");
        GroupBackupAct act = Robolectric.buildActivity(GroupBackupAct.class,
                GroupBackupAct.createIntent(new FormContext(app, group))).setup().get();
        ListView list = act.findViewById(ViewIds.formsList);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        // leave out form Two
        shadowOf(list).performItemClick(1);
        act.findViewById(ViewIds.titlebarAction).performClick();
        confirm(act);
        // Waits for the screen to start its completion alert, which arrives once the background
        // backup has finished.
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);

        Intent done = shadowOf(act).getNextStartedActivity();
        assertEquals(app.getString(StringIds.backupDoneTitle), done.getStringExtra("title"));
        // The backupFile extra holds only a file name, which is resolved against the same backup
        // folder that getBackupFile uses.
        File zip = new File(ViewUtils.getBackupFile("Home", true).getParentFile(), done.getStringExtra("backupFile"));
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry(ZipHelper.FORM_FOLDER + one + ".json"));
            assertNull(z.getEntry(ZipHelper.FORM_FOLDER + two + ".json"));
        }
        // After the backup, the kept form's row shows its title followed by the done text.
        assertEquals("One|" + app.getString(StringIds.backupDoneTitle) + "|", text(list.getChildAt(0)));
    }

    @Test
    public void withoutSaveFileEachChosenFormGoesToABackupOfItsOwn() throws Exception {
        String one = addForm("One", "A", "{\"A\":\"a1\"}");
        GroupBackupAct act = Robolectric.buildActivity(GroupBackupAct.class,
                GroupBackupAct.createIntent(new FormContext(app, group))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the save-file check flips it, so this run takes the path that writes each form
        // to its own file, checked later as One.xml.
        act.findViewById(ViewIds.saveFileCheck).performClick();
        act.findViewById(ViewIds.titlebarAction).performClick();
        confirm(act);
        ListView list = act.findViewById(ViewIds.formsList);
        String done = app.getString(StringIds.backupDoneTitle);
        // Here completion shows only on the row, not as a started activity, so the wait is on the
        // row's text.
        waitFor(() -> text(list.getChildAt(0)).contains(done));

        assertEquals("One|" + done + "|", text(list.getChildAt(0)));
        BackupReader reader = new BackupReader();
        assertTrue(reader.exists("One.xml"));
        assertEquals(one, reader.readFormGuid(app));
    }

    /**
     * The picker is set to group mode with the "sfg" extension, and the intent carries the
     * SysAccess that restoring a group needs.
     */
    private PickFileAct pickGroupFile() {
        Intent intent = new Intent(app, PickFileAct.class).putExtra("sysAccess", sys)
                .putExtra("extension", "sfg").putExtra("group", true);
        PickFileAct act = Robolectric.buildActivity(PickFileAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    /** Taps the file's row in the picker and the button of the backup screen it opens, confirmed. */
    private void chooseAction(PickFileAct picker, int button) {
        ListView list = picker.findViewById(ResourceIds.list);
        // populateItems creates the row views, without which getChildAt(0) would return null.
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        Intent open = shadowOf(picker).getNextStartedActivity();
        LoadDelBackupAct screen = Robolectric.buildActivity(LoadDelBackupAct.class, open).setup().get();
        screen.findViewById(button).performClick();
        confirm(screen);
        assertTrue(screen.isFinishing());
        // Hands the backup screen's result back to the picker, as the framework would do when the
        // screen finishes.
        shadowOf(picker).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Writes a backup of the whole group and asserts a return of 0, then deletes the listed forms
     * so that a later restore has something to bring back.
     */
    private File groupBackup(String... forms) throws Exception {
        File zip = ViewUtils.getBackupFile("Home", false);
        assertEquals(0, ZipHelper.backupGroup(new FormContext(app, group),
                new ZipOutputStream(new FileOutputStream(zip))));
        for (String form : forms) {
            FormNames.deleteForm(group, form);
        }
        return zip;
    }

    @Test
    public void pickedGroupBackupIsListedAndRestoresTheRecords() throws Exception {
        String one = addForm("One", "A", "{\"A\":\"a1\"}", "{\"A\":\"a2\"}");
        List<String> before = records(one);
        File zip = groupBackup(one);
        // A file with another extension in the same folder checks that the picker lists only .sfg
        // files, hence the count of 1 below.
        assertTrue(new File(zip.getParentFile(), "notes.txt").createNewFile());

        PickFileAct picker = pickGroupFile();
        ListView list = picker.findViewById(ResourceIds.list);
        assertEquals(1, list.getAdapter().getCount());
        chooseAction(picker, ResourceIds.loadButton);
        waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);

        assertEquals(app.getString(StringIds.importDoneTitle), shadowOf(picker).getNextStartedActivity().getStringExtra("title"));
        // The restored records must equal the ones read before deletion, with the same data in the
        // same order.
        assertEquals(before, records(one));
    }

    @Test
    public void deletingAGroupBackupRemovesTheFileAfterConfirmation() throws Exception {
        // With no forms listed nothing is deleted, so the backup file is the only thing the delete
        // action removes.
        File zip = groupBackup();
        PickFileAct picker = pickGroupFile();
        chooseAction(picker, ResourceIds.deleteButton);

        assertFalse(zip.exists());
        assertEquals(0, ((ListView) picker.findViewById(ResourceIds.list)).getAdapter().getCount());
    }

    @Test
    public void fileThatIsNoBackupShowsTheReadError() throws Exception {
        File dir = ViewUtils.getBackupFile("x", false).getParentFile();
        // Two files of non-backup content: the .sfg one goes through the picker, and the .xml one
        // is opened directly on LoadDelBackupAct below.
        Files.write(new File(dir, "bad.sfg").toPath(), "hello".getBytes());
        Files.write(new File(dir, "bad.xml").toPath(), "hello".getBytes());
        PickFileAct picker = pickGroupFile();
        chooseAction(picker, ResourceIds.loadButton);
        waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
        assertEquals(app.getString(StringIds.backupReadError), shadowOf(picker).getNextStartedActivity().getStringExtra("message"));

        Activity form = Robolectric.buildActivity(LoadDelBackupAct.class,
                new Intent(app, LoadDelBackupAct.class).putExtra("groupAccess", group).putExtra("filename", "bad.xml")).setup().get();
        // Opened on an unreadable form backup, the screen finishes during setup and reports the
        // error as a toast rather than an alert.
        assertTrue(form.isFinishing());
        assertEquals(app.getString(StringIds.backupReadError), ShadowToast.getTextOfLatestToast());
    }

    /** A one-form backup of the form, as its menu writes it, in the picker of such backups. */
    private PickFileAct pickFormBackup(String formGuid) throws Exception {
        File dir = ViewUtils.getBackupFile("x", false).getParentFile();
        // The form backup file is the text ZipHelper.readForm produces for the form, written under
        // the name One.xml.
        Files.write(new File(dir, "One.xml").toPath(), ZipHelper.readForm(group, formGuid).toString().getBytes());
        PickFileAct picker = Robolectric.buildActivity(PickFileAct.class, new Intent(app, PickFileAct.class)
                .putExtra("groupAccess", group).putExtra("extension", "xml").putExtra("group", false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void formBackupAppendsItsRecordsToTheForm() throws Exception {
        String one = addForm("One", "A", "{\"A\":\"a1\"}", "{\"A\":\"a2\"}");
        chooseAction(pickFormBackup(one), ResourceIds.appendButton);
        // Appending keeps the two existing records and adds the backup's two, so the wait ends at
        // 4 rows.
        waitFor(() -> records(one).size() == 4);

        assertEquals("[{\"A\":\"a1\"}, {\"A\":\"a2\"}, {\"A\":\"a1\"}, {\"A\":\"a2\"}]", records(one).toString());
    }

    @Test
    public void formBackupRestoresTheDeletedFormWithItsRecords() throws Exception {
        String one = addForm("One", "A", "{\"A\":\"a1\"}", "{\"A\":\"a2\"}");
        PickFileAct picker = pickFormBackup(one);
        // The form is deleted after its backup file is written but before loading, so the load has
        // to recreate it.
        FormNames.deleteForm(group, one);
        chooseAction(picker, ResourceIds.loadButton);
        waitFor(picker::isFinishing);

        // The restored form is found by group and title, because the test does not rely on it
        // keeping the old guid.
        String restored = DatabaseUtils.stringForQuery(db, "SELECT guid FROM forms WHERE groupid = 'g1' AND title = 'One'", null);
        assertEquals("[{\"A\":\"a1\"}, {\"A\":\"a2\"}]", records(restored).toString());
    }

    /** The entry fields on show. */
    private static int entryFields(View view) {
        // Counts visible EditTexts in the whole subtree; a hidden group's visible children are
        // still counted.
        int n = view instanceof EditText && view.getVisibility() == View.VISIBLE ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += entryFields(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    /** The button showing the text. */
    private static View button(Activity activity, String text) {
        // Exactly one view on the window must match the text, and the assertion message names the
        // text that failed.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    @Test
    public void directoryPickerListsTheAppFolderByExtensionAndReturnsTheChosenFile() throws Exception {
        String files = app.getExternalFilesDir(null).getPath();
        // Cuts the external files path at "/Android/" to get the storage root. For example,
        // ".../storage/Android/data/pkg/files" becomes ".../storage".
        File dir = new File(files.substring(0, files.indexOf("/Android/"))); // the storage root it opens
        assertTrue(new File(dir, "names.csv").createNewFile());
        assertTrue(new File(dir, "notes.txt").createNewFile());
        Intent intent = new Intent(app, DirectoryActivity.class).putExtra("ext", ".csv").putExtra("import", true);
        DirectoryActivity act = Robolectric.buildActivity(DirectoryActivity.class, intent).setup().get();
        ListView list = act.findViewById(ResourceIds.directoryView);
        // Only the Android/ folder and names.csv are listed; notes.txt is filtered out by the
        // ".csv" extension.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Android/ names.csv", list.getAdapter().getItem(0) + " " + list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.next).performClick();

        assertTrue(act.isFinishing());
        Intent result = shadowOf(act).getResultIntent();
        assertEquals(new File(dir, "names.csv").getAbsolutePath(), result.getStringExtra("file"));
        // Only the presence of a separator is checked here, not its value.
        assertNotNull(result.getStringExtra("separator"));
    }

    @Test
    public void importWithTargetFormAndMatchFieldUpdatesAndAddsRecords() throws Exception {
        String stock = addForm("Stock", "name,qty", "{\"name\":\"pen\",\"qty\":\"1\"}");
        File csv = new File(app.getFilesDir(), "names.csv");
        // The CSV updates "pen" to quantity 5 through the match field and adds "cup" as a new
        // record.
        Files.write(csv.toPath(), "name,qty\npen,5\ncup,2\n".getBytes());
        ImportAct act = Robolectric.buildActivity(ImportAct.class, ImportAct.createImportIntent(
                new FormContext(app, group), csv.getPath(), "names.csv", "NONE", "Comma")).setup().get();

        button(act, "Settings").performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        // The settings screen starts with these extras already set: replace mode, target form
        // Stock, and "name" as the match field. Pressing Done then returns them as its result.
        open.putExtra("ImportSettingsAct.mode", "REPLACE_TO").putExtra("ImportSettingsAct.formName", "Stock")
                .putExtra("formGuid", stock).putExtra("ImportSettingsAct.fieldName", "name")
                .putExtra("ImportSettingsAct.fieldItemName", "name");
        Activity settings = Robolectric.buildActivity(ImportSettingsAct.class, open).setup().get();
        button(settings, "Done").performClick();
        shadowOf(act).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        act.findViewById(ResourceIds.importButton).performClick();
        open = shadowOf(act).getNextStartedActivity();
        Activity start = Robolectric.buildActivity(StartImportAct.class, open).setup().get();
        // The backup check is flipped before confirming, which changes what the import does before
        // writing.
        start.findViewById(ResourceIds.backupCheck).performClick();
        button(start, "Ok").performClick();
        shadowOf(act).receiveResult(open, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);

        assertEquals(AlertAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The existing pen row is updated in place and cup is appended, so the form holds exactly
        // two records in this order.
        assertEquals("[{\"name\":\"pen\",\"qty\":\"5\"}, {\"name\":\"cup\",\"qty\":\"2\"}]", records(stock).toString());
    }

    @Test
    public void pickedSampleFormLoadsAndRuns() throws Exception {
        PickSampleAct act = Robolectric.buildActivity(PickSampleAct.class,
                new Intent(app, PickSampleAct.class).putExtra("groupAccess", group)).setup().get();
        ListView list = act.findViewById(ResourceIds.listView);
        shadowOf(list).populateItems();
        // The form samples are listed first by file name, and Contacts.xml is at position 0.
        assertEquals("Contacts.xml", list.getAdapter().getItem(0));
        list.getChildAt(0).performClick();
        confirm(act);
        waitFor(act::isFinishing);

        String guid = DatabaseUtils.stringForQuery(db, "SELECT guid FROM forms WHERE groupid = 'g1' AND title = 'Contacts'", null);
        assertEquals(2, records(guid).size());
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class,
                FormRunAct.noRecordIntent(new FormContext(app, group), guid, false, FormRunAct.NONE)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(run.isFinishing());
        assertEquals("Contacts|", text(run.findViewById(ResourceIds.formTitle)));
        // The loaded Contacts form shows two entry fields on the run screen.
        assertEquals(2, entryFields(run.getWindow().getDecorView()));
    }

    @Test
    public void systemSampleLoadsAsAGroupOfItsOwn() throws Exception {
        // showSystems with a SysAccess switches the picker to group samples (.sfg), whose loading
        // creates a new group.
        PickSampleAct act = Robolectric.buildActivity(PickSampleAct.class, new Intent(app, PickSampleAct.class)
                .putExtra("sysAccess", sys).putExtra("showSystems", true)).setup().get();
        ListView list = act.findViewById(ResourceIds.listView);
        shadowOf(list).populateItems();
        assertEquals("Inventory.sfg", list.getAdapter().getItem(0));
        list.getChildAt(0).performClick();
        confirm(act);
        waitFor(act::isFinishing);

        assertEquals(AlertAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "groups"));
        // The sample's one form is in the new group, not in g1.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "forms", "groupid <> 'g1'"));
    }

    @Test
    public void otherEditionsDatabaseIsCopiedInAndItsFormsShow() throws Exception {
        // Bindings to the other package's service are routed to a locally set-up SFDBService
        // binder, so SFDBLoad's bind reaches it inside this process.
        Intent bind = new Intent().setClassName("com.garvalio.sailform", "com.garvalio.sailform.SFDBService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(SFDBService.class).onBind(bind));
        SFDBLoad load = Robolectric.buildActivity(SFDBLoad.class).setup().get();
        button(load, "Ok").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView done = ShadowDialog.getLatestDialog().findViewById(ResourceIds.actionButton);
        // The action button's text changes to the finished text only when the copy completes, and
        // clicking it closes the screen.
        waitFor(() -> app.getString(StringIds.finishedButtonText).equals(done.getText().toString()));
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(load.isFinishing());

        // Stores the installed versionCode as "Version" and sets "Samples" to true in
        // sailform_prefs before MainAct is started.
        app.getSharedPreferences("sailform_prefs", 0).edit().putInt("Version",
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).putBoolean("Samples", true).commit();
        MainAct main = Robolectric.buildActivity(MainAct.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // groupListView is read directly from MainAct and may still be null or lack an adapter
        // while loading runs.
        waitFor(() -> main.groupListView != null && main.groupListView.getAdapter() != null);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < main.groupListView.getAdapter().getCount(); i++) {
            groups.append(main.groupListView.getAdapter().getItem(i)).append(',');
        }
        // The expected list holds only the copied-in "Transferred" group and not the "Home" group
        // from setUp.
        assertEquals("Transferred,", groups.toString());
    }
}
