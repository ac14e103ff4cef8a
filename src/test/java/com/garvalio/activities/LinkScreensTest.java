package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.Screen;
import com.garvalio.TestForms;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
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

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The link screens of the designer, used as a user uses them: the other form and the fields of a
 * link are picked by tapping the rows of its commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class LinkScreensTest {
    private static final String GROUP = "5a1f0c00-1c2e-4d0f-8a21-000000000037";
    private static final String ORDERS = "5a1f0c00-1c2e-4d0f-8a21-000000000038";
    private static final String PRODUCTS = "5a1f0c00-1c2e-4d0f-8a21-000000000039";
    private Application app;
    private FormEditorAct editor;
    private ShadowActivity.IntentForResult open;
    private FieldPropertiesAct props;
    private ShadowActivity.IntentForResult link;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        TestForms.group(GROUP, "Shop");
        TestForms.form(GROUP, PRODUCTS, "Products", 0, "[{\"name\":\"Code\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Price\",\"kind\":0,\"format\":\"FORMAT_TEXT\"}]");
        TestForms.form(GROUP, ORDERS, "Orders", 0, "[{\"name\":\"Code\",\"kind\":0,\"format\":\"FORMAT_TEXT\"}]");
        TestForms.record(PRODUCTS, "{\"Code\":\"A1\",\"Price\":\"9.50\"}");
        TestForms.record(PRODUCTS, "{\"Code\":\"B2\",\"Price\":\"4\"}");
        TestForms.record(PRODUCTS, "{\"Code\":\"B2\",\"Price\":\"2.5\"}");
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private FormContext context() {
        return new FormContext(app, AppContext.getInstance().getDatabase().getGroup(GROUP));
    }

    /** The view under root whose text is the given one. */
    private static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(View root, String text) {
        TextView view = text(root, text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        Screen.tap(view);
    }

    /** The title of the alert screen started last. */
    private String alert() {
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), alert.getComponent().getClassName());
        return alert.getStringExtra("title");
    }

    /** Taps the entry of the list dialog shown last. */
    private static void pick(String entry) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        Screen.settle();
        tap(list, entry);
    }

    /** Adds a field to Orders in the designer, gives it the type and opens its link screen. */
    private <T extends Activity> T openLinkScreen(String name, String type, Class<T> screen) {
        editor = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(context(), ORDERS, false)).setup().get();
        Screen.tap(editor.findViewById(R.id.titlebarButtonF));
        open = shadowOf(editor).getNextStartedActivityForResult();
        props = Robolectric.buildActivity(FieldPropertiesAct.class, open.intent).setup().get();
        ((EditText) props.findViewById(R.id.itemNameEdit)).setText(name);
        tap(props.getWindow().getDecorView(), "Link");
        if (type != null) {
            Screen.tap(props.findViewById(R.id.typeListBox));
            pick(type);
        }
        return linkScreen(R.id.linkMessageText, screen);
    }

    /** Opens Orders in the designer again; a double tap on the item opens its properties, then its link screen. */
    private <T extends Activity> T reopenLinkScreen(String name, Class<T> screen) {
        FormLoader.getInstance().clearCache();
        editor = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(context(), ORDERS, false)).setup().get();
        FormEditorView page = editor.findViewById(R.id.formEditor);
        Rect item = null;
        for (FormControl control : page.getFields()) {
            item = control.getName().equals(name) ? control.getViewRect() : item;
        }
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t += 50, action, item.centerX(), item.centerY(), 0);
            page.dispatchTouchEvent(e);
            e.recycle();
        }
        open = shadowOf(editor).getNextStartedActivityForResult();
        props = Robolectric.buildActivity(FieldPropertiesAct.class, open.intent).setup().get();
        tap(props.getWindow().getDecorView(), "Link");
        return linkScreen(R.id.linkFieldsPanel, screen);
    }

    /** Taps the link's row (the message of a field without a link, the link's panel else) on the properties. */
    private <T extends Activity> T linkScreen(int row, Class<T> screen) {
        Screen.tap(props.findViewById(row));
        link = shadowOf(props).getNextStartedActivityForResult();
        assertEquals(screen.getName(), link.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, link.intent).setup().get();
    }

    @Test
    public void remoteFieldPickedOnItsScreenShowsTheMatchingPrice() throws Exception {
        ConnectionValuesAct screen = openLinkScreen("Price", null, ConnectionValuesAct.class);
        View root = screen.getWindow().getDecorView();
        tap(root, "Pick a Command");
        pick("Remote match");
        tap(root, "Field 1: ?");
        // Orders' own fields (Code), before the other form is picked
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        pick("Code");
        tap(root, "Form 2: ?");
        pick("Products");
        tap(root, "Field 2: ?");
        pick("Price");
        Screen.shot(screen, "link-remote-field");
        FormRunAct run = save(screen, "Products", "Price");
        Screen.shot(run, "link-remote-field-run");
        assertEquals("4", shown(run, "Price"));
    }

    /** Only a linked form can be picked, and a link whose fields are not all picked cannot be left. */
    @Test
    public void remoteFieldRefusesTheFormItselfAndAnUnfinishedLink() {
        ConnectionValuesAct screen = openLinkScreen("Price", null, ConnectionValuesAct.class);
        View root = screen.getWindow().getDecorView();
        tap(root, "Pick a Command");
        pick("Remote match");
        tap(root, "Form 2: ?");
        pick("Orders");
        assertEquals("Not Allowed", alert());
        assertNotNull(text(root, "Form 2: ?"));
        tap(root, "Back");
        assertFalse(screen.isFinishing());
        assertEquals("No Items", alert());
    }

    @Test
    public void remoteTotalPickedOnItsScreenShowsTheSumOfTheMatchingPrices() throws Exception {
        RemoteTotalConnectionsAct screen = openLinkScreen("Total", "Remote Total", RemoteTotalConnectionsAct.class);
        matchCodes(screen);
        tap(screen.findViewById(R.id.actionCommand), "Field 2: ?");
        pick("Price");
        Screen.shot(screen, "link-remote-total");
        String picked = texts(screen.getWindow().getDecorView());
        FormRunAct run = save(screen, "Products", "Price");
        Screen.shot(run, "link-remote-total-run");
        assertEquals("6.5", shown(run, "Total"));
        reopensAsPicked(picked, "Total", RemoteTotalConnectionsAct.class);
    }

    @Test
    public void remoteTablePickedOnItsScreenShowsTheMatchingRows() throws Exception {
        RemoteTableConnectionsAct screen = openLinkScreen("Lines", "Table", RemoteTableConnectionsAct.class);
        matchCodes(screen);
        Screen.shot(screen, "link-remote-table");
        String picked = texts(screen.getWindow().getDecorView());
        FormRunAct run = save(screen, "Products", "Code");
        Screen.shot(run, "link-remote-table-run");
        assertEquals("B2, 4\nB2, 2.5", shown(run, "Lines"));
        reopensAsPicked(picked, "Lines", RemoteTableConnectionsAct.class);
    }

    /** A saved link's screen, opened again from the designer, shows what it showed when saved. */
    private void reopensAsPicked(String picked, String name, Class<? extends Activity> screen) throws Exception {
        Activity again = reopenLinkScreen(name, screen);
        Screen.shot(again, "link-reopened-" + name);
        assertEquals(picked, texts(again.getWindow().getDecorView()));
    }

    /** The texts the screen holds, one a line. */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Connects Orders to Products on the screen's local and remote rows: Orders' Code matches Products' Code. */
    private static void matchCodes(Activity screen) {
        tap(screen.findViewById(R.id.localCommand), "Field 1: ?");
        pick("Code");
        View remote = screen.findViewById(R.id.remoteCommand);
        tap(remote, "Form 2: ?");
        pick("Products");
        tap(remote, "Field 2: ?");
        pick("Code");
    }

    /**
     * Done on the link screen, whose link the field's properties then show (form and field), then
     * on the properties and the designer, which saves Orders; an Orders record of B2 is opened.
     */
    private FormRunAct save(Activity screen, String form, String field) {
        tap(screen.getWindow().getDecorView(), "Done");
        shadowOf(props).receiveResult(link.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(form, shownText(props.findViewById(R.id.linkFormNameText)));
        assertEquals(field, shownText(props.findViewById(R.id.linkFieldNameText)));
        tap(props.getWindow().getDecorView(), "Done");
        shadowOf(editor).receiveResult(open.intent, shadowOf(props).getResultCode(), shadowOf(props).getResultIntent());
        Screen.tap(editor.findViewById(R.id.titlebarButtonAlpha));
        Screen.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        return openOrder("B2");
    }

    /** An Orders record of the code, opened on the run screen as the list opens it. */
    private FormRunAct openOrder(String code) {
        long id = TestForms.record(ORDERS, "{\"Code\":\"" + code + "\"}");
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class, TestForms.recordIntent(context(), ORDERS, id)).setup().get();
        Screen.settle();
        return run;
    }

    /** The text the run screen shows in the item's box. */
    private static String shown(FormRunAct run, String name) {
        return shownText(run.controlView.findViewWithTag(name));
    }

    private static String shownText(TextView view) {
        Screen.shown(view);
        return view.getText().toString();
    }
}
