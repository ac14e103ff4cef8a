package com.garvalio.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.garvalio.activities.FormRunAct;
import com.garvalio.core.GroupImporter;
import com.garvalio.data.FormContext;
import com.garvalio.model.appprefs.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.subjects.ReplaySubject;

@RunWith(RobolectricTestRunner.class)
public class CommandRunTest {

    @Test
    public void chainRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("test/TestGroup.sfg")) {
            System.out.println("import " + GroupImporter.importStream(app, AppContext.getInstance().getDatabase(), in, "TestGroup.sfg"));
        }
        String guid;
        try (Cursor c = AppContext.getInstance().getDatabase().getDb().rawQuery("SELECT guid FROM forms WHERE title = ?", new String[]{"Test Form"})) {
            c.moveToFirst();
            guid = c.getString(0);
        }
        System.out.println("guid " + guid);
        FormRunAct act = Robolectric.buildActivity(FormRunAct.class, new Intent(app, FormRunAct.class).putExtra("formGuid", guid)).setup().get();
        idle();
        System.out.println("source " + act.currentDataSet());
        String json = "{\"command\":[{\"cmd\":\"UPDATE_FIELD_VALUE\",\"values\":[{\"type\":\"FORM_FIELD1\",\"formDbName\":\"" + guid
                + "\"},{\"type\":\"FIELD_ALL1\",\"fieldName\":\"Text\"}]},{\"cmd\":\"RETURN_DONE\"}]}";
        List<Command> cmds = CommandBuilder.parseCommands(new FormContext(act, act.getIntent()), json);
        System.out.println("cmds " + cmds);
        ReplaySubject<CommandResult> results = ReplaySubject.create();
        act.runCommands(act.currentDataSet(), cmds, results, -1, false, false, null);
        for (int i = 0; i < 100 && !results.hasComplete() && !results.hasThrowable(); i++) {
            Thread.sleep(50);
            idle();
        }
        System.out.println("results " + java.util.Arrays.toString(results.getValues()) + " " + results.getThrowable());
        System.out.println("value " + act.currentDataSet().findEvent("Text").getValue());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
