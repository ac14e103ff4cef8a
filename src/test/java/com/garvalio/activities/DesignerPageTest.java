/*
 * Robolectric tests that lay out a four-item form in FormEditorAct with real touch events (a
 * prompt set on the properties screen, a field hidden from the menu, a drag, a size copied and
 * pasted), save it with back, then open FormRunAct and check that each prompt and box sits where
 * the designer drew it. Rendering is native on the phone screen qualifier, so positions and drawn
 * pixels are real. Each test empties the database, then adds its group and form through TestForms;
 * tearDown resets RxJavaPlugins and the upgrade state. designItems returns each shown item's
 * rectangle and prompt width, and runShowsTheDesignersPage compares the run page with them.
 */
package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.Screen;
import com.garvalio.TestForms;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.DbManager;
import com.garvalio.data.FormContext;
import com.garvalio.dialogs.LayoutPickerDialog;
import com.garvalio.entry.EntryControl;
import com.garvalio.license.ProUpgradeTest;
import com.garvalio.license.UpgradeManager;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.ui.FormControl;
import com.garvalio.views.FormEditorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;

/** The designer's page is the run screen's page: what is moved, hidden and prompted there shows so in FormRunAct. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class DesignerPageTest {
    private static final String GROUP = "5a1f0c00-1c2e-4d0f-8a21-000000000031";
    private static final String GUID = "5a1f0c00-1c2e-4d0f-8a21-000000000032";
    /**
     * Four items with name, format and label text; Temp2 is the one the tests hide, and the others
     * are checked on the run page.
     */
    private static final String ITEMS = "[{\"name\":\"Title\",\"format\":\"FORMAT_TEXT\",\"text\":\"Title\"},"
            + "{\"name\":\"Qty\",\"format\":\"FORMAT_INT\",\"text\":\"Qty\"},"
            + "{\"name\":\"Temp\",\"format\":\"FORMAT_DATE\",\"text\":\"Temp\"},"
            + "{\"name\":\"Temp2\",\"format\":\"FORMAT_TEXT\",\"text\":\"Temp2\"}]";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Starts from an empty database, so each test sees only the group, form and layout rows it
        // adds.
        TestForms.emptyDatabase();
    }

    @After
    public void tearDown() {
        // Reset so that hooks and the pro state bought in the pro test do not carry into the next
        // test.
        RxJavaPlugins.reset();
        UpgradeManager.setState(null, UpgradeManager.UpgradeState.UNKNOWN);
    }

    private FormContext context() {
        // The group is read from the database on each call, so TestForms.group must run before the
        // first call.
        return new FormContext(app, AppContext.getInstance().getDatabase().getGroup(GROUP));
    }

    private FormEditorAct openEditor() {
        FormEditorAct editor = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(context(), GUID, false)).setup().get();
        Screen.settle();
        return editor;
    }

    private FormRunAct openRun() {
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class,
                FormRunAct.noRecordIntent(context(), GUID, false, FormRunAct.NONE)).setup().get();
        Screen.settle();
        return run;
    }

    /** Touch events at a point of the page, through its window as the phone delivers them, 50 ms apart. */
    private static void touch(View page, float x, float y, int... actions) {
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        for (int action : actions) {
            MotionEvent e = MotionEvent.obtain(t, t += 50, action, at[0] + x, at[1] + y, 0);
            page.getRootView().dispatchTouchEvent(e);
            e.recycle();
            SystemClock.sleep(50);
        }
        Screen.settle();
    }

    private static void tapItem(FormEditorView page, String name) {
        Rect item = item(page, name).getViewRect();
        // getViewRect is in page coordinates, which is what touch takes.
        touch(page, item.centerX(), item.centerY(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    private static FormControl item(FormEditorView page, String name) {
        // Returns the first control with that name, or null.
        for (FormControl control : page.getFields()) {
            if (control.getName().equals(name)) {
                return control;
            }
        }
        return null;
    }

    /** Where the view shows, relative to the page. */
    private static Rect onPage(View view, View page) {
        int[] v = new int[2];
        int[] p = new int[2];
        view.getLocationOnScreen(v);
        page.getLocationOnScreen(p);
        // Both positions are on screen, so their difference is the view's offset inside the page;
        // the size comes from the view itself.
        return new Rect(v[0] - p[0], v[1] - p[1], v[0] - p[0] + view.getWidth(), v[1] - p[1] + view.getHeight());
    }

    /** The run page's text view that shows text (a prompt), or null. */
    private static TextView textOn(ViewGroup page, String text) {
        // Only direct children are searched. EditText is excluded because it is also a TextView
        // and a box can show the same text as a prompt.
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof TextView && !(child instanceof EditText) && text.equals(((TextView) child).getText().toString())) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * In the designer: Temp gets the prompt "Published on" on its properties screen, Temp2 is hidden
     * with the menu's Hide Field, and Qty is dragged down into the place Temp2 leaves. Gives each
     * shown item's bounds on the page and the width of its prompt, as the designer draws them.
     */
    private Map<String, int[]> designItems(FormEditorAct editor, String shot) throws Exception {
        FormEditorView page = editor.findViewById(R.id.formEditor);
        Rect temp = item(page, "Temp").getViewRect();
        // A double tap on Temp starts its properties screen for a result.
        touch(page, temp.centerX(), temp.centerY(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        ShadowActivity.IntentForResult edit = shadowOf(editor).getNextStartedActivityForResult();
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, edit.intent).setup().get();
        ((EditText) props.findViewById(R.id.promptEdit)).setText("Published on");
        props.onTitlebarActionClick(null);
        // The saved properties come back to the designer as its activity result.
        shadowOf(editor).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(props).getResultIntent());
        ((PopupViewLayout) editor.findViewById(R.id.tipsA)).dismiss(); // the designer's tip
        Screen.settle();

        tapItem(page, "Temp2");
        // With Temp2 selected, the title bar button opens the menu in the tips popup and the tap
        // picks its Hide Field entry; the assert confirms Temp2 lost its layout item.
        Screen.tap(editor.findViewById(R.id.titlebarButtonD));
        Screen.tap(((PopupViewLayout) editor.findViewById(R.id.tipsA)).findViewWithTag(8));
        assertNull(item(page, "Temp2").getLayoutItem());

        // The first tap selects Qty; the press and the move are then sent in two touch calls, so
        // the screen settles after the press before the drag.
        tapItem(page, "Qty");
        Rect qty = new Rect(item(page, "Qty").getViewRect());
        touch(page, qty.centerX(), qty.centerY(), MotionEvent.ACTION_DOWN);
        touch(page, qty.centerX() + 24, qty.centerY() + 300, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);

        Screen.shot(editor, shot);
        // The whole window is drawn into a screen-sized bitmap so the pixels in each prompt's
        // strip can be read.
        Bitmap drawn = Bitmap.createBitmap(Screen.WIDTH, Screen.HEIGHT, Bitmap.Config.ARGB_8888);
        editor.getWindow().getDecorView().draw(new Canvas(drawn));
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        Map<String, int[]> shown = new HashMap<>();
        for (String name : new String[]{"Title", "Qty", "Temp"}) {
            EntryControl entry = (EntryControl) item(page, name);
            Rect r = entry.getViewRect();
            // Each entry is {left, top, right, bottom, promptWidth}, in page coordinates.
            shown.put(name, new int[]{r.left, r.top, r.right, r.bottom, entry.getPromptWidth()});
            // the prompt is drawn in its place, so the fields can be told apart
            int dark = 0;
            for (int x = r.left; x < r.left + entry.getPromptWidth(); x++) {
                for (int y = r.top; y < r.bottom; y++) {
                    int pixel = drawn.getPixel(at[0] + x, at[1] + y);
                    // A pixel counts as dark when its brightest channel is below 80; for example
                    // 0xFF303030 has channels of 48 and counts, while a white background does not.
                    // More than 50 such pixels in the strip means text was drawn there.
                    dark += Math.max((pixel >> 16) & 0xff, Math.max((pixel >> 8) & 0xff, pixel & 0xff)) < 80 ? 1 : 0;
                }
            }
            assertTrue(name + " shows no prompt in the designer", dark > 50);
        }
        // The drag of 300 px down moves Qty's top by exactly 300.
        assertEquals(qty.top + 300, shown.get("Qty")[1]);
        return shown;
    }

    /** Back closes the cut and paste panel, back again asks to save the design: yes. */
    private static void backAndSave(FormEditorAct editor) {
        // The first back only closes the cut and paste panel left open by selecting items, so the
        // save prompt comes on the second back.
        editor.onBackPressed();
        Screen.settle();
        assertFalse(editor.isPanelVisible());
        editor.onBackPressed();
        Screen.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The run screen shows each field, its prompt left of its box, where the designer showed them; Temp2 not at all. */
    private void runShowsTheDesignersPage(Map<String, int[]> designed, String shot) throws Exception {
        FormRunAct run = openRun();
        Screen.shot(run, shot);
        ViewGroup page = run.findViewById(R.id.formView0);
        assertNull(page.findViewWithTag("Temp2"));
        assertNull(textOn(page, "Temp2"));
        for (String name : new String[]{"Title", "Qty", "Temp"}) {
            int[] d = designed.get(name);
            // Temp's label was replaced in the designer, so its prompt shows "Published on".
            TextView prompt = textOn(page, name.equals("Temp") ? "Published on" : name);
            Screen.shown(prompt);
            // The prompt spans from the item's left edge for promptWidth and the box starts where
            // the prompt ends. For example {8, 80, 352, 120, 100} puts the prompt at
            // (8,80)-(108,120) and the box's left edge at 108, with the same top and bottom.
            assertEquals(name, new Rect(d[0], d[1], d[0] + d[4], d[3]), onPage(prompt, page));
            View box = page.findViewWithTag(name);
            Screen.shown(box);
            Rect placed = onPage(box, page);
            assertEquals(name + " " + placed, d[0] + d[4], placed.left);
            assertEquals(name + " " + placed, d[1], placed.top);
            assertEquals(name + " " + placed, d[3], placed.bottom);
        }
    }

    @Test
    public void movedHiddenAndPromptedFieldsRunAsTheDesignerShowedThem() throws Exception {
        TestForms.group(GROUP, "Tests");
        TestForms.form(GROUP, GUID, "Items", 0, ITEMS);
        FormEditorAct editor = openEditor();
        Map<String, int[]> designed = designItems(editor, "designer-page");
        backAndSave(editor);
        assertTrue(editor.isFinishing());
        runShowsTheDesignersPage(designed, "designer-page-run");
    }

    @Test
    @Config(application = ProUpgradeTest.AmazonApp.class)
    public void proUserPicksTheLayoutDesignsItAndItRunsSo() throws Exception {
        // With pro bought, the editor opens with LayoutPickerDialog before the page can be edited.
        ProUpgradeTest.buyProAsTheStore();
        TestForms.group(GROUP, "Tests");
        TestForms.form(GROUP, GUID, "Items", 0, ITEMS);
        FormEditorAct editor = openEditor();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof LayoutPickerDialog && picker.isShowing());
        ViewGroup rows = picker.findViewById(R.id.listContainer);
        assertEquals("one row a page size of the form's layout", 4, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue("rows are read across the screen", Screen.shown(rows.getChildAt(i)).width() > Screen.WIDTH / 2);
        }
        Screen.tap(rows.getChildAt(0)); // closes the layouts tip
        Screen.tap(rows.getChildAt(0));
        assertFalse(picker.isShowing());
        assertFalse(editor.isFinishing());

        Map<String, int[]> designed = designItems(editor, "designer-page-pro");
        backAndSave(editor);
        // Saving shows the picker again; its back button closes it and lets the editor finish.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof LayoutPickerDialog && again.isShowing());
        assertEquals(4, ((ViewGroup) again.findViewById(R.id.listContainer)).getChildCount());
        Screen.tap(again.findViewById(R.id.backButton));
        assertTrue(editor.isFinishing());
        runShowsTheDesignersPage(designed, "designer-page-pro-run");
    }

    @Test
    public void copiedItemsSizeIsPastedOnAnotherAndRunsSo() throws Exception {
        TestForms.group(GROUP, "Tests");
        TestForms.form(GROUP, GUID, "Items", 0, ITEMS);
        ContentValues layout = new ContentValues();
        layout.put("guid", "layout-1");
        layout.put("form_guid", GUID);
        layout.put("title", "Items");
        layout.put("pdf", 0);
        // A phone portrait layout with Title at x 8, y 8, 200×60 and Qty at x 8, y 80, 344×40,
        // written directly so the designer opens with these sizes.
        layout.put("data", "{\"title\":\"Items\",\"defaultPage\":\"phone\",\"layouts\":{\"phone\":{\"orientation\":\"portrait\","
                + "\"portrait\":{\"Title\":{\"x\":8,\"y\":8,\"w\":200,\"h\":60},\"Qty\":{\"x\":8,\"y\":80,\"w\":344,\"h\":40}}}}}");
        DbManager.getInstance().db().insert("layouts", null, layout);
        FormEditorAct editor = openEditor();
        FormEditorView page = editor.findViewById(R.id.formEditor);
        View copy = editor.findViewById(R.id.cutPasteButtonL);
        View paste = editor.findViewById(R.id.cutPasteButtonA);
        assertFalse(editor.isPanelVisible());

        tapItem(page, "Title");
        // Selecting an item shows the panel; paste stays disabled until something has been copied.
        assertTrue(editor.isPanelVisible());
        assertTrue(copy.isEnabled());
        assertFalse(paste.isEnabled());
        Screen.tap(copy);
        assertTrue(paste.isEnabled());
        tapItem(page, "Qty");
        Screen.tap(paste);
        Screen.shot(editor, "designer-paste");
        Rect qty = item(page, "Qty").getViewRect();
        // Qty keeps its position and takes Title's size. The numbers match three times the layout
        // values: left 8→24, top 80→240, width 200→600 and height 60→180.
        assertEquals(new Rect(24, 240, 624, 420), qty);
        // This button closes the panel, as the assert after it shows.
        Screen.tap(editor.findViewById(R.id.cutPasteButtonB));
        assertFalse(editor.isPanelVisible());

        editor.onBackPressed();
        Screen.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(editor.isFinishing());
        ViewGroup run = openRun().findViewById(R.id.formView0);
        Rect box = onPage(run.findViewWithTag("Qty"), run);
        // The run screen gives the box the same 180 height and right edge 624 that the designer
        // showed after the paste.
        assertEquals(180, box.height());
        assertEquals(624, box.right);
    }
}
