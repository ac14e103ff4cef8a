/*
 * Shows the forms of one group as a reorderable list and acts as the group's hub: search, per-form
 * popup menu, titlebar menu, CSV import and a text documentation export. onCreate builds the
 * shared FormContext session from the launching intent, and every query, intent and loader call
 * afterwards goes through it. onResume and onPause are paired: resume registers the observer and
 * app listener, clears the loader cache, rebuilds the list and shows any form handed back by the
 * editor, and pause unregisters them. Activities launched for a result come back through
 * onActivityResult, which routes on the request codes 1, 2, 4, 11 and 12 used by the menus and
 * click listeners. List gestures arrive as EventBus GestureEvents, and the longPressEvent field
 * tracks which row looks pressed while its menu is open.
 */
package com.garvalio.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.GarvalioApp.AppListener;
import com.garvalio.StringIds;
import com.garvalio.common.ActivityObserver;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.PopupViewLayout.PopupListener;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.Form2;
import com.garvalio.data.Form2.FormConvertMode;
import com.garvalio.data.Form2.FormErrorMode;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormHandle;
import com.garvalio.data.FormLoader;
import com.garvalio.data.FormLoader.LoadCallback;
import com.garvalio.data.FormLoader.LoadMode;
import com.garvalio.data.FormOptions;
import com.garvalio.data.GroupAccess;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.data.db.DbHelper;
import com.garvalio.app.storage.FormDeleter;
import com.garvalio.data.db.FormExporter;
import com.garvalio.data.db.FormNames;
import com.garvalio.core.storage.FileHelper;
import com.garvalio.dialogs.ChoiceDialog2;
import com.garvalio.dialogs.ChoiceDialog2.ChoiceCallback;
import com.garvalio.dialogs.ConfirmDialog.ConfirmCallback;
import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.dialogs.ImportDialog;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.lists.FormCursorAdapter;
import com.garvalio.adapters.FormListAdapter;
import com.garvalio.adapters.FormListAdapter.FormItem;
import com.garvalio.adapters.FormListAdapter.ReorderListener;
import com.garvalio.lists.FormRef;
import com.garvalio.search.SearchBox;
import com.garvalio.search.SearchBox.ItemActionListener;
import com.garvalio.search.SearchBox.ResultCallback;
import com.garvalio.search.SearchBox.SearchListener;
import com.garvalio.adapters.selection.EntryItem;
import com.garvalio.adapters.selection.EntryItem.EntryCallback;
import com.garvalio.adapters.selection.EntryPicker;
import com.garvalio.adapters.selection.FormData;
import com.garvalio.runtime.DataEvent.EventMode;
import com.garvalio.runtime.CommandSource.RunMode;
import com.garvalio.async.PermissionCallback;
import com.garvalio.views.ListViewGroup.GestureEvent;
import com.garvalio.views.MaterialListView;
import com.garvalio.views.popup.AnalyticsEvent;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.popup.PopupPlacement.PopupItemListener;
import com.garvalio.views.popup.PopupPlacement.PopupPosition;
import com.garvalio.views.popup.Tip;

import io.reactivex.android.schedulers.AndroidSchedulers;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements AppListener so that data changes reported by the application rebuild the list through
 * onDataChanged, and PopupListener so that the popup layout can ask onLayoutReady for first-run
 * tips.
 */
public class MainRunAct extends BaseActivity implements AppListener, PopupListener
{
    private final SpannedString TEST_SPANNED_STRING = new SpannedString("Now is the time.");

    /**
     * Created once in onCreate from the launching intent; it supplies the context, group id and
     * intent helpers used by every other method, so it must exist before any listener fires.
     */
    private FormContext session;

    private MaterialListView listView;
    private String groupTitle;
    /**
     * Gesture whose row is drawn pressed while the long-press menu is open; dismissPopup clears
     * the pressed state and nulls the field.
     */
    private GestureEvent longPressEvent;
    /**
     * Stays 0 until the first search click records the field's measured width, which then serves
     * as the target width for every later expand.
     */
    private int searchWidth;

    /**
     * Guid of a form returned by the editor (request 12); onResume shows it and clears the field
     * only once the load calls back.
     */
    private String pendingFormGuid;

    /**
     * Called with the rows in their new order and writes sort_order 1, 2, 3 and so on by position,
     * so dragging C above A and B in [A,B,C] stores C=1, A=2, B=3.
     */
    private ReorderListener sortListener = new ReorderListener() {

        @Override
        public void onReorder(FormItem[] items)
        {
            FormNames map = new FormNames(session.context);
            ContentValues values = new ContentValues();

            int nextOrder = 1;
            for(FormItem item: items)
            {
                // Cleared on each pass so every update carries only this item's order value.
                values.clear();
                values.put("sort_order", nextOrder);
                map.updateOrder(item.getGuid(), values);
                ++nextOrder;
            }

            // One FormNames serves all updates and is closed once, after the last row is written.
            map.close();
        }

    };

    /**
     * Runs both as the menu's dismissal callback and before each new list gesture is handled, so
     * at most one row stays pressed; the null check makes repeated runs harmless.
     */
    private Runnable dismissPopup = new Runnable() {

        @Override
        public void run()
        {
            if (longPressEvent != null)
            {
                longPressEvent.getTarget().clearPressed();
                longPressEvent = null;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call here or later.
        setContentView(LayoutIds.mainRun);
        
        Intent intent = getIntent();
        session = new FormContext(this, intent);
        // Null when the extra is absent; createGroupIntent sets it, and it feeds the report
        // header, report file name and delete-group message.
        groupTitle = intent.getStringExtra("group_title");

        /*
         * Setup the list view
         */

        listView = (MaterialListView) findViewById(ResourceIds.formsList);
        // Lets focusable child views inside each row take clicks, such as the name and run targets
        // the adapter wires to the two click listeners.
        listView.setItemsCanFocus(true);

        findViewById(ResourceIds.backButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // While a popup is open the back button does nothing, matching onBackPressed.
                if (isPopupShowing())
                    return;

                listView.clearSelection();
                finish();
            }

        });

        /*
         * Setup the search field
         */

        final ScrollingEditText search = (ScrollingEditText) findViewById(ResourceIds.searchEdit);
        ViewUtils.setupSearchField(this, search);
        search.setYOverlap(0);

        // Splits the typed text into words and builds FormRefs for the group's forms; when no
        // words or no refs result, the FormNames is closed here and null is passed on, otherwise
        // it stays open for the adapter that reads from it.
        SearchListener searchListener = new SearchListener() {

            @Override
            public void onSearch(FormContext context, CharSequence text, ResultCallback callback)
            {
                FormNames map = new FormNames(session.context);
                ArrayList<FormRef> result;
                List<String> terms = ViewUtils.splitWords(text);
                if (terms != null)
                    result = openFormsForRestore(map, terms);
                else
                    result = null;

                if (result != null)
                {
                    callback.onResults(new FormCursorAdapter(MainRunAct.this, map, result));
                }
                else
                {
                    map.close();
                    callback.onResults(null);
                }
            }

        };

        // The item action opens the chosen result as a single record: the form is loaded for
        // display, prepare opens it for this session while collecting errors, and onLoaded shows
        // those errors and then starts FormRunAct at the result's row id.
        search.attachSearch(new SearchBox(session, 1, searchListener, new ItemActionListener() {

            @Override
            public boolean onItemAction(int position, Object selected, EventMode eventMode)
            {
                FormRef ref = (FormRef) selected;
                final String guid = ref.getGuid();
                // The row id comes from the ref for the tapped position, so the run activity opens
                // on that record.
                final long id = ref.getId(position);

                final ArrayList<String> messages = new ArrayList<String>();

                // prepare runs before onLoaded and fills the same messages list that onLoaded then
                // shows, so errors from both loading and opening reach the user.
                FormLoader.getInstance().showForm(session, guid, LoadMode.SHOW, FormConvertMode.CONVERT_GUID_SETUP_REMOTES, FormErrorMode.APPEND_ERRORS, messages, new LoadCallback() {

                    @Override
                    public void onLoaded(Form2 form, Object result)
                    {
                        AlertAct.showMessages(MainRunAct.this, StringIds.formErrorsTitle, messages);

                        Intent intent = FormRunAct.singleRecordIntent1(session, form, true, id, true, FormRunAct.NONE);
                        startActivity(intent);
                    }

                    @Override
                    public Object prepare(Form2 form)
                    {
                        return form.openForSession(session, RunMode.OPEN_FULLY_APPEND_ERRORS, messages, "MainRunAct1");
                    }

                });

                // Returning true reports the tap as handled to the SearchBox.
                return true;
            }

        }), false);
    }

    /**
     * Writes the documentation report on a background thread; doInBackground returns a string
     * resource id when the file cannot be opened and null otherwise, and onPostExecute on the UI
     * thread either opens the report picker or shows that id as a toast.
     */
    private class DocumentationTask extends AsyncTask<Object,Void,Integer>
    {
        final File file;

        DocumentationTask(File file, String exportName)
        {
            this.file = file;
        }

        @Override
        protected Integer doInBackground(Object... params)
        {
            // When the file cannot be opened for writing, the task ends at once with
            // reportWriteError and writes nothing.
            FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(file);
            }
            catch (FileNotFoundException e)
            {
                return StringIds.reportWriteError;
            }

            // A failed header write is only printed; the per-form sections are still attempted.
            try {
                ViewUtils.writeLine(outStream, 0, "Documentation for Group " + groupTitle);
                ViewUtils.writeLine(outStream, 0, "");
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            FormNames map = new FormNames(session.context);
            Cursor cursor = null;
            try {
                // One section per form in the group, in the order the cursor returns them; a null
                // cursor leaves only the header.
                cursor = map.queryForms(session.getGroupId());
                if (cursor != null)
                {
                    while(cursor.moveToNext())
                    {
                        writeFormReport(outStream, cursor.getString(1));
                    }
                }
                
                // Runs inside the try, so the finally below still closes the cursor, map and
                // stream when the query or export throws.
                FileHelper.exportFile(session.context.root, file);
            }
            finally {
                if (cursor != null)
                    cursor.close();
                map.close();
                
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Null is the success value that onPostExecute checks for.
            return null;
        }

        @Override
        protected void onPostExecute(Integer errorRef)
        {
            // On success the report picker is opened on the written file's name under the session
            // root, titled with the group.
            if (errorRef == null)
            {
                String name = file.getName();
                Intent intent = PickReportFileAct.createReportIntent(session, name, session.context.root, groupTitle);
                startActivity(intent);
            }
            else
                ((GarvalioApp) getApplication()).showResource(errorRef, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Appends one form's section to the shared report stream: its documentation, then the
     * collected load and documentation messages, then the exported form definition. A form that
     * does not load gets one line instead, and IOExceptions are caught and printed here so the
     * remaining forms are still written.
     */
    private void writeFormReport(FileOutputStream listStream, final String guid) {

        try {
            final ArrayList<String> messages = new ArrayList<String>();

            Form2 form = FormLoader.getInstance().load(session, guid, LoadMode.DONT_SHOW, FormConvertMode.CONVERT_GUID_SETUP_REMOTES, FormErrorMode.APPEND_ERRORS, messages);
            if (form == null)
            {
                ViewUtils.writeLine(listStream, 0, "Unable to load form # " + guid);
                return;
            }

            form.writeDocumentation(this, session.context, listStream, messages);
            // messages holds the load errors from the line above plus whatever writeDocumentation
            // added.
            ViewUtils.writeList(listStream, 0, messages);

            FormExporter.exportForm(this, session.context, form.getKey(), form.getName(), listStream);
        }
        catch (IOException err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Works in two phases: all form ids of the group are read and the cursor closed, and only then
     * is each form loaded and asked for a ref matching the given words. Forms that fail to load,
     * or whose buildRef returns null, are skipped, and the result stays null rather than empty
     * when nothing matches, which the search listener treats as no results.
     */
    private ArrayList<FormRef> openFormsForRestore(FormNames formNames, List<String> messages)
    {
        Cursor cursor = null;
        ArrayList<FormRef> result = null;

        long[] ids = null;
        try {
            cursor = formNames.queryForms(session.getGroupId());
            if (cursor != null)
            {
                // Sized from the cursor count, so next never passes the array's end while the
                // cursor is walked once.
                ids = new long[cursor.getCount()];
                int next = 0;
                while(cursor.moveToNext())
                {
                    ids[next++] = cursor.getLong(0);
                }
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        if (ids != null)
        {
            for (long id: ids)
            {
                // Loading ignores errors; a null form is skipped rather than ending the search.
                Form2 form = FormLoader.getInstance().loadById(session, id, null, FormConvertMode.CONVERT_GUID_SETUP_REMOTES, FormErrorMode.IGNORE_ERRORS, FormLoader.errors);
                if (form == null)
                    continue;
                FormOptions options = new FormOptions(false);

                // Opening messages go into a fresh list that is dropped, while the word list goes
                // to buildRef together with default options.
                FormRef ref = form.openForSession(session, RunMode.OPEN_FOR_RESTORE, new ArrayList<String>(), "MainRunAct2")
                    .buildRef(formNames, messages, options);
                if (ref != null)
                {
                    // The list is created on the first match only, so null signals that no form
                    // matched.
                    if (result == null)
                        result = new ArrayList<FormRef>();
                    result.add(ref);
                }
            }
        }

        return result;
    }

    @Override
    public void onDataChanged()
    {
        // Reached through the app listener installed in onResume and cleared in onPause, so
        // changes arrive only while this activity is in the foreground.
        refreshList();
    }

    /**
     * Rebuilds the whole adapter from a fresh group query on each call and closes the cursor and
     * map in finally; a null cursor still installs an adapter, with no items, so the list shows
     * its empty state.
     */
    private void refreshList()
    {
        FormNames map = new FormNames(session.context);
        Cursor cursor = null;
        try {
            cursor = map.queryForms(session.getGroupId());
            if (cursor != null)
            {
                FormItem[] formItems = new FormItem[cursor.getCount()];

                int next = 0;
                while(cursor.moveToNext())
                {
                    // A null value in column 6 is read as a count of 0.
                    int groupCount = cursor.isNull(6) ? 0 : cursor.getInt(6);
                    int formType = cursor.getInt(9);
                    int flags = FormNames.readFlags(cursor);

                    FormItem formItem = new FormItem(cursor.getString(3), groupCount, cursor.getString(1),
                            cursor.getLong(0), flags, FormNames.iconNameFor(formType));
                    formItems[next++] = formItem;
                }

                // The adapter is handed the edit-name and run click listeners plus sortListener,
                // so reordered rows are written back through sortListener.
                listView.setAdapter(new FormListAdapter(this, formItems, DrawableIds.formIcon,
                        editNameClickListener, runFormClickListener, sortListener));
            }
            else
            {
                listView.setAdapter(new FormListAdapter(this, new FormItem[0], DrawableIds.formIcon,
                        editNameClickListener, runFormClickListener, sortListener));
            }
        }
        finally {
            if (cursor != null)
                cursor.close();

            map.close();
        }
    }

    /**
     * Builds the launching intent for a group; the title is stored under the same group_title key
     * that onCreate reads.
     */
    public static Intent createGroupIntent(Activity activity, GroupAccess group, String title)
    {
        FormContext session = new FormContext(activity, group);
        Intent intent = session.intentFor(MainRunAct.class);
        intent.putExtra("group_title", title);

        return intent;
    }

    /**
     * Acts only on RESULT_OK and switches on the request codes used in this class: 1 new-form
     * name, 2 CSV file pick, 4 documentation confirm, 11 rename, 12 editor. Other results fall
     * through to super, which is always called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 1:
                {
                    // The returned intent itself is retargeted at the editor, so the extras set by
                    // the name screen carry over to it.
                    intent.setClass(this, FormEditorAct.class);
                    session.prepareIntent(intent, false, "MENU_NEW");
                    startActivity(intent);
                    break;
                }

                case 2:
                {
                    // These extras come back from the CSV directory picker started with request
                    // code 2.
                    String name = intent.getStringExtra("file");
                    String fileTitle = intent.getStringExtra("fileTitle");
                    String numberFormat = intent.getStringExtra("numberFmt");
                    String separator = intent.getStringExtra("separator");
                    
                    Intent importIntent = ImportAct.createImportIntent(session, name, fileTitle, numberFormat, separator);
                    startActivity(importIntent);
                    break;
                }

                case 4:
                {
                    exportDocumentation();
                    break;
                }

                // A rename finished, so names and order are reloaded.
                case 11:
                {
                    refreshList();
                    break;
                }
                
                case 12:
                {
                    String guid = intent.getStringExtra("formGuid");
                    // A missing or empty guid is ignored; otherwise the form is shown by onResume,
                    // which runs after this result when the activity returns to the foreground.
                    if (!TextUtils.isEmpty(guid))
                    {
                        pendingFormGuid = guid;
                    }
                    break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks for write-storage permission first. On grant, the report file is named from the
     * sanitized group title under "garvalio/reports". If no file can be made, a toast is shown. A
     * denial does nothing.
     */
    private void exportDocumentation()
    {
        // The result is observed on the main thread, so the toast and AsyncTask.execute below are
        // called from the UI thread.
        requestPermissionRes(Manifest.permission.WRITE_EXTERNAL_STORAGE, StringIds.writeStoragePermission)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new PermissionCallback<Boolean>() {
    
            @Override
            public void onResult(Boolean result)
            {
                if (result)
                {
                    StringBuilder sb = new StringBuilder();
                    String shortTitle = ViewUtils.safeFileName(groupTitle, sb);
                    File file = ViewUtils.getReportFile("garvalio/reports", shortTitle, "txt");
                    if (file != null)
                    {
                        // The sanitized short title is passed along with the file.
                        DocumentationTask outputTask = new DocumentationTask(file, shortTitle);
                        outputTask.execute();
                    }
                    else
                    {
                        ((GarvalioApp) getApplication()).showResource(StringIds.reportFileError, Toast.LENGTH_SHORT);
                    }
                }
            }
    
        });
    }

    /**
     * Looks the popup layout up on each call; back and the back button use this to ignore presses
     * while a menu or tip is open.
     */
    private boolean isPopupShowing()
    {
        PopupViewLayout popupLayout = (PopupViewLayout) findViewById(ResourceIds.popupLayout);
        return popupLayout.isShowing();
    }

    @Override
    protected void onPause()
    {
        // Undoes the registrations made in onResume, so data changes and observer callbacks stop
        // while this activity is paused.
        ActivityObserver.getInstance().unregister(this);
        
        GarvalioApp app = (GarvalioApp) getApplication();
        app.setListener(null);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        ActivityObserver.getInstance().register(this);
        
        // Cleared on every resume so forms changed by other activities are loaded afresh.
        FormLoader.getInstance().clearCache();

        GarvalioApp app = (GarvalioApp) getApplication();
        app.setListener(this);

        refreshList();

        TextView scrollingText = (TextView) findViewById(ResourceIds.titleText);
        // Also restores the group title after the pick-entry action replaced it.
        scrollingText.setText(DbHelper.getTitle(session.context));

        hideSearch();

        // Shows the form returned by the editor. The guid is cleared only inside onLoaded, so if
        // the load never calls back it stays set and is tried again on the next resume.
        if (!TextUtils.isEmpty(pendingFormGuid))
        {
            FormLoader.getInstance().showForm(session, pendingFormGuid, LoadMode.SHOW, FormConvertMode.CONVERT_GUID_NO_REMOTES, FormErrorMode.MAIN_SHOW_ERRORS, FormLoader.errors, new LoadCallback() {

                @Override
                public void onLoaded(Form2 form, Object result)
                {
                    pendingFormGuid = null;
                    refreshList();
                }

                @Override
                public Object prepare(Form2 mainForm)
                {
                    return null;
                }

            });
        }

        super.onResume();
    }

    /**
     * Only clears the text of a visible search field; its visibility and the title are left as
     * they are.
     */
    private void hideSearch()
    {
        final ScrollingEditText search = (ScrollingEditText) findViewById(ResourceIds.searchEdit);
        if (search.getVisibility() == View.VISIBLE)
        {
            search.clear();
        }
    }

    /**
     * Back is swallowed while a popup is showing.
     */
    @Override
    public void onBackPressed()
    {
        if (isPopupShowing())
            return;

        super.onBackPressed();
    }

    /**
     * Row views carry their FormItem as the tag; the form is started with no record selected.
     */
    private View.OnClickListener runFormClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            FormItem item = (FormItem) v.getTag();
            String guid = item.getGuid();

            Intent intent = FormRunAct.noRecordIntent(session, guid, false, FormRunAct.NONE);
            startActivity(intent);
        }

    };

    /**
     * Uses request code 11, so onActivityResult reloads the list after a successful rename.
     */
    private View.OnClickListener editNameClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            FormItem item = (FormItem) v.getTag();
            String guid = item.getGuid();

            Intent intent = FormNameAct.createIntent(session, guid);
            startActivityForResult(intent, 11);
        }

    };

    /**
     * EventBus subscriber for list gestures; events from other list views are ignored, and any
     * earlier pressed row is released before the new event is handled.
     */
    @Subscribe
    public void onViewEvent(final GestureEvent event)
    {
        if (event.getListView() == listView)
        {
            dismissPopup.run();

            switch(event.getKind())
            {
                case LONG_PRESS:
                {
                    // The row is marked as long-pressed before the menu opens, and dismissPopup is
                    // passed as the menu's dismissal callback so it unmarks that row.
                    listView.startLongPress(event);
                    longPressEvent = event;

                    showPopup(AnalyticsEvent.MAIN_RUN_LONGPRESS);
                    showLongPressMenu(event.getTarget(), event.getX(), event.getY(), dismissPopup);
                    break;
                }

                case SINGLE_TAP_FINISH:
                {
                    showPopup(AnalyticsEvent.MAIN_PICK);
                    // If the row consumes the tap itself, nothing else happens; otherwise a
                    // FormItem tag opens the chart view for that form.
                    if (event.getTarget().consumeTap(event))
                    {
                        return;
                    }

                    Object tag = event.getTarget().getTag();
                    // instanceof already rejects null, so a tag that is null or not a FormItem
                    // opens nothing.
                    if (tag != null && tag instanceof FormItem)
                    {
                        FormItem item = (FormItem) tag;
                        Intent intent = FormListChartAct.makeIntent(session, item.getGuid(), false);
                        startActivity(intent);
                    }
                    break;
                }

                case DOUBLE_TAP_FINISH:
                {
                    // A double tap opens the same menu as a long press
                    longPressEvent = event;

                    showPopup(AnalyticsEvent.MAIN_RUN_LONGPRESS);
                    showLongPressMenu(event.getTarget(), event.getX(), event.getY(), dismissPopup);
                    break;
                }

                case DRAGGING:
                    isPopupShowing();
                    break;
            }
        }
    }

    /**
     * Builds the per-form popup for the pressed row. The ids passed to addItem are the cases in
     * onItemSelected: only one of 1 or 2 is added, depending on whether the form is already a
     * favorite, and 10 is enabled only when Form2.canReset allows it. The menu opens above or
     * below the row depending on the placement the layout picks.
     */
    private void showLongPressMenu(View target, int x, int y, final Runnable onDismiss)
    {
        FormItem item = (FormItem) target.getTag();
        final String guid = item.getGuid();
        final FormHandle form = new FormHandle(session.context, guid);

        // The row's screen rectangle drives both the placement choice and the vertical anchor
        // below.
        Rect bounds = ViewUtils.getScreenRect(target);

        final PopupViewLayout popupLayout = (PopupViewLayout) findViewById(ResourceIds.popupLayout);

        PopupPosition placement = popupLayout.placementFor(bounds);

        PopupMenu menu = new PopupMenu(this, "Other", placement, new PopupItemListener() {

            @Override
            public void onItemSelected(PopupItem item, int id, boolean secondAction)
            {
                // The popup is closed before any action runs, so dialogs and new activities are
                // not opened under it.
                popupLayout.close(item.getPopupId());

                switch(id)
                {
                    case 1:
                    {
                        // Adding a favorite may need confirmation; the list is refreshed only when
                        // it is confirmed, otherwise the flag is set and refreshed at once.
                        if (FormNames.needsConfirm(form))
                        {
                            FormNames.confirmAction(MainRunAct.this, form, new ConfirmCallback() {

                                @Override
                                public void onConfirmed(boolean confirmed)
                                {
                                    if (confirmed)
                                    {
                                        refreshList();
                                    }
                                }

                            });
                        }
                        else
                        {
                            FormNames.setFavorite(form, true, null);
                            refreshList();
                        }
                        break;
                    }

                    case 2:
                    {
                        FormNames.setFavorite(form, false, null);
                        refreshList();
                        break;
                    }

                    case 3:
                    {
                        Intent intent = FormEditorAct.createIntent(session, guid, false);
                        // Request code 12 lets the editor hand back a form guid that onResume then
                        // shows.
                        startActivityForResult(intent, 12);
                        break;
                    }

                    case 7:
                    {
                        // The title shows the pick prompt while choosing; onResume sets it back to
                        // the group title.
                        TextView scrollingText = (TextView) findViewById(ResourceIds.titleText);
                        scrollingText.setText(StringIds.pickEntryTitle);

                        // Chain of callbacks: the picker loads an entry, a choice dialog offers
                        // it, and only a positive choice renames the form to the chosen data's
                        // name and reloads.
                        EntryPicker.pick(MainRunAct.this, AppContext.getInstance().getDataContext(), session.getGroupId(), new EntryCallback() {

                            @Override
                            public void onLoaded(EntryItem item, int matchingCount)
                            {
                                new ChoiceDialog2(MainRunAct.this, StringIds.pickEntryTitle, -1, item, new ChoiceCallback() {

                                    @Override
                                    public void onChoice(boolean result, FormData formData)
                                    {
                                        if (result)
                                        {
                                            String name = formData.getName();

                                            FormNames.setFormName(session.context, guid, name);
                                            refreshList();
                                        }
                                    }

                                }).show();
                            }

                        });
                        break;
                    }

                    case 6:
                    {
                        Intent intent = FormEditorAct.createIntent(session, guid, true);
                        startActivity(intent);
                        break;
                    }

                    case 5:
                    {
                        Intent intent = FormNameAct.createIntent(session, guid);
                        startActivityForResult(intent, 11);
                        break;
                    }

                    case 8:
                    {
                        FormDeleter.deleteForm(session.context, guid);
                        break;
                    }

                    case 9:
                    {
                        String formName = FormNames.getFormName(session.context, guid);

                        // The dialog is shown first and its confirm action attached afterwards;
                        // the form is deleted and the list reloaded only on confirm.
                        ConfirmDialog2 dialog = new ConfirmDialog2(MainRunAct.this);
                        dialog.setTitle(StringIds.deleteFormTitle);
                        dialog.setMessage(getString(StringIds.deleteFormMessage, formName));
                        dialog.setIcon(DrawableIds.dialogWarning);
                        dialog.show();
                        dialog.setOnConfirm(new Runnable() {

                            @Override
                            public void run()
                            {
                                FormNames.deleteForm(session.context, guid);
                                refreshList();
                            }

                        });
                        break;
                    }

                    case 10:
                    {
                        String formName = FormNames.getFormName(session.context, guid);

                        ConfirmDialog2 dialog = new ConfirmDialog2(MainRunAct.this);
                        dialog.setTitle(StringIds.resetForm);
                        dialog.setMessage(getString(StringIds.resetFormMessage, formName));
                        dialog.setIcon(DrawableIds.dialogWarning);
                        dialog.show();
                        // Resetting runs only on confirm, followed by a reload.
                        dialog.setOnConfirm(new Runnable() {

                            @Override
                            public void run()
                            {
                                Form2.resetForm(session.context, guid);
                                refreshList();
                            }

                        });
                        break;
                    }
                }
            }
        });

        // Exactly one favorite item appears: remove (2) for a favorite, add (1) otherwise.
        if (FormNames.isFavorite(session.context, guid))
            menu.addItem(this, 2, DrawableIds.favoriteRemove, StringIds.removeFavorite, true);
        else
            menu.addItem(this, 1, DrawableIds.favoriteAdd, StringIds.addFavorite, true);

        menu.addItem(this, 3, DrawableIds.edit, StringIds.editForm, true);
        menu.addItem(this, 5, DrawableIds.edit, StringIds.renameForm, true);
        menu.addItem(this, 6, DrawableIds.view, StringIds.viewForm, true);
        menu.addItem(this, 7, DrawableIds.entry, StringIds.pickEntry, true);
        // Reset is added always but enabled only when the form can be reset.
        menu.addItem(this, 10, DrawableIds.file, StringIds.resetForm, Form2.canReset(session.context, guid));
        menu.addItem(this, 9, DrawableIds.delete, StringIds.deleteForm, true);

        // With BOTTOM placement the menu anchors just inside the row's top edge, otherwise just
        // inside its bottom edge; with top 400, bottom 520 and an offset of 16 px the y is 416 or
        // 504.
        if (placement == PopupPosition.BOTTOM)
            popupLayout.showMenu(menu, x, bounds.top + getResources().getDimensionPixelSize(DimenIds.popupOffset), true);
        else
            popupLayout.showMenu(menu, x, bounds.bottom - getResources().getDimensionPixelSize(DimenIds.popupOffset), true);

        // Set after showing, so closing the menu in any way runs onDismiss and releases the
        // pressed row.
        menu.setNotifyRemoved(onDismiss);
    }

    /**
     * Builds and shows the group menu. Item ids match the cases in the listener; most cases close
     * the popup themselves, some before and some after starting their activity, while 9 simply
     * finishes the activity.
     */
    public void onTitlebarMenuClick(View v)
    {
        final PopupViewLayout popupLayout = (PopupViewLayout) findViewById(ResourceIds.popupLayout);
        PopupMenu menu = new PopupMenu(this, "Menu", PopupPosition.TOP, new PopupItemListener() {

            @Override
            public void onItemSelected(PopupItem item, int menuItemId, boolean secondAction)
            {
                switch(menuItemId)
                {
                    case 1:
                    {
                        Intent intent = FormNameAct.createIntent(session, null);
                        // Request code 1: a confirmed new name comes back to onActivityResult,
                        // which opens the editor.
                        startActivityForResult(intent, 1);
                        popupLayout.close(item.getPopupId());
                        break;
                    }

                    case 2:
                    {
                        popupLayout.close(item.getPopupId());
                        // The popup is closed before the permission prompt; only a grant opens the
                        // directory picker limited to .csv files, with request code 2 leading to
                        // the import screen.
                        requestPermissionRx(Manifest.permission.READ_EXTERNAL_STORAGE, "Read External Storage is required to import files.")
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new PermissionCallback<Boolean>() {
                
                            @Override
                            public void onResult(Boolean result)
                            {
                                if (result)
                                {
                                    Intent intent = new Intent(MainRunAct.this, DirectoryActivity.class);
                                    intent.putExtra("ext", ".csv");
                                    intent.putExtra("import", true);
                                    startActivityForResult(intent, 2);
                                }
                            }
                
                        });
                        break;
                    }

                    case 3:
                    {
                        ImportDialog dialog = new ImportDialog(session, null);
                        dialog.show();
                        popupLayout.close(item.getPopupId());
                        break;
                    }

                    case 4:
                    {
                        // The confirmation screen returns through request code 4, and only
                        // RESULT_OK goes on to exportDocumentation.
                        Intent intent = new Intent(MainRunAct.this, AlertAct.class);
                        intent.putExtra("title", "Document Forms");
                        intent.putExtra("message", "Create a text file with all of the forms connections and errors.");
                        startActivityForResult(intent, 4);
                        popupLayout.close(item.getPopupId());
                        break;
                    }

                    case 5:
                    {
                        Intent intent = PickFileAct.createFormPickIntent(MainRunAct.this, session.context);
                        startActivity(intent);
                        popupLayout.close(item.getPopupId());
                        break;
                    }

                    case 6:
                    {
                        Intent intent = PickSampleAct.createGroupIntent(MainRunAct.this, session.context);
                        startActivity(intent);
                        popupLayout.close(item.getPopupId());
                        break;
                    }

                    case 7:
                    {
                        Intent intent = FormGroupAct.createIntent(MainRunAct.this, session.context.group, session.getGroupId());
                        startActivity(intent);
                        popupLayout.close(item.getPopupId());
                        break;
                    }

                    case 9:
                    {
                        finish();
                        break;
                    }

                    case 8:
                    {
                        popupLayout.close(item.getPopupId());

                        // On confirm, the group's forms are cleared first, then the group row is
                        // deleted and the helper closed, and the activity finishes because its
                        // group is gone.
                        ConfirmDialog2 confirmDialog = new ConfirmDialog2(MainRunAct.this);
                        confirmDialog.setTitle(StringIds.deleteGroup);
                        confirmDialog.setMessage(getString(StringIds.deleteGroupMessage, groupTitle));
                        confirmDialog.setIcon(DrawableIds.dialogDelete);
                        confirmDialog.show();
                        confirmDialog.setOnConfirm(new Runnable() {

                            @Override
                            public void run()
                            {
                                DbHelper dbHelper = DbHelper.open(session.context.group);
                                FormNames.clearForms(session.context);
                                dbHelper.deleteGroup(session.getGroupId());
                                dbHelper.close();

                                finish();
                            }

                        });
                        break;
                    }

                    case 10:
                    {
                    	Intent intent = GroupBackupAct.createIntent(session);
                    	startActivity(intent);
                    	popupLayout.close(item.getPopupId());
                    	break;
                    }
                }
            }});

        menu.addItem(this, 1, DrawableIds.add, StringIds.newForm, true);
        menu.addItem(this, 7, DrawableIds.edit, StringIds.formGroups, true);
        menu.addItem(this, 3, DrawableIds.importIcon, StringIds.importForm, true);
        menu.addItem(this, 10, DrawableIds.backup, StringIds.backupGroup, true); 
        menu.addItem(this, 8, DrawableIds.delete, StringIds.deleteGroup, true);
        menu.addItem(this, 2, -1, StringIds.importCsv, true);
        menu.addItem(this, 4, DrawableIds.report, StringIds.documentForms, true);
        menu.addItem(this, 5, DrawableIds.file, StringIds.pickFile, true);
        menu.addItem(this, 6, -1, StringIds.samples, true);
        menu.addItem(this, 9, DrawableIds.exit, StringIds.close, true);

        Rect bounds = ViewUtils.getScreenRect(v);
        // The menu is anchored at the horizontal center of the clicked view's bottom edge.
        popupLayout.showMenu(menu, bounds.centerX(), bounds.bottom, true);
    }

    /**
     * Toggles the search field. Expanding widens it to searchWidth and shows the keyboard once
     * done, and if the expand starts the button is selected and the title hidden. Collapsing hides
     * the keyboard and the field and shows the title again once finished, and a started collapse
     * deselects the button.
     */
    public void onSearchClick(View v)
    {
        final ScrollingEditText search = (ScrollingEditText) findViewById(ResourceIds.searchEdit);
        final View scrollingText = findViewById(ResourceIds.titleText);

        if (searchWidth == 0)
        {
            // The width is captured once, before the first expand; a field measuring 0 is simply
            // measured again on the next click.
            searchWidth = search.getWidth();
            search.bringToFront();
        }

        if (search.getVisibility() != View.VISIBLE)
        {
            if (search.expand(searchWidth, new Runnable() {

                @Override
                public void run()
                {
                    ViewUtils.showKeyboard(search);
                }

            }))
            {
                v.setSelected(true);
                scrollingText.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            if (search.collapse(new Runnable() {

                @Override
                public void run()
                {
                    ViewUtils.hideKeyboard(search);
                    scrollingText.setVisibility(View.VISIBLE);
                    search.setVisibility(View.INVISIBLE);
                }

            }))
            {
                v.setSelected(false);
            }
        }
    }

    /**
     * Shows at most one first-run tip per call, returning right after the first one whose
     * markShownOnce call succeeds. An empty list offers only the new-form tip at the add button; a
     * non-empty list offers the list tip, then the favorites tip, and the move tip is considered
     * only after those for lists of more than 5 rows.
     */
    @Override
    public void onLayoutReady(PopupViewLayout popupLayout)
    {
        if (listView.isEmptyView())
        {
            if (Tip.NEW_FORM.markShownOnce(this))
            {
                View addButton = findViewById(ResourceIds.addButton);
                Rect bounds = ViewUtils.getScreenRect(addButton);

                popupLayout.showTip(Tip.NEW_FORM, bounds.centerX(), bounds.bottom, PopupPosition.TOP, this);
                return;
            }
        }
        else
        {
            if (Tip.FORMS_LIST.markShownOnce(this))
            {
                // Tips without an anchor view sit at the layout's horizontal center, one third of
                // the way down; a 1080 by 1920 layout places them at (540, 640).
                popupLayout.showTip(Tip.FORMS_LIST, popupLayout.getWidth() / 2, popupLayout.getHeight() / 3, PopupPosition.TOP, MainRunAct.this);
                return;
            }

            if (Tip.SHOW_FAVORITES.markShownOnce(this))
            {
                popupLayout.showTip(Tip.SHOW_FAVORITES, popupLayout.getWidth() / 2, popupLayout.getHeight() / 3, PopupPosition.TOP, MainRunAct.this);
                return;
            }
        }

        // Reached only when no earlier tip was shown on this call; more than 5 rows are needed
        // before the move tip is offered.
        if (listView.getCount() > 5)
        {
            if (Tip.FORM_MOVE.markShownOnce(this))
            {
                popupLayout.showTip(Tip.FORM_MOVE, popupLayout.getWidth() / 2, popupLayout.getHeight() / 3, PopupPosition.TOP, MainRunAct.this);
                return;
            }
        }
    }


}
