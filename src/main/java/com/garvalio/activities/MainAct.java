/*
 * Drives the home screen. On create it compares the stored version code with the installed one and
 * may launch a splash or alert for result. On each resume it either returns early or seeds data,
 * then fills the favorites list followed by the groups list through chained AsyncTasks. Taps and
 * long presses arrive as gesture events and open forms, run groups or show context popups whose
 * actions write to the database and reload both lists. The startupHandled flag ties this together:
 * it is set when a startup screen is launched, it blocks list loading in onResume, and
 * onActivityResult clears it so the next resume loads the lists.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.ViewIds;
import com.garvalio.adapters.FormListAdapter;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.CommandResult;
import com.garvalio.command.FormRunJob;
import com.garvalio.common.ActivityObserver;
import com.garvalio.common.BackgroundExecutor;
import com.garvalio.common.Edition;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.data.db.DbAdapter;
import com.garvalio.data.db.DbHelper;
import com.garvalio.data.db.FormNames;
import com.garvalio.data.DataInitializer;
import com.garvalio.data.DbManager;
import com.garvalio.data.Form;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.data.GroupAccess;
import com.garvalio.core.GroupImporter;
import com.garvalio.dialogs.ConfirmDialog;
import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.dialogs.InfoDialog;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.dialogs.progressRx.ProgressRxDialog;
import com.garvalio.common.EntryType;
import com.garvalio.license.UpgradeManager;
import com.garvalio.async.PermissionCallback;
import com.garvalio.runtime.CacheRegistry;
import com.garvalio.runtime.CommandSource;
import com.garvalio.views.ListViewGroup;
import com.garvalio.views.MaterialListView;
import com.garvalio.views.popup.AnalyticsEvent;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.popup.Tip;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import org.greenrobot.eventbus.Subscribe;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Application entrance activity.
 * <p>
 * Shows the favorite forms and the groups and refers to other application functions. Displays splash screen if
 * application just upgraded.
 */
public class MainAct extends BaseActivity implements PopupViewLayout.PopupListener, PopupViewLayout.PopupStateListener {

    /**
     * Tag for debug and error logs; onResume also passes it to CacheRegistry.unlock.
     */
    private static String logTag = "SF";
    /**
     * Gates the extra log lines in executeAndReport, onActivityResult and onResume.
     */
    private static boolean debugLogging;
    /**
     * When true, the title bar menu gets the trial item with id 8.
     */
    public static boolean showTrialMenu = false;

    /** Favorite forms to show. */
    MaterialListView formListView;

    /** Groups to show. */
    MaterialListView groupListView;

    /** Last seen upgrade state, used to switch the launcher icon only when it changes. */
    private UpgradeManager.UpgradeState lastProState;

    /**
     * Written on the UI thread by the test progress dialog callbacks and read by runSequence on a
     * background thread, which is why it is volatile; while it is true the sequence sleeps in 100
     * ms steps.
     */
    volatile boolean paused;

    /**
     * Set by the progress dialog's cancel callback and reset before each test run; runSequence
     * leaves its loop at the next step once it reads true.
     */
    volatile boolean cancelled;

    /**
     * True while a startup screen launched by handleVersionChange is open. onResume skips list
     * loading while it is set, and onActivityResult clears it so that the resume after the screen
     * returns loads the lists.
     */
    private boolean startupHandled;
    /**
     * Set whenever handleVersionChange launches a screen; it blocks the one-time alerts in later
     * branches and the tips in onLayoutReady.
     */
    private boolean startupDialogShown;
    /**
     * List item whose press state is kept while its context popup is open.
     */
    private ListViewGroup.GestureEvent pendingTouchEvent;

    /**
     * Cancels the press highlight of the pending item and forgets it. It runs at the start of
     * every gesture event and is also handed to long-press popups as their removal callback, so it
     * must stay a no-op when nothing is pending.
     */
    private Runnable clearPendingTouch = new Runnable() {
        public void run() {
            if (pendingTouchEvent != null) {
                pendingTouchEvent.getItemView().cancelPress();
                pendingTouchEvent = null;
            }
        }
    };

    /**
     * Maps icon guids to the icon names listed in the given asset.
     */
    private Map<String,String> loadIconMap(String name) {

        // Expects an icons element holding icon elements, each with a guid attribute and the icon
        // name as its text. Parse and read errors are only printed, and the entries read so far
        // are returned, so a damaged asset yields a partial or empty map instead of an exception.
        Map<String,String> guidMap = new HashMap<String,String>();

        XmlPullParser xml = Xml.newPullParser();
        InputStream inStream = null;
        AssetManager assetManager = getAssets();
        try {
            inStream = assetManager.open(name);

            xml.setInput(inStream, "UTF-8");

            // skip everything up to first head tag
            while (!isStartTag(xml, "icons")) {
                // Advances until the icons start tag; everything before it, including the document
                // start event, is ignored.
                xml.next();
            }

            do {
                // nextText returns the element's text and leaves the parser on the icon end tag,
                // so the next call moves past it; a repeated guid overwrites the earlier name.
                if (isStartTag(xml, "icon")) {
                    guidMap.put(xml.getAttributeValue("", "guid"), xml.nextText());
                }
                // Ends at the icons end tag, or at document end when that tag never closes.
                if (isEndOfTag(xml, "icons")) {
                    break;
                }
                xml.next();
            } while (true);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            // Closing here releases the asset stream both on success and after a parse error.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return guidMap;
    }

    /**
     * Every popup is held by the popup_layout view; back, exit and dragging consult this check.
     */
    private boolean isPopupShowing() {
        PopupViewLayout picker = (PopupViewLayout) findViewById(ViewIds.popup_layout);
        return picker.hasPopup();
    }

    private boolean isStartTag(XmlPullParser xml, String tag) throws XmlPullParserException {
        return xml.getEventType() == XmlPullParser.START_TAG && tag.equals(xml.getName());
    }

    private boolean isEndOfTag(XmlPullParser xml, String tag) throws XmlPullParserException {
        // Also true at document end, which keeps the reading loop in loadIconMap from running past
        // a truncated asset.
        return xml.getEventType() == XmlPullParser.END_DOCUMENT
                        || xml.getEventType() == XmlPullParser.END_TAG && tag.equals(xml.getName());
    }

    /**
     * Called through OpenGroupListener after confirmation; opens the editor for the group's id
     * within the group's own database.
     */
    final void openGroupEditor(GroupAccess group) {
        Intent intent = FormGroupAct.createIntent(this, group.database, group.id);
        startActivity(intent);
    }

    /**
     * Returns true only on the first call for a key: the flag is written and committed
     * synchronously, so later calls, even after a restart, return false until the key is removed,
     * as menu item 8 does for the pro guide key.
     */
    private static final boolean setFlagOnce(SharedPreferences preferences, String key) {
        if (!preferences.getBoolean(key, false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, true);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Runs a form's stored launch commands. The JSON is parsed into commands before anything is
     * loaded, so a null object or commands that do not parse end quietly. The form is then loaded
     * in show mode and, on the main thread, wrapped in a command source.
     */
    private void launchFromJson(final FormContext context, final Form form, JSONObject formJson) {
        if (formJson == null) {
            return;
        }

        final List<Command> commands = CommandBuilder.parseObject(context, formJson);
        if (commands == null) {
            return;
        }

        FormLoader.getInstance().load(context, form.id, FormLoader.LoadMode.SHOW).observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new PermissionCallback<Form2>() {

            @Override
            public void onResult(Form2 form) {
                // The callback's form parameter is the loaded Form2 and shadows the Form argument;
                // the job is built with apply false and reported with isCommit false.
                executeAndReport(createRunJob(context, form.createSource(context,
                                CommandSource.RunMode.OPEN_FULLY_NO_ERRORS, new ArrayList<>(),
                                "MainAct.doLaunch"), commands, false), false);
            }
        });
    }

    /**
     * Opens the first front-page form and finishes this activity, returning true. An empty result
     * returns false and keeps the activity open; a database error shows a message and also
     * finishes, yet returns false.
     */
    private boolean openFirstFormIfAny() {

        // show most recent form

        FormNames adapter = null;
        Cursor cursor = null;

        try {
            // populate adapter with all records
            adapter = new FormNames(AppContext.getInstance().getDatabase());
            cursor = adapter.queryFrontForms();

            if (cursor != null && cursor.moveToFirst()) {
                openFormByName(cursor.getString(1));
                // Finishing right after starting the form means back from that form does not
                // return to this screen.
                finish();
                return true;
            }
        } catch (SQLiteException e) {
            AlertAct.showMessage(this, StringIds.errorTitle, getString(StringIds.msg_system_error,
                            e.getMessage()));
            finish();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (adapter != null) {
                adapter.close();
            }
        }
        return false;
    }

    /**
     * Reads the front-page forms into an adapter whose clicks go to formClickListener and whose
     * reorders go to formOrderSaver. Returns null both when there are no front forms and on a
     * database error; LoadFormsTask hides the favorites section in either case. Runs on the task's
     * background thread.
     */
    private FormListAdapter buildFormsAdapter() {

        FormNames adapter = null;
        Cursor cursor = null;

        try {
            adapter = new FormNames(AppContext.getInstance().getDatabase());
            cursor = adapter.queryFrontForms();
            if (cursor != null && cursor.getCount() > 0) {

                // The array is sized from getCount, giving one item per row; moveToNext starts
                // before the first row, so no row is skipped.
                FormListAdapter.FormItem[] formItems = new FormListAdapter.FormItem[cursor.getCount()];

                int i = 0;
                while (cursor.moveToNext()) {
                    // Columns are read by index, so a change in the column order of
                    // queryFrontForms must be mirrored here and in openFirstFormIfAny.
                    formItems[i++] = new FormListAdapter.FormItem(cursor.getString(3), -1, cursor.getString(1),
                                    cursor.getLong(0), FormNames.getIcon(cursor), true);
                }
                return new FormListAdapter(this, formItems, -1, formClickListener,
                                FormListAdapter.DEFAULT_FLAGS, formOrderSaver);
            }
        } catch (SQLiteException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (adapter != null) {
                adapter.close();
            }
        }
        return null;
    }

    /**
     * Looks up the tapped form by the item's name and shows nothing if it no longer exists. With
     * clickLaunch set, a form with launch commands opens at once instead. Otherwise the popup
     * offers removal from the favorites and two launch mode choices, placed above the item.
     */
    private void showFormPopup(View clickView, final int x, final int y, final boolean clickLaunch,
                    Runnable notifyRemoved) {

        final FormListAdapter.FormItem clickedItem = (FormListAdapter.FormItem) clickView.getTag();

        // show popup to remove list item from front page
        String value = clickedItem.getName();

        Form form = AppContext.getInstance().getDatabase().findForm(value);

        if (form == null) {
            return;
        }

        final boolean isLaunch = FormNames.hasLaunchCommands(form);
        // Plain clicks pass clickLaunch true and long presses false, so a long press always
        // reaches the menu, even for forms with launch commands.
        if (clickLaunch && isLaunch) {
            openFormByName(value);
            return;
        }

        final boolean isListLaunch = FormNames.launchesForm(form);

        final PopupViewLayout picker = (PopupViewLayout) findViewById(ViewIds.popup_layout);
        Rect clickRect = ViewUtils.getScreenRect(clickView);

        final PopupMenu popupMenu = new PopupMenu(this, "Other", PopupPlacement.PopupPosition.TOP,
                        new PopupPlacement.PopupItemListener() {

            @Override
            public void onItemSelected(PopupItem item, int selectedId, boolean isChecked) {
                switch (selectedId) {

                    case 1:

                        // Removing a favorite changes the favorites list, so both lists are
                        // rebuilt through LoadFormsTask, which chains into LoadGroupsTask.
                        FormNames.setFavorite(form, false, null);
                        new LoadFormsTask().execute();
                        picker.dismiss(item.getPopupId());
                        break;

                    case 5:
                        FormNames.setLaunchMode(form, FormNames.LaunchMode.LAUNCH_FORM);
                        picker.dismiss(item.getPopupId());
                        break;

                    case 6:
                        FormNames.setLaunchMode(form, FormNames.LaunchMode.LAUNCH_LIST);
                        picker.dismiss(item.getPopupId());
                        break;
                }
            }
        });

        popupMenu.addItem(this, 1, DrawableIds.ic_remove, StringIds.menu_remove, true);

        // The last argument is true for item 5 only when the form has no launch commands and
        // launchesForm is false, and for item 6 only when it has no launch commands and
        // launchesForm is true; item 1 always passes true.
        popupMenu.addItem(this, 5, DrawableIds.ic_launch_form, StringIds.menu_launch_list, !isLaunch && !isListLaunch);

        popupMenu.addItem(this, 6, DrawableIds.ic_launch_list, StringIds.menu_launch_parts, !isLaunch && isListLaunch);

        // Anchored at the tap x and at the item's bottom edge raised by the popup_offset
        // dimension.
        picker.show(popupMenu, x,
                        clickRect.bottom -
                                        getResources().getDimensionPixelSize(DimenIds.popup_offset), true);

        // Long presses pass clearPendingTouch here; plain clicks pass null.
        popupMenu.setNotifyRemoved(notifyRemoved);
    }

    /**
     * Builds the edit, export and delete menu for a group. Selections go to GroupPopupListener,
     * whose confirm listeners call back into openGroupEditor, exportGroup and confirmDeleteGroup
     * on this activity. A name with no matching group shows nothing.
     */
    private void showGroupPopup(View clickView, final int x, final int y, Runnable notifyRemoved) {

        // for group context menu item access convert group name
        // string to group access object.
        final FormListAdapter.FormItem clickedItem = (FormListAdapter.FormItem) clickView.getTag();

        final String value = clickedItem.getName();

        final GroupAccess group = AppContext.getInstance().getDatabase().findGroup(value);
        if (group == null) {
            return;
        }

        final PopupViewLayout picker = (PopupViewLayout) findViewById(ViewIds.popup_layout);
        Rect clickRect = ViewUtils.getScreenRect(clickView);

        // The layout chooses above or below from the item's screen rectangle, and the anchor y
        // below is picked to match that choice.
        PopupPlacement.PopupPosition position = picker.choosePosition(clickRect);

        final PopupMenu popupMenu = new PopupMenu(this, "Other", position, new GroupPopupListener(this, picker, group));

        popupMenu.addItem(this, 2, DrawableIds.ic_group_edit, StringIds.ninstall_group, true);

        popupMenu.addItem(this, 3, DrawableIds.ic_export, StringIds.menu_export_group, true);

        popupMenu.addItem(this, 4, DrawableIds.ic_delete, StringIds.group_delete_menu, true);

        // For BOTTOM the anchor is the item's top edge plus the offset, otherwise its bottom edge
        // minus the offset.
        if (position == PopupPlacement.PopupPosition.BOTTOM) {
            int top = clickRect.top + getResources().getDimensionPixelSize(DimenIds.popup_offset);
            picker.show(popupMenu, x, top, true);
        } else {
            picker.show(popupMenu, x,
                            clickRect.bottom - getResources().getDimensionPixelSize(DimenIds.popup_offset), true);
        }

        popupMenu.setNotifyRemoved(notifyRemoved);
    }

    /**
     * Caps the favorites list at 40 percent of the popup layout's height; for a 1000 px layout the
     * cap is 400 px. Called from onLayoutReady and after each groups load; before the first
     * favorites load formListView is null and nothing changes.
     */
    private void limitListHeight() {

        if (formListView != null) {

            int height = findViewById(ViewIds.popup_layout).getHeight();

            formListView.setMaxHeight((int) (height * .4f));
        }
    }

    /**
     * Called through ExportGroupListener after confirmation; hands the group to the backup screen
     * through a context built for that group.
     */
    final void exportGroup(GroupAccess group) {
        FormContext context = new FormContext(this, group);

        Intent intent = GroupBackupAct.createIntent(context);
        startActivity(intent);
    }

    /**
     * Switches the launcher icon only when the upgrade state differs from the last one seen and is
     * known. For example, going from UNKNOWN to ENABLED switches to the enabled icon once, and
     * later calls with ENABLED do nothing. The edition icon in the layout is refreshed on every
     * call.
     */
    private void refreshProIcon() {
        if (lastProState != UpgradeManager.getState()) {
            lastProState = UpgradeManager.getState();

            if (lastProState != UpgradeManager.UpgradeState.UNKNOWN) {
                UpgradeManager.switchLauncherIcon(this, lastProState == UpgradeManager.UpgradeState.ENABLED);
            }
        }

        ((ImageView) findViewById(ViewIds.edition_icon)).setImageResource(Edition.getIconRes(this));
    }

    /**
     * Picks at most one startup screen to launch for result, from the stored version code against
     * the installed one, and stores the new code before launching. Returns true only when a screen
     * was launched, which makes onCreate set startupHandled.
     */
    private boolean handleVersionChange(SharedPreferences sharedPref, int versionCode,
                    String versionName) {

        String sampleAssetName = findSampleName();
        // With a bundled sample, onResume imports it instead, so version tracking is skipped and
        // the stored code stays unchanged.
        if (!TextUtils.isEmpty(sampleAssetName)) {
            return false;
        }

        // Test mode seeds samples directly and never writes the stored version.
        if (((GarvalioApp) getApplication()).isTestMode()) {
            loadSampleForms(sharedPref);
            return false;
        }

        // -1 stands for a missing key, which only happens before any version has been stored.
        int storedVersion = sharedPref.getInt("Version", -1);

        if (storedVersion == -1) {

            // first install
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("Version", versionCode);
            editor.commit();

            Intent intent = new Intent(this, SplashAct.class);

            intent.putExtra("header", new int[] {
                StringIds.newInstallHelp1
            });
            intent.putExtra("com.garvalio.version", versionName);
            intent.putExtra("linkify", true);
            startActivityForResult(intent, 101);
            startupDialogShown = true;

            // A first install also seeds the sample forms; that path fills the lists when its
            // import finishes.
            loadSampleForms(sharedPref);
            return true;

        } else if (storedVersion < 200) {
            // show version update splash
            SharedPreferences.Editor editor = sharedPref.edit();
            // Stored codes below 200 get the engine upgrade splash, and both icon tables are
            // rewritten from the bundled icon assets on a background thread.
            editor.putInt("Version", versionCode);
            editor.commit();

            Intent intent = new Intent(this, SplashAct.class);
            intent.putExtra("header", new int[] {
                StringIds.engineUpgradeHelp1
            });
            intent.putExtra("com.garvalio.version", versionName);
            intent.putExtra("linkify", true);
            startActivityForResult(intent, 101);
            startupDialogShown = true;
            BackgroundExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {

                    // loadIconMap runs off the UI thread here; groups are updated before forms,
                    // and an unreadable asset yields an empty map.
                    final Map<String,String> groupIcons = loadIconMap("groupIcon.xml");
                    DbHelper.updateIcons(groupIcons);

                    final Map<String,String> formIcons = loadIconMap("formIcon.xml");
                    FormNames.updateIcons(AppContext.getInstance().getDatabase(), formIcons);
                }
            });

            return true;

        } else if (storedVersion != versionCode) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("Version", versionCode);
            editor.commit();

            Intent intent = new Intent(this, SplashAct.class);
            // Bullets are selected from the previously stored version code, and the footer from
            // the chosen bullets.
            int[] formIds = ViewUtils.getUpdateBullets(this, storedVersion);
            intent.putExtra("header", ViewUtils.getUpdateHeader(false));
            intent.putExtra("bullets", formIds);
            intent.putExtra("footer", ViewUtils.getUpdateFooter(formIds));
            intent.putExtra("com.garvalio.update", true);
            intent.putExtra("com.garvalio.version", versionName);
            intent.putExtra("linkify", true);
            startActivityForResult(intent, 101);
            startupDialogShown = true;
            return true;

        } else if (!startupDialogShown && (Edition.getStatus(this) == Edition.EditionStatus.Garvalio)
                        && setFlagOnce(sharedPref, "ShownWeb")) {

            // Reached only when the version is unchanged. setFlagOnce is evaluated last, so the
            // flag is written only when the edition check passes, and this alert appears at most
            // once.
            Intent intent = new Intent(this, AlertAct.class);
            intent.putExtra("title", "Visit formdeck.example");
            intent.putExtra(
                            "message",
                            "Visit <b>www.formdeck.example</b> tutorials to help you jump start using FormDeck.<br>" +
                                            "Send your feature requests to info@formdeck.example");
            intent.putExtra("cancel", DialogInterface.BUTTON_NEGATIVE);
            intent.putExtra("linkify", true);
            startActivityForResult(intent, 101);
            startupDialogShown = true;
            return true;

        } else if (!startupDialogShown && Edition.getStatus(this).isPro()
                        && setFlagOnce(sharedPref, "ShownProGuide")) {

            // Same one-time pattern for pro editions; menu item 8 removes this flag so the guide
            // can appear again.
            Intent intent = new Intent(this, AlertAct.class);
            intent.putExtra("title", "FormDeckPro Guide");
            intent.putExtra(
                            "message",
                            "Visit <b>www.formdeck.example</b> and download the " +
                                            "<b>FormDeckPro Application Development Guide PDF.</b>");
            intent.putExtra("cancel", DialogInterface.BUTTON_NEGATIVE);
            intent.putExtra("linkify", true);
            startActivityForResult(intent, 101);
            startupDialogShown = true;

            return true;
        }

        // Unchanged version and no pending one-time alert: onResume goes on to load normally.
        return false;
    }

    /**
     * Called through DeleteGroupListener and asks a second, explicit confirmation naming the
     * group. On confirm, the group is taken off the front page and deleted on an io thread, with
     * the helper closed even on failure, and then both lists are reloaded on the main thread.
     */
    final void confirmDeleteGroup(GroupAccess group) {

        String name = DbHelper.getDisplayName(group);

        final ConfirmDialog2 confirmDialog = new ConfirmDialog2(this);
        confirmDialog.setTitleId(StringIds.group_delete_menu);
        confirmDialog.setMessageText(getString(StringIds.group_delete_confirm,
                        name));
        confirmDialog.setIconId(DrawableIds.ic_delete_warning);
        confirmDialog.show();

        confirmDialog.setOnConfirm(new Runnable() {

            @Override
            public void run() {

                Observable.fromCallable(new Callable<Boolean>() {

                    @Override
                    public Boolean call() {
                        DbHelper adapter = DbHelper.open(group.database);
                        try {
                            FormNames.removeFromFront(group);
                            adapter.deleteGroup(group.id);
                        } finally {
                            adapter.close();
                        }
                        return true;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new PermissionCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean obj)
                    {
                        // LoadFormsTask reloads favorites and then groups, so the deleted group
                        // drops out of the groups list.
                        new LoadFormsTask().execute();
                    }
                });
            }
        });
    }

    /**
     * Second step of the load chain, started only from LoadFormsTask.onPostExecute. A null adapter
     * signals a database error and finishes the activity with a message. After setting the adapter
     * it reapplies the favorites height cap, releases the form loader cache and calls
     * DbManager.flush.
     */
    private class LoadGroupsTask extends AsyncTask<Void,Void,FormListAdapter> {

        @Override
        protected FormListAdapter doInBackground(Void... params) {

            AppContext.getInstance().logState("MAINACT LoadGroups loadGroupsAdapter");

            return buildGroupsAdapter();
        }

        @Override
        protected void onPostExecute(FormListAdapter result) {
            if (result == null) {
                AlertAct.showMessage(MainAct.this, StringIds.errorTitle, getString(
                                StringIds.msg_system_error, "No Groups Adapter"));
                finish();
            }

            if (result != null) {
                groupListView = (MaterialListView) findViewById(ViewIds.group_list);

                groupListView.setItemsCanFocus(true);
                groupListView.setAdapter(result);
            }

            limitListHeight();

            AppContext.getInstance().logState("MAINACT LoadGroups onPostExecute");

            FormLoader.getInstance().releaseCache();
            DbManager.getInstance().flush();
        }
    }

    /**
     * First step of every list refresh. It builds the favorites adapter off the UI thread, shows
     * or hides the favorites list, title and divider together, and then always starts
     * LoadGroupsTask. Callers create a new task each time, since an AsyncTask instance runs only
     * once.
     */
    private class LoadFormsTask extends AsyncTask<Void,Void,FormListAdapter> {

        @Override
        protected FormListAdapter doInBackground(Void... params) {

            AppContext.getInstance().getMonitor().mark("MAINACT LoadForms LoadFavoritesAdapter");

            return buildFormsAdapter();
        }

        @Override
        protected void onPostExecute(FormListAdapter result) {

            AppContext.getInstance().getMonitor().mark("MAINACT LoadForms onPostExecute");

            if (result != null) {
                // The field is reassigned on each load; onViewEvent compares a gesture's list view
                // against it to tell the two lists apart.
                formListView = (MaterialListView) findViewById(ViewIds.form_list);
                formListView.setVisibility(View.VISIBLE);
                formListView.setItemsCanFocus(true);
                formListView.setAdapter(result);

                findViewById(ViewIds.form_list_title).setVisibility(View.VISIBLE);
                findViewById(ViewIds.form_list_divider).setVisibility(View.VISIBLE);

            } else {
                findViewById(ViewIds.form_list).setVisibility(View.GONE);
                findViewById(ViewIds.form_list_title).setVisibility(View.GONE);
                findViewById(ViewIds.form_list_divider).setVisibility(View.GONE);
            }

            new LoadGroupsTask().execute();
        }
    }

    /**
     * Subscribes to the job's results on the main thread. Each result is only logged, an error is
     * logged, and on completion any warnings the job collected are shown together in one dialog.
     * Nothing is shown when there are no warnings or when the run ends with an error.
     */
    public void executeAndReport(FormRunJob job, boolean isCommit) {

        job.run(false, isCommit).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<CommandResult>() {

            @Override
            public void accept(CommandResult result) {
                if (debugLogging) {
                    ViewUtils.logDebug(logTag, "  FormRunAct " + result);
                }
            }
        }).subscribeWith(new DisposableObserver<CommandResult>() {

            @Override
            public void onError(Throwable e) {
                ViewUtils.logError(logTag, e);
            }

            @Override
            public void onComplete() {

                List<String> warnings = job.getWarnings();

                if (warnings != null && warnings.size() > 0) {
                    InfoDialog alert = new InfoDialog(MainAct.this, StringIds.partCommitTitle, -1,
                                    -1, StringIds.partCommitMessage, warnings);
                    alert.show();
                }
            }

            @Override
            public void onNext(CommandResult result) {
            }
        });
    }

    /**
     * Plain clicks anchor at the item's right and top edges and pass clickLaunch true, so forms
     * with launch commands open directly.
     */
    private void onFormItemClick(View clickView) {
        showFormPopup(clickView, clickView.getRight(), clickView.getTop(),
                        true, null);
    }

    /**
     * Opens a form by name after its access check. A protected form with an empty stored password
     * goes through FormNames.confirmAccess, one with a password through a password dialog; either
     * opens only on confirmation. An unknown name does nothing.
     */
    private void openFormByName(String value) {

        Form form = AppContext.getInstance().getDatabase().findForm(value);

        if (form == null) {
            return;
        }

        if (FormNames.isProtected(form)) {

            String password = FormNames.getPassword(form);

            if (TextUtils.isEmpty(password)) {

                FormNames.confirmAccess(this, form, new ConfirmDialog.ConfirmCallback() {

                    @Override
                    public void onConfirmed(boolean confirmed) {
                        if (confirmed) {
                            openForm(form);
                        }
                    }
                });
                return;
            }

            new ConfirmDialog(this, password, new ConfirmDialog.ConfirmCallback() {

                @Override
                public void onConfirmed(boolean confirmed) {
                    if (confirmed) {
                        openForm(form);
                    }
                }

            }).show();

        } else {
            openForm(form);
        }
    }

    /**
     * Returns the first file name under the application asset folder, or null when the folder is
     * empty or unreadable. A non-empty result makes onResume import that sample and makes
     * handleVersionChange skip its screens; with several files, the listing order decides which is
     * used.
     */
    private String findSampleName() {
        AssetManager assetManager = getAssets();
        try {
            String[] appFiles = assetManager.list("application");
            if (appFiles != null && appFiles.length >= 1) {
                return appFiles[0];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Zips the group to a temporary file and imports it from there.
     */
    private void shareGroupZip(GroupAccess group) {
        // Writes the zip into a private app file, mode 0 being MODE_PRIVATE, then reads it back
        // through importTempGroup, which deletes the file afterwards. The progress dialog stays up
        // until that import finishes or an error string arrives.
        final ProgressDialog dialog = ProgressDialog.show(this, getString(StringIds.export_group_title),
                        getString(StringIds.working_msg), true);

        ZipOutputStream zipStream;
        try {
            zipStream = new ZipOutputStream(new BufferedOutputStream(openFileOutput("tempGroup", 0)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // An empty error string means the zip succeeded; any text is shown as a message on the UI
        // thread after the dialog is dismissed.
        GroupZipper.zip(new FormContext(this, group), zipStream, "tempGroup").subscribe(new Consumer<String>() {

            @Override
            public void accept(final String error) {
                if (TextUtils.isEmpty(error)) {
                    importTempGroup("tempGroup", dialog);
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.dismiss();
                            ((GarvalioApp) getApplication()).showText(error, 1);
                        }
                    });
                }
            }
        });
    }

    /**
     * Imports the bundled application sample once, then opens the first form.
     */
    private void importFirstSample(SharedPreferences sharedPref, String sampleAssetName) {

        // check if really first run

        if (!sharedPref.getBoolean("Samples", false)) {

            // The flag is committed before the import starts, so this import is attempted only
            // once, even if it does not finish.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("Samples", true);
            editor.commit();

            final String assetName = sampleAssetName;

            // init samples
            final ProgressDialog dialog = ProgressDialog.show(this, "Loading " + sampleAssetName,
                            getString(StringIds.working_msg), true);

            // The import runs on a background thread; once it returns, the dialog is dismissed and
            // the first form is opened on the UI thread.
            BackgroundExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    InputStream inStream;
                    try {
                        inStream = MainAct.this.getAssets().open("application/" + assetName);

                        GroupImporter.importStream(MainAct.this, AppContext.getInstance().getDatabase(), inStream,
                                        assetName);

                        MainAct.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dialog.dismiss();
                                openFirstFormIfAny();
                            }
                        });

                    } catch (IOException e) {
                    }
                }
            });
        }
        // Runs on every call, whether or not an import was started above.
        openFirstFormIfAny();
    }

    /**
     * Unlike buildFormsAdapter, having no rows or a null cursor still yields an empty adapter, so
     * the groups list is always set. Null comes back only from a database error, which
     * LoadGroupsTask treats as fatal. Columns are read by index, so they must follow the column
     * order of queryGroups.
     */
    private FormListAdapter buildGroupsAdapter() {

        DbHelper adapter = null;
        Cursor cursor = null;

        try {
            adapter = DbHelper.open(AppContext.getInstance().getDatabase());
            cursor = adapter.queryGroups();
            if (cursor != null) {

                FormListAdapter.FormItem[] groupItems = new FormListAdapter.FormItem[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    groupItems[i++] = new FormListAdapter.FormItem(cursor.getString(2), -1, cursor.getString(1),
                                    cursor.getLong(0), DbHelper.getIcon(cursor), false);
                }

                return new FormListAdapter(this, groupItems, -1, groupClickListener,
                                FormListAdapter.DEFAULT_FLAGS, groupOrderSaver);

            }

            return new FormListAdapter(this,
                            new FormListAdapter.FormItem[0], -1,
                            groupClickListener, FormListAdapter.DEFAULT_FLAGS, groupOrderSaver);

        } catch (SQLiteException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (adapter != null) {
                adapter.close();
            }
        }
    }

    /**
     * Once the Samples flag is set, this only refreshes the lists. The first time, every sample
     * flag is committed before the import so it runs once, the default assets are imported on a
     * background thread, and the lists load after the progress dialog is dismissed.
     */
    private void loadSampleForms(SharedPreferences sharedPref) {

        // check if really first run
        if (sharedPref.getBoolean("Samples", false)) {
            new LoadFormsTask().execute();
            return;
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("Samples", true);
        editor.putBoolean("MathSamples", true);
        editor.putBoolean("PictureSamples", true);
        editor.putBoolean("MathInitSamples", true);
        editor.putBoolean("ProSamples1", true);
        editor.commit();

        // init samples
        final ProgressDialog progress = ProgressDialog.show(this, "Loading Sample Forms",
                        "Please Wait about a minute...", true);

        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                importDefaultSamples();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        new LoadFormsTask().execute();
                    }
                });
            }
        });

    }

    /**
     * Auto-load some default groups and forms.
     */
    private void importDefaultSamples() {

        // Imports every file in the defaults asset folder in listing order. A file that fails is
        // logged by importAsset and the rest continue, while a listing error ends the whole run
        // quietly. Test mode imports nothing.
        AssetManager assetManager = getAssets();

        try {
            if (((GarvalioApp) getApplication()).isTestMode()) {
                return;
            }

            String[] defaultFiles = assetManager.list("defaults");
            for (String assetName : defaultFiles) {
                importAsset("defaults/" + assetName, assetName);
            }

        } catch (IOException e) {
        }
    }

    /**
     * The first argument is the asset path to open, the second the name handed to the importer.
     */
    private void importAsset(String group, String assetName) {
        InputStream inStream;
        try {
            inStream = getAssets().open(group);

            GroupImporter.importStream(this, AppContext.getInstance().getDatabase(), inStream, assetName);

        } catch (IOException e) {
            Log.d(logTag, "loadDefaultSystem " + e.getMessage());
        }
    }

    /**
     * Reads the temporary zip back through an importer that reports progress in the given dialog.
     * Each onNext batch is shown as import failures when non-empty and as success otherwise.
     * Completion and error both dismiss the dialog, close the stream and delete the file; if the
     * file cannot be opened, the dialog is cancelled and a pick error is shown instead.
     */
    private void importTempGroup(String name, final ProgressDialog dialog) {

        InputStream fileInput = null;

        try {
            fileInput = openFileInput("tempGroup");

            GroupImporter importer = new GroupImporter(this, AppContext.getInstance().getDatabase(), fileInput,
                            dialog, true, name, null);

            // Final copy so the observer can close the stream when the import ends.
            final InputStream input = fileInput;

            importer.start().observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<ArrayList<String>>() {

                @Override
                public void onError(Throwable t) {

                    dialog.dismiss();
                    AlertAct.showError(MainAct.this, StringIds.import_failed_error, t);

                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    deleteFile("tempGroup");
                }

                @Override
                public void onComplete() {

                    dialog.dismiss();

                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    deleteFile("tempGroup");
                }

                @Override
                public void onNext(ArrayList<String> messages) {

                    if (messages.size() > 0) {
                        AlertAct.showMessages(MainAct.this, StringIds.import_failed_error,
                                        messages);

                    } else {
                        AlertAct.show(MainAct.this, StringIds.add_group_finished,
                                        StringIds.group_added);
                    }

                }
            });

        } catch (FileNotFoundException e) {
            if (dialog != null) {
                dialog.cancel();
            }
            AlertAct.showMessage(this, StringIds.error, getString(StringIds.pick_group_error));
        }
    }

    /**
     * Chooses how a form opens: stored launch commands run through launchFromJson, forms for which
     * launchesForm is true open FormRunAct without a record, and all others open the list and
     * chart screen.
     */
    private void openForm(final Form form) {
        final FormContext context = new FormContext(this, form);

        if (FormNames.hasLaunchCommands(form)) {

            JSONObject formJson = FormNames.getLaunchCommands(form);

            launchFromJson(context, form, formJson);

        } else if (FormNames.launchesForm(form)) {
            Intent intent = FormRunAct.noRecordIntent(context, form.id, false, FormRunAct.NONE);
            startActivity(intent);
        } else {

            Intent intent = FormListChartAct.makeIntent(context, form.id, false);
            startActivity(intent);
        }

    }

    /**
     * Writes 1-based positions in the new order; dragging to the order C, A, B stores front_order
     * 1 for C, 2 for A and 3 for B. One ContentValues is reused and cleared for each item, so each
     * update sets only that column.
     */
    private FormListAdapter.ReorderListener formOrderSaver = new FormListAdapter.ReorderListener() {

        @Override
        public void onReorder(FormListAdapter.FormItem[] newOrder) {

            FormNames formNames = new FormNames(AppContext.getInstance().getDatabase());

            ContentValues values = new ContentValues();

            int value = 1;
            for (FormListAdapter.FormItem item : newOrder) {
                values.clear();
                values.put("front_order", value++);
                formNames.updateByName(item.getName(), values);
            }
            formNames.close();
        }
    };

    /**
     * Same numbering for groups, written to sort_order by name through DbHelper.
     */
    private FormListAdapter.ReorderListener groupOrderSaver = new FormListAdapter.ReorderListener() {

        @Override
        public void onReorder(FormListAdapter.FormItem[] newOrder) {

            DbHelper listAdapter = DbHelper.open(AppContext.getInstance().getDatabase());

            ContentValues values = new ContentValues();

            int value = 1;
            for (FormListAdapter.FormItem item : newOrder) {
                values.clear();
                values.put("sort_order", value++);
                listAdapter.updateByName(item.getName(), values);
            }
            listAdapter.close();
        }
    };

    /**
     * Sends clicks to onFormItemClick, which shows the form popup or opens a form with launch
     * commands.
     */
    private View.OnClickListener formClickListener = new View.OnClickListener() {
        public void onClick(View clickView) {
            onFormItemClick(clickView);
        }
    };

    /**
     * Clicking a group opens its editor after the group's access check, whereas a single tap
     * delivered through onViewEvent runs the group.
     */
    private View.OnClickListener groupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View clickView) {

            final FormListAdapter.FormItem clickedItem = (FormListAdapter.FormItem) clickView.getTag();

            String value = clickedItem.getName();

            final GroupAccess group = AppContext.getInstance().getDatabase().findGroup(value);

            if (group != null) {
                ConfirmDialog.confirmGroupAccess(MainAct.this, group, new ConfirmDialog.ConfirmCallback() {

                    @Override
                    public void onConfirmed(boolean confirmed) {

                        if (confirmed) {
                            openGroupEditor(group);
                        }
                    }
                });
            }
        }
    };

    /**
     * Starts the group runner, passing the name produced by DbHelper.getDisplayName.
     */
    private void runGroup(GroupAccess group) {
        Intent frame = MainRunAct.createGroupIntent(this, group, DbHelper
                        .getDisplayName(group));

        startActivity(frame);
    }

    /**
     * Releases both list views before finishing; shared by the exit button and menu item 6.
     */
    private void releaseListsAndFinish() {
        if (formListView != null) {
            formListView.release();
        }
        if (groupListView != null) {
            groupListView.release();
        }

        finish();
    }

    /**
     * Popup anchors were computed from screen rectangles of the old layout, so all popups are
     * closed first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PopupViewLayout picker = (PopupViewLayout) findViewById(ViewIds.popup_layout);
        picker.closeAll();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request 100 only logs and returns before the reset and before super. Request 102 comes
        // from the form picker of menu item 15 and, with RESULT_OK, offers to back up the picked
        // group. Every other code, including 101 from the startup screens, reaches the
        // startupHandled reset so that the next onResume loads the lists.
        switch (requestCode) {

            case 100:
                if (debugLogging) {
                    Log.d(logTag, "onActivityResult PURCHASE_PRO_UPGRADE");
                }
                return;

            case 102:
                if (resultCode == Activity.RESULT_OK) {

                    // The picked group arrives as a Parcelable under the groupAccess key.
                    final GroupAccess group = intent.getParcelableExtra("groupAccess");

                    DbAdapter adapter = DbHelper.open(group.database);

                    try {
                        String password = group.password;

                        // A group with a password asks for it before zipping; otherwise a plain
                        // confirmation naming the group is shown. Both paths end in shareGroupZip.
                        if (!TextUtils.isEmpty(password)) {
                            new ConfirmDialog(this, password,
                                            new ConfirmDialog.ConfirmCallback() {

                                                @Override
                                                public void onConfirmed(boolean confirmed) {
                                                    if (confirmed) {
                                                        shareGroupZip(group);
                                                    }
                                                }
                                            }).show();

                        } else {

                            final ConfirmDialog2 confirmDialog = new ConfirmDialog2(this);
                            confirmDialog.setTitleId(StringIds.group_backup_title);
                            confirmDialog.setMessageText(getString(StringIds.group_backup_msg,
                                            group.name));
                            confirmDialog.setOnConfirm(new Runnable() {

                                @Override
                                public void run() {
                                    shareGroupZip(group);
                                }
                            });
                            confirmDialog.show();
                        }
                    } finally {
                        adapter.close();
                    }
                }

                break;
        }

        if (debugLogging) {
            Log.d(logTag, "MainAct onActivityResult");
        }

        startupHandled = false;

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        if (isPopupShowing()) {
            // no back if popup showing
            return;
        }

        // Lists are released before the default back handling finishes the activity.
        if (formListView != null) {
            formListView.release();
        }
        if (groupListView != null) {
            groupListView.release();
        }

        super.onBackPressed();
    }

    /**
     * Sets up the layout and data, stops with an error if the app context is not ready, attaches
     * the monitor, wires the exit button, runs the version check and starts a license check when
     * the edition needs one. List loading is left to onResume.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(LayoutIds.main_act);

        EntryType.registerTypes(this);
        DataInitializer.init(this);

        ViewUtils.setAppName("garvalio");

        if (!AppContext.getInstance().isReady()) {
            AlertAct.show(this, StringIds.errorTitle, StringIds.restoring_error);
            finish();
            return;
        }

        DbAdapter storage = null;
        try {
            // This adapter is opened only to attach the monitor and is closed again at once.
            storage = new FormNames(AppContext.getInstance().getDatabase());
            storage.attachMonitor(AppContext.getInstance().getMonitor());
        } finally {
            if (storage != null) {
                storage.close();
            }
        }

        findViewById(ViewIds.exit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isPopupShowing()) {
                    // no exit if popup showing
                    return;
                }

                releaseListsAndFinish();
            }
        });

        // The same preferences file is read in onResume and in the trial purchase callback.
        SharedPreferences sharedPref = getSharedPreferences("sailform_prefs", MODE_PRIVATE);

        try {
            PackageManager mgr = getPackageManager();
            PackageInfo info = mgr.getPackageInfo(getPackageName(), 0);
            // True means a startup screen was launched for result, so onResume must not load the
            // lists yet.
            if (handleVersionChange(sharedPref, info.versionCode, info.versionName)) {
                startupHandled = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        // Captured before the license check, so refreshProIcon switches the launcher icon only if
        // the check changes the state.
        lastProState = UpgradeManager.getState();
        if (Edition.getStatus(this).checksLicense()) {
            UpgradeManager.checkUpgrade(this, new Runnable() {
                @Override
                public void run() {
                    refreshProIcon();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration made in onResume.
        ActivityObserver.getInstance().unregister(this);
    }

    /**
     * Caches are released and unlocked first, dev builds outside test mode then report still-open
     * databases and locked caches, and the icons are refreshed. Only after that is data loaded.
     * Test mode always loads the lists; otherwise loading waits while a startup screen is open, a
     * bundled sample is imported, or the default samples path runs.
     */
    @Override
    protected void onResume() {

        if (debugLogging) {
            Log.d(logTag, "onResume");
        }

        super.onResume();

        ActivityObserver.getInstance().register(this);

        FormLoader.getInstance().releaseCache();

        AppContext.getInstance().logState("MAINACT onResume");
        CacheRegistry.getInstance().unlock(logTag);

        if (((GarvalioApp) getApplication()).isDevBuild() && !((GarvalioApp) getApplication()).isTestMode()) {

            ArrayList<String> cacheNames = new ArrayList<String>();
            CacheRegistry.getInstance().collectLocked(cacheNames);

            String openDbs = AppContext.getInstance().getOpenDbs();

            // Locked cache names are added after the open databases text, one per line. With no
            // locked caches the open databases text is shown alone, and with neither no dialog
            // appears.
            if (!cacheNames.isEmpty()) {

                StringBuilder builder = new StringBuilder();
                if (openDbs != null) {
                    builder.append(openDbs);
                }

                for (String name : cacheNames) {
                    builder.append(name);
                    builder.append('\n');
                }

                openDbs = builder.toString();
            }

            if (openDbs != null) {
                new AlertDialog.Builder(this)
                        .setTitle("OPEN DBS/LOCKED CACHES")
                        .setMessage(openDbs)
                        .show();
            }
        }

        DbManager.getInstance().flush();

        refreshProIcon();

        ((ImageView) findViewById(ViewIds.edition_icon)).setImageResource(Edition.getIconRes(this));

        if (((GarvalioApp) getApplication()).isTestMode()) {
            new LoadFormsTask().execute();
            return;
        }

        if (startupHandled) {
            return;
        }

        SharedPreferences sharedPref = getSharedPreferences("sailform_prefs", MODE_PRIVATE);

        String sampleAssetName = findSampleName();
        if (!TextUtils.isEmpty(sampleAssetName)) {
            importFirstSample(sharedPref, sampleAssetName);
            return;
        }

        loadSampleForms(sharedPref);

    }

    /**
     * Builds the main menu anchored at the centre of the title icon's bottom edge. Item 16 is
     * added only in test mode, item 7 only when the edition can upgrade and item 8 only when
     * showTrialMenu is set.
     */
    public void onTitlebarMenuClick(View titleMenuIcon) {

        showPopup(AnalyticsEvent.MAIN_MENU);

        final PopupViewLayout picker = (PopupViewLayout) findViewById(ViewIds.popup_layout);

        final PopupMenu popupMenu = new PopupMenu(this, "Menu", PopupPlacement.PopupPosition.TOP,
                        new PopupPlacement.PopupItemListener() {

            /**
             * Feeds test progress events to the progress dialog until done or cancelled.
             */
            private void runSequence(final PublishSubject events, final PublishSubject submessages) {

                // Each outer step emits one progress event after a 100 ms sleep, and steps 0, 10,
                // through 90 also run a sub-flow of 100 steps at 10 ms each; when not paused, the
                // ten sub-flows plus the outer steps take about 20 seconds. Cancel breaks the loop
                // but still sends the final event, while an interrupt skips it.
                events.onNext(ProgressEvent.RESET);
                int steps = 100;
                events.onNext(new ProgressEvent(5, steps));
                // The same event object is sent for every step.
                ProgressEvent makeProgress = new ProgressEvent(4);
                events.onNext(makeProgress);

                try {
                    for (int i = 0; i < steps; ++i) {

                        while (paused) {
                            Thread.sleep(100);
                        }

                        if (cancelled) {
                            break;
                        }

                        events.onNext(makeProgress);

                        Thread.sleep(100);

                        if (i % 10 == 0) {
                            submessages.onNext(ProgressEvent.RESET);

                            submessages.onNext(new ProgressEvent(5, steps));

                            for (int s = 0; s < steps; ++s) {
                                submessages.onNext(makeProgress);
                                Thread.sleep(10);
                                // Each sub-step label pairs the outer step with the sub-step, for
                                // example 10 Count 3.
                                submessages.onNext(new ProgressEvent(6, String.valueOf(i)
                                                + " Count " + s));
                            }

                            submessages.onNext(new ProgressEvent(2));
                        }
                    }

                    events.onNext(new ProgressEvent(0, (Runnable) null, (List<String>) null));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemSelected(PopupItem item, int selectedId, boolean isChecked) {
                switch (selectedId) {
                    case 7:
                        picker.dismiss(item.getPopupId());
                        UpgradeManager.openUpgradeActivity(MainAct.this);
                        break;

                    case 1: {
                        Intent openIntent = FormGroupAct.createIntent(MainAct.this,
                                        AppContext.getInstance().getDatabase(), null);
                        startActivity(openIntent);
                        picker.dismiss(item.getPopupId());
                        break;
                    }

                    case 2: {
                        Intent openIntent = PickFileAct.createGroupPickIntent(MainAct.this,
                                        AppContext.getInstance().getDatabase());
                        startActivity(openIntent);
                        picker.dismiss(item.getPopupId());
                        break;
                    }

                    case 3: {
                        Intent openIntent = PickSampleAct.createSystemsIntent(MainAct.this,
                                        AppContext.getInstance().getDatabase());
                        startActivity(openIntent);
                        picker.dismiss(item.getPopupId());
                        break;
                    }

                    case 4:
                        Tip.resetAll(MainAct.this);
                        picker.dismiss(item.getPopupId());
                        break;

                    case 16: {
                        picker.dismiss(item.getPopupId());
                        Intent openIntent = PickSampleAct.createTestGroupsIntent(MainAct.this,
                                        AppContext.getInstance().getDatabase());
                        startActivity(openIntent);
                        break;
                    }

                    case 5: {
                        Intent openIntent = new Intent(MainAct.this, SplashAct.class);
                        // Plus editions get the general help header and others the new-install
                        // help; the version name is added only when the package lookup succeeds.
                        if (Edition.getStatus(MainAct.this).isPlus()) {
                            openIntent.putExtra("header", new int[] {
                                StringIds.Help
                            });
                        } else {
                            openIntent.putExtra("header", new int[] {
                                StringIds.newInstallHelp1
                            });
                        }
                        PackageManager mgr = getPackageManager();
                        try {
                            PackageInfo info = mgr.getPackageInfo(getPackageName(), 0);
                            openIntent.putExtra("com.garvalio.version", info.versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        startActivity(openIntent);
                        picker.dismiss(item.getPopupId());
                        break;
                    }

                    case 8:
                        UpgradeManager.purchaseUpgrade(MainAct.this, new Runnable() {

                            @Override
                            public void run() {

                                UpgradeManager.setState(MainAct.this, UpgradeManager.UpgradeState.DISABLED);

                                // force guide to refresh
                                SharedPreferences sharedPref = getSharedPreferences(
                                                "sailform_prefs", MODE_PRIVATE);

                                SharedPreferences.Editor editor = sharedPref.edit();
                                // Removing the flag lets setFlagOnce show the pro guide again on a
                                // later start.
                                editor.remove("ShownProGuide");
                                editor.commit();

                                refreshProIcon();
                            }
                        });

                        picker.dismiss(item.getPopupId());
                        break;

                    case 11:

                        ProgressRxDialog.ProgressCallbacks progressListener = new ProgressRxDialog.ProgressCallbacks() {
                            @Override
                            public void onResume() {
                                paused = true;
                            }

                            @Override
                            public void onPause() {
                                paused = false;
                            }

                            @Override
                            public void onCancel() {
                                cancelled = true;
                                paused = false;
                            }
                        };

                        ProgressRxDialog progress = new ProgressRxDialog(MainAct.this,
                                        true, progressListener);
                        progress.setMessage("Processing:<br><b>PROCESSING</b><p>Please Wait...");

                        progress.setTitleText("Processing List");

                        final PublishSubject events = progress.observeEvents();

                        // Both flags are reset before the sequence starts, so a previous cancel
                        // does not end the new run at once.
                        cancelled = false;
                        paused = false;

                        final PublishSubject submessages = progress
                                        .createProgressFlow("Test", null);

                        // The sequence sleeps between events, so it runs on the background
                        // executor rather than the UI thread.
                        BackgroundExecutor.getInstance().execute(new Runnable() {

                            @Override
                            public void run() {
                                runSequence(events, submessages);
                            }
                        });

                        break;

                    case 14:
                        picker.dismiss(item.getPopupId());
                        AppContext.getInstance().getMonitor().show(MainAct.this);
                        break;

                    case 15: {
                        picker.dismiss(item.getPopupId());
                        Intent openIntent = PickFormAct.createSysPickIntent(MainAct.this,
                                        AppContext.getPlusDatabase());
                        openIntent.putExtra("pickFromPlus", true);
                        // The result returns to onActivityResult under request 102.
                        startActivityForResult(openIntent, 102);
                        break;
                    }

                    case 6:
                        releaseListsAndFinish();
                        break;

                    case 13: {
                        Intent openIntent = new Intent();
                        // Starts an activity of another package by explicit class name.
                        openIntent.setClassName("com.garvalio.plus", "com.garvalio.plus.activities.SFDBLoad");
                        startActivity(openIntent);
                        break;
                    }

                    default:
                        break;
                }
            }
        });

        popupMenu.addItem(this, 1, DrawableIds.ic_add_group, StringIds.menu_add_group, true);

        popupMenu.addItem(this, 3, -1, StringIds.menu_install_library, true);

        if (((GarvalioApp) getApplication()).isTestMode()) {
            popupMenu.addItem(this, 16, -1, StringIds.menu_get_test_group, true);
        }

        popupMenu.addItem(this, 4, -1, StringIds.mennu_reset_popups, true);

        popupMenu.addItem(this, 2, DrawableIds.ic_install_group, StringIds.menu_install_group, true);

        if (Edition.getStatus(this).canUpgrade()) {
            popupMenu.addItem(this, 7, -1, StringIds.menu_upgrade_pro, true);
        }

        popupMenu.addItem(this, 5, -1, StringIds.menu_help_topics, true);
        popupMenu.addItem(this, 6, DrawableIds.ic_exit, StringIds.menu_exit, true);

        if (showTrialMenu) {
            popupMenu.addItem(this, 8, -1, StringIds.menu_trial, true);
        }

        Rect btnRect = ViewUtils.getScreenRect(titleMenuIcon);

        picker.show(popupMenu, btnRect.centerX(), btnRect.bottom, true);
    }

    /**
     * Receives list gestures from the event bus. Each event first clears any pending press left by
     * an earlier popup. A single tap the item view does not handle itself opens a favorite form
     * or, after the access check, runs a group. A long press starts a drag and then, with no
     * break, also runs the double-tap branch, so both gestures record the pending item and show
     * the context popup for their list.
     */
    @Subscribe
    public void onViewEvent(final ListViewGroup.GestureEvent event) {

        clearPendingTouch.run();

        switch (event.getType()) {

            case SINGLE_TAP_FINISH:

                Object object = event.getItemView().getTag();

                // entry log tap with no drag
                if (object instanceof FormListAdapter.FormItem) {

                    showPopup(AnalyticsEvent.MAIN_PICK);

                    if (!event.getItemView().handleTap(event)) {

                        final FormListAdapter.FormItem clickedItem = (FormListAdapter.FormItem) object;

                        if (event.getListView() == formListView) {
                            openFormByName(clickedItem.getName());
                        }

                        if (event.getListView() == groupListView) {

                            final GroupAccess group = AppContext.getInstance().getDatabase()
                                            .findGroup(clickedItem.getName());
                            if (group != null) {
                                ConfirmDialog.confirmGroupAccess(this, group, new ConfirmDialog.ConfirmCallback() {

                                    @Override
                                    public void onConfirmed(boolean confirmed) {

                                        if (confirmed) {
                                            runGroup(group);
                                        }
                                    }
                                });
                            }
                        }

                    }
                }
                break;

            case LONG_PRESS:
                ((MaterialListView) event.getListView()).startDrag(event);

            case DOUBLE_TAP_FINISH:

                // Kept so clearPendingTouch, passed on as the popup's removal callback, can cancel
                // this item's press state.
                pendingTouchEvent = event;

                if (event.getListView() == formListView) {
                    showPopup(AnalyticsEvent.MAIN_LONGPRESS);
                    showFormPopup(event.getItemView(), event.getX(), event.getY(), false,
                                    clearPendingTouch);
                }
                if (event.getListView() == groupListView) {
                    showPopup(AnalyticsEvent.MAIN_LONGPRESS);
                    showGroupPopup(event.getItemView(), event.getX(), event.getY(), clearPendingTouch);
                }
                break;

            case DRAGGING:
                isPopupShowing();
                break;
        }
    }

    /**
     * Called once the popup layout is ready. Unless a startup screen was shown, the first call
     * shows the pick-group tip, or all tips when a sample is bundled, which returns before the
     * height cap. Later calls count the group-move tip and show it once after the count passes 4.
     */
    @Override
    public void onLayoutReady(PopupViewLayout picker) {

        if (!startupDialogShown) {

            Tip groupTip = Tip.PICK_GROUP;
            if (groupTip.markShownOnce(this)) {

                if (!TextUtils.isEmpty(findSampleName())) {
                    Tip.showAll(this);
                    return;
                }

                picker.showTip(groupTip, picker.getWidth() / 2, picker.getHeight() / 2,
                                PopupPlacement.PopupPosition.BOTTOM, this);

            } else {

                Tip groupMoveTip = Tip.GROUP_MOVE;

                // isShown is checked first, so recordShown stops counting once the tip has been
                // shown; setShown then keeps this branch to a single firing.
                if (!groupMoveTip.isShown(this)
                                && groupMoveTip.recordShown(this) > 4) {

                    groupMoveTip.setShown(this, true);
                    picker.showTip(groupMoveTip, picker.getWidth() / 2, picker
                                    .getHeight() / 2,
                                    PopupPlacement.PopupPosition.BOTTOM, this);
                }
            }
        }

        limitListHeight();
    }

    /**
     * The source is attached to the context before the job is built from both; apply is passed
     * through and the remaining options are fixed defaults.
     */
    public FormRunJob createRunJob(FormContext context, CommandSource runSource,
                    List<Command> commands, boolean apply) {

        runSource.attach(context, "FormRunAct");

        return new FormRunJob(context, runSource, FormRunJob.DEFAULT_CURSOR_ID, commands, -1, apply,
                        true, false, FormRunJob.DEFAULT_OPTIONS, null);
    }
}
