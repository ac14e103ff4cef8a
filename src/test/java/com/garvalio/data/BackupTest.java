package com.garvalio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.garvalio.StringIds;
import com.garvalio.activities.ZipHelper;
import com.garvalio.common.ViewUtils;
import com.garvalio.core.GroupImporter;
import com.garvalio.core.SampleLoader;
import com.garvalio.data.db.FormNames;
import com.garvalio.forms.SysAccess;
import com.garvalio.model.appprefs.AppContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/** Group backups written, restored and refused, and the sample forms loaded, on the app's database. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private Application app;
    private SysAccess sys;
    private SQLiteDatabase db;
    private GroupAccess group;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DbManager.reload(DbManager.DEFAULT_NAME); // a fresh database in this run's app folder
        sys = AppContext.getInstance().getDatabase();
        db = sys.getDb();
        ContentValues g = new ContentValues();
        g.put("guid", "g1");
        g.put("title", "Home");
        db.insertOrThrow("groups", null, g);
        group = sys.getGroup("g1");
    }

    private String addForm(String title, String... values) throws Exception {
        ContentValues v = new ContentValues();
        v.put("definition", "[{\"name\":\"A\",\"kind\":0,\"format\":\"FORMAT_TEXT\"}]");
        FormNames names = new FormNames(group);
        String guid = names.insert(v, title, "g1");
        names.close();
        for (String value : values) {
            Form2.writeRecord(db, guid, -1, new JSONObject().put("A", value));
        }
        return guid;
    }

    private List<String> records(String formTitle, String groupGuid) {
        List<String> out = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT r.data FROM records r JOIN forms f ON f.guid = r.form_guid"
                + " WHERE f.title = ? AND f.groupid = ? ORDER BY r._id", new String[]{formTitle, groupGuid});
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    @Test
    public void backupOfTwoFormsRestoresTheirRecordsAfterTheFormsAreDeleted() throws Exception {
        String one = addForm("One", "a1", "a2");
        String two = addForm("Two", "x");
        File zip = ViewUtils.getBackupFile("Home", false);
        assertEquals(0, ZipHelper.backupGroup(new FormContext(app, group),
                new ZipOutputStream(new FileOutputStream(zip))));
        List<String> before1 = records("One", "g1");
        List<String> before2 = records("Two", "g1");
        assertEquals(2, before1.size());
        FormNames.deleteForm(group, one);
        FormNames.deleteForm(group, two);
        assertEquals(0, records("One", "g1").size());

        ArrayList<String> messages = new GroupImporter(app, sys, zip, null, true, zip.getName(), null)
                .start().blockingFirst();

        assertEquals(new ArrayList<String>(), messages);
        String restored = DatabaseUtils.stringForQuery(db, "SELECT groupid FROM forms WHERE guid = ?",
                new String[]{one});
        assertEquals("Home", DatabaseUtils.stringForQuery(db, "SELECT title FROM groups WHERE guid = ?",
                new String[]{restored}));
        assertEquals(before1, records("One", restored));
        assertEquals(before2, records("Two", restored));
    }

    @Test
    public void fileThatIsNoBackupGivesTheReadError() throws Exception {
        File bad = new File(app.getCacheDir(), "bad.sfg");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("hello".getBytes());
        }
        try {
            new GroupImporter(app, sys, bad, null, true, "bad.sfg", null).start().blockingFirst();
            fail("no error");
        } catch (RuntimeException e) {
            assertEquals(app.getString(StringIds.backupReadError), e.getCause().getMessage());
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "groups"));
    }

    @Test
    public void sampleFormsLoadWithTheirRecords() throws Exception {
        boolean[] done = {false};
        SampleLoader.loadSample(new FormContext(app, group), "Contacts.xml", false, () -> done[0] = true);
        for (int i = 0; i < 400 && !done[0]; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done[0]);
        assertEquals(2, records("Contacts", "g1").size());

        for (String folder : new String[]{"proSamples", "test"}) {
            String name = app.getAssets().list(folder)[0];
            assertEquals(new ArrayList<String>(),
                    GroupImporter.importStream(app, sys, app.getAssets().open(folder + "/" + name), name));
        }
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "groups"));
        assertTrue(DatabaseUtils.queryNumEntries(db, "records") > 2);
    }
}
