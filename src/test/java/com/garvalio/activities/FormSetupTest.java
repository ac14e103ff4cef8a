/*
 * Drives the form and group setup screens and the main screen's group list through Robolectric as
 * a user would, by clicking views, tapping list rows and answering dialogs. It then checks the
 * results in the database and in the intents that were started. Each test seeds its groups and
 * forms through the helpers at the bottom, which write straight to the system and group databases.
 * mainScreen drains the intents queued at startup, so a later getNextStartedActivity returns only
 * what the test itself triggered. Row taps are synthetic touch events on the list, and the main
 * looper is idled and advanced by hand so that clicks and long presses get delivered.
 */
package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.StringIds;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.FormNames;
import com.garvalio.forms.SysAccess;
import com.garvalio.forms.db.SysDbHelper;
import com.garvalio.model.appprefs.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Setting up a form (FormNameAct) and a group (FormGroupAct), and the main screen's group popup. */
@RunWith(RobolectricTestRunner.class)
public class FormSetupTest {

    @Test
    public void newFormWithNameIconAndGroupingAppearsInItsGroup() throws Exception {
        GroupAccess group = group("Shop", null);
        MainAct main = mainScreen();
        // A short tap on the group row opens the group's run screen instead of the popup.
        tapGroup(main, "Shop", false);
        Intent run = shadowOf(main).getNextStartedActivity();
        assertEquals(MainRunAct.class.getName(), run.getComponent().getClassName());
        ActivityController<MainRunAct> groupController = Robolectric.buildActivity(MainRunAct.class, run).setup();
        MainRunAct groupScreen = groupController.get();
        click(groupScreen, "Menu");
        // The menu item tagged 1 starts a screen for a result, and that intent is used below to
        // build the FormNameAct.
        popupItem(groupScreen.findViewById(R.id.popupLayout), 1).performClick();
        ShadowActivity.IntentForResult newForm = shadowOf(groupScreen).getNextStartedActivityForResult();

        FormNameAct screen = Robolectric.buildActivity(FormNameAct.class, newForm.intent).setup().get();
        ((EditText) screen.findViewById(R.id.formNameEdit)).setText("Items");
        pickIcon(screen, R.id.formIconButton, 2);
        View grouping = screen.findViewById(R.id.groupCheck);
        // Idling lets layout run, since the grouping check must be laid out, shown and of nonzero
        // height before it is clicked.
        idle();
        assertTrue(grouping.isShown() && grouping.getHeight() > 0);
        grouping.performClick();
        click(screen, "Done");
        assertTrue(screen.isFinishing());
        // Hands the naming screen's result back to the group screen, which answers an OK result by
        // starting the form editor.
        shadowOf(groupScreen).receiveResult(newForm.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(FormEditorAct.class.getName(),
                shadowOf(groupScreen).getNextStartedActivity().getComponent().getClassName());
        // Cycling the screen through pause and resume comes before the list is read, so the count
        // of 1 is taken from the screen as it stands after resuming.
        groupController.pause().resume();
        ListView list = groupScreen.findViewById(R.id.formsList);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Items"));

        // The naming screen's result carries the new form's guid in the formGuid extra. Reopening
        // with that guid shows that the name, the grouping and the icon were stored, with grid
        // position 2 read back as the chart drawable.
        String guid = shadowOf(screen).getResultIntent().getStringExtra("formGuid");
        FormNameAct again = Robolectric.buildActivity(FormNameAct.class,
                FormNameAct.createIntent(new FormContext(RuntimeEnvironment.getApplication(), group), guid)).setup().get();
        assertEquals("Items", ((EditText) again.findViewById(R.id.formNameEdit)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.groupCheck)).isChecked());
        assertEquals(R.drawable.ic_chart, shadowOf(((ImageView) again.findViewById(R.id.formIcon)).getDrawable())
                .getCreatedFromResId());
    }

    @Test
    public void renameKeepsRecordsAndEmptyNameIsRefused() throws Exception {
        GroupAccess group = group("Shop", null);
        FormNames names = new FormNames(group);
        // The form and one record are written directly, so the rename can be checked to leave the
        // record attached to the same guid.
        String guid = names.insert(new ContentValues(), "Items", group.guid);
        names.close();
        ContentValues record = new ContentValues();
        record.put("form_guid", guid);
        record.put("data", "{\"Name\":\"Apple\"}");
        group.getDb().insert("records", null, record);
        Intent intent = FormNameAct.createIntent(new FormContext(RuntimeEnvironment.getApplication(), group), guid);

        FormNameAct screen = Robolectric.buildActivity(FormNameAct.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.formNameEdit)).setText("   ");
        click(screen, "Done");
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.formNameRequired), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.formNameEdit)).setText("Stock");
        click(screen, "Done");
        assertTrue(screen.isFinishing());
        assertEquals("Stock", FormNames.loadForm(group, guid).getTitle());
        // Exactly one record still points at the guid after the rename.
        assertEquals(1, DatabaseUtils.queryNumEntries(group.getDb(), "records", "form_guid = ?", new String[]{guid}));
    }

    @Test
    public void launchOptionAndCommandSetsFollowTheirRules() {
        FormContext session = new FormContext(RuntimeEnvironment.getApplication(), group("Shop", null));
        // A null guid opens the screen for a form that is not saved yet.
        FormNameAct screen = Robolectric.buildActivity(FormNameAct.class, FormNameAct.createIntent(session, null))
                .setup().get();
        // Before the form is saved, the favorite commands button shows the not-saved dialog.
        screen.findViewById(R.id.favoriteCmdsButton).performClick();
        assertEquals(screen.getString(StringIds.formNotSavedTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ((EditText) screen.findViewById(R.id.formNameEdit)).setText("Items");
        // Choosing launch commands without setting any blocks Done with a toast, and switching to
        // showing the form lets Done save.
        screen.findViewById(R.id.launchCmdsRadio).performClick();
        click(screen, "Done");
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(StringIds.launchCmdsRequired), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.showFormRadio).performClick();
        click(screen, "Done");
        String guid = shadowOf(screen).getResultIntent().getStringExtra("formGuid");
        // The saved form reads back as one that launches its form view.
        assertTrue(FormNames.launchesForm(new Form(session.groupAccess, guid)));

        // saved, the form's command sets are a Pro feature for the edition without the upgrade
        screen = Robolectric.buildActivity(FormNameAct.class, FormNameAct.createIntent(session, guid)).setup().get();
        assertTrue(((RadioButton) screen.findViewById(R.id.showFormRadio)).isChecked());
        // For the saved form, loading command sets shows the Pro feature dialog and starts no
        // screen.
        screen.findViewById(R.id.loadCmdsButton).performClick();
        assertEquals(screen.getString(StringIds.proFeatureTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void groupScreenSavesNamePasswordAndIcon() {
        // A null group guid opens the group screen to create a new group.
        FormGroupAct screen = Robolectric.buildActivity(FormGroupAct.class, FormGroupAct.createIntent(
                RuntimeEnvironment.getApplication(), AppContext.getInstance().getDatabase(), null)).setup().get();
        ((EditText) screen.findViewById(R.id.groupNameEdit)).setText("Tools");
        ((EditText) screen.findViewById(R.id.passwordEdit)).setText("secret");
        // Icon grid position 3 is the pick whose key the asserts below read back as group.
        pickIcon(screen, R.id.groupIconButton, 3);
        click(screen, "Done");
        assertTrue(screen.isFinishing());

        GroupAccess group = findGroup("Tools");
        // The password is stored as the ViewUtils MD5 hash of the typed text.
        assertEquals(ViewUtils.md5Hash("secret"), group.password);
        assertEquals("group", SysDbHelper.getIconKey(group));

        // editing keeps the password hidden until the user asks to change it
        screen = Robolectric.buildActivity(FormGroupAct.class, FormGroupAct.createIntent(
                RuntimeEnvironment.getApplication(), group.database, group.guid)).setup().get();
        EditText password = screen.findViewById(R.id.passwordEdit);
        assertEquals("Tools", ((EditText) screen.findViewById(R.id.groupNameEdit)).getText().toString());
        // When editing, the password box stays hidden until Change password is clicked.
        assertFalse(password.isShown());
        click(screen, "Change password");
        assertTrue(password.isShown());
        password.setText("other");
        click(screen, "Done");
        assertEquals(ViewUtils.md5Hash("other"), findGroup("Tools").password);
        // The icon key is unchanged after an edit that picks no icon.
        assertEquals("group", SysDbHelper.getIconKey(findGroup("Tools")));
    }

    @Test
    public void passwordGroupOpensOnlyWithItsPassword() {
        GroupAccess group = group("Locked", "secret");
        MainAct main = mainScreen();
        // Popup item 2 asks for the group's password before it opens the group screen, and a wrong
        // answer starts nothing.
        groupPopup(main, "Locked", 2);
        answerPassword("wrong");
        assertNull(shadowOf(main).getNextStartedActivity());

        groupPopup(main, "Locked", 2);
        answerPassword("secret");
        // The right password starts FormGroupAct with the group's guid in the groupGuid extra.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FormGroupAct.class.getName(), started.getComponent().getClassName());
        assertEquals(group.guid, started.getStringExtra("groupGuid"));
        FormGroupAct editor = Robolectric.buildActivity(FormGroupAct.class, started).setup().get();
        assertEquals("Locked", ((EditText) editor.findViewById(R.id.groupNameEdit)).getText().toString());
    }

    @Test
    public void deleteGroupAsksPasswordThenConfirmation() throws Exception {
        // The group has a password, a form and a record, so deleting must pass the password prompt
        // and must also clear the form's records.
        GroupAccess group = group("Old", "secret");
        FormNames names = new FormNames(group);
        String form = names.insert(new ContentValues(), "Items", group.guid);
        names.close();
        ContentValues record = new ContentValues();
        record.put("form_guid", form);
        group.getDb().insert("records", null, record);
        MainAct main = mainScreen();
        groupPopup(main, "Old", 4);
        answerPassword("secret");
        // The confirmation dialog names the group, and the group still exists until its positive
        // button is clicked.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals(main.getString(StringIds.group_delete_confirm, "Old"), shadowOf(confirm).getMessage().toString());
        assertNotNull(AppContext.getInstance().getDatabase().getGroup(group.guid));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = main.findViewById(R.id.group_list);
        // The row is polled instead of checked once: up to 400 rounds of a 50 ms sleep plus an
        // idle, about 20 seconds in all, until Old leaves the list.
        for (int i = 0; i < 400 && shows(list, "Old"); i++) {
            sleep();
            idle();
        }
        assertFalse(shows(list, "Old"));
        assertNull(AppContext.getInstance().getDatabase().getGroup(group.guid));
        // No record of the deleted group's form is left.
        assertEquals(0, DatabaseUtils.queryNumEntries(group.getDb(), "records", "form_guid = ?", new String[]{form}));
    }

    @Test
    public void exportGroupOpensItsBackupScreen() {
        GroupAccess group = group("Trips", null);
        MainAct main = mainScreen();
        // Popup item 3 starts GroupBackupAct with the group's id readable through FormContext, and
        // the backup screen stays open after setup.
        groupPopup(main, "Trips", 3);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupBackupAct.class.getName(), started.getComponent().getClassName());
        assertEquals(group.guid, new FormContext(main, started).getGroupId());
        assertFalse(Robolectric.buildActivity(GroupBackupAct.class, started).setup().get().isFinishing());
    }

    /**
     * Inserts a group with the title and the hashed password, or with a null password when none is
     * given, then reads it back as a GroupAccess through the app's system database.
     */
    private static GroupAccess group(String title, String password) {
        SysDbHelper db = SysDbHelper.open(AppContext.getInstance().getDatabase());
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("password", password == null ? null : ViewUtils.md5Hash(password));
        String guid = db.insertGroup(values, null);
        db.close();
        return AppContext.getInstance().getDatabase().getGroup(guid);
    }

    private static GroupAccess findGroup(String title) {
        SysAccess database = AppContext.getInstance().getDatabase();
        // Looks a group up by exact title. With several matches the first row wins, with none the
        // result is null, and the cursor is closed either way.
        android.database.Cursor c = database.getDb().rawQuery("SELECT guid FROM groups WHERE title = ?",
                new String[]{title});
        try {
            return c.moveToFirst() ? database.getGroup(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Opens the icon dialog from the button and clicks the grid item at the position, using a view
     * the adapter builds for it. It then asserts that the pick closed the dialog.
     */
    private static void pickIcon(Activity screen, int buttonId, int position) {
        screen.findViewById(buttonId).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.iconGrid);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        assertFalse(picker.isShowing());
    }

    private static void click(Activity screen, String text) {
        // Searches the whole window for a Button with exactly this text, and the assert message
        // names the text that is missing.
        View button = find(screen.getWindow().getDecorView(), Button.class, text);
        assertNotNull(text, button);
        button.performClick();
    }

    /**
     * Searches depth-first, each parent before its children, and the first match wins. A null text
     * matches any view of the type; with a text the view is cast to TextView, so the type must
     * then be a TextView subclass.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static MainAct mainScreen() {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        idle();
        // Drains every intent the main screen queued while it was starting.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first start's welcome screen
        }
        return main;
    }

    private static void sleep() {
        try {
            // Sleeps 50 ms of wall-clock time between polls, and an interrupt fails the test with
            // an AssertionError.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Idles the main looper ten times, giving tasks posted during one pass further passes in
        // which to run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Long-presses the group's row on the main screen and picks the popup item. */
    private static void groupPopup(MainAct main, String title, int itemId) {
        // The long press opens the popup, then the item is found by its integer tag and clicked,
        // and the looper is idled so the item's action runs.
        tapGroup(main, title, true);
        popupItem(main.findViewById(R.id.popup_layout), itemId).performClick();
        idle();
    }

    private static View popupItem(View popupLayout, int itemId) {
        // Items are found by tag, so itemId is the Integer tag on the popup's view, not a resource
        // id.
        View item = find(popupLayout, itemId);
        assertNotNull("popup item " + itemId, item);
        return item;
    }

    private static boolean shows(ListView list, String title) {
        return position(list, title) >= 0;
    }

    private static int position(ListView list, String title) {
        // Compares each adapter item's toString with the title exactly, and a list without an
        // adapter yields -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    private static void tapGroup(MainAct main, String title, boolean hold) {
        ListView list = main.findViewById(R.id.group_list);
        // Waits up to 100 rounds of an idle plus a 50 ms sleep, about 5 seconds, for the row to
        // appear before asserting that it did.
        for (int wait = 0; wait < 100 && !shows(list, title); wait++) {
            idle();
            sleep();
        }
        int position = position(list, title);
        assertTrue(title, position >= 0);
        // getChildAt counts only attached rows, so the adapter position is shifted by the first
        // visible position. For example, position 5 with row 3 first visible is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch point is the row's center in the list's own coordinates, since row bounds are
        // relative to the list that receives the events.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t. With hold, a second of looper time passes before the
        // up, which is longer than the long-press timeout; without hold, the up follows at once.
        touch(list, t, t, MotionEvent.ACTION_DOWN, x, y);
        // held for a long press, or let go at once for a tap
        if (hold) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        touch(list, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
        // The extra second after the up lets the click or long-click callbacks posted by the list
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View find(View view, int tag) {
        // Matches only views whose tag is an Integer equal to tag, so views without a tag or with
        // a tag of another type are passed over. The search is depth-first and the first match
        // wins.
        if (Integer.valueOf(tag).equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        // The event is recycled right after dispatch, so the view must not keep a reference to it.
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void answerPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The first EditText in the dialog's window gets the password before the positive button
        // is clicked.
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
