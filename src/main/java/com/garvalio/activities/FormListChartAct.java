/*
 * Shows one form's records as a table that can switch to a chart, built on a TablePresenter that
 * drives a TableView, with search, column menus, saved lists, filters, processes and exports.
 * onCreate gets a FormContext from the intent, builds the menu items and sets reloadMode, so
 * onStart calls reloadForm. reloadForm stores formInfo, then runs initViews to create the
 * presenter and search box, then reloadTable. Buttons, popup menus and gestures either change
 * column settings and call refreshTable, or run CommandMenu items through runCommands and
 * FormRunJob, with results coming back in onCommandResult. Child activities report back by request
 * code in onActivityResult, and many of them set reloadMode so the next onResume reloads the form.
 * The FormContext is released in finish and stored under a registry id in onSaveInstanceState so
 * that a recreated activity can obtain it again.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.async.PermissionCallback;
import com.garvalio.command.ButtonKind;
import com.garvalio.command.Command;
import com.garvalio.command.CommandMenu;
import com.garvalio.command.CommandResult;
import com.garvalio.command.FormRunJob;
import com.garvalio.command.LifecycleTracker;
import com.garvalio.command.ListCommands;
import com.garvalio.command.RuntimeMode;
import com.garvalio.params.ReportFormatParam;
import com.garvalio.common.ActivityObserver;
import com.garvalio.common.CancelToken;
import com.garvalio.common.Edition;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.TitledPopup;
import com.garvalio.common.ViewUtils;
import com.garvalio.common.WhereClauses;
import com.garvalio.data.BackupJob;
import com.garvalio.data.DataContext;
import com.garvalio.data.Form;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLayout;
import com.garvalio.data.FormLoader;
import com.garvalio.data.FormOptions;
import com.garvalio.data.db.DbFormDao;
import com.garvalio.data.db.DbLayoutDao;
import com.garvalio.data.db.DbReportDao;
import com.garvalio.dialogs.ColumnOptionsDialog;
import com.garvalio.dialogs.ConfirmDialog;
import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.dialogs.EntryPickerDialog;
import com.garvalio.dialogs.InfoDialog;
import com.garvalio.dialogs.ItemPickerDialog;
import com.garvalio.dialogs.OptionDialog;
import com.garvalio.common.EntryType;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.forms.views.TablePresenter;
import com.garvalio.forms.views.TableView;
import com.garvalio.layout.LayoutItem;
import com.garvalio.lists.FormRef;
import com.garvalio.search.SearchBox;
import com.garvalio.data.table.ListDataSource;
import com.garvalio.data.table.ListSnapshot;
import com.garvalio.runtime.CacheRegistry;
import com.garvalio.runtime.DataEvent;
import com.garvalio.records.RecordTransaction;
import com.garvalio.reports.ColumnSettings;
import com.garvalio.reports.ListLoad.LoadMode;
import com.garvalio.reports.Token;
import com.garvalio.reports.export.ExportJob;
import com.garvalio.reports.export.ExportRunner;
import com.garvalio.views.BtnRowView;
import com.garvalio.views.CellView;
import com.garvalio.views.ChartView;
import com.garvalio.views.ColumnCursor;
import com.garvalio.views.ColumnField;
import com.garvalio.views.HorzScrollListView;
import com.garvalio.views.ListViewGroup;
import com.garvalio.views.cells.CellActionHandler;
import com.garvalio.views.popup.AnalyticsEvent;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.popup.PopupPlacement.PopupItemListener;
import com.garvalio.views.popup.PopupPlacement.PopupPosition;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.popup.PopupMenuH;
import com.garvalio.views.popup.Tip;
import com.garvalio.views.popup.PopupView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.Subject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

/**
 * The activity is its own listener for popup items, popup binding, popup layout events, commands,
 * the table, button clicks and FormRunJob callbacks, so all of that dispatch lands in the methods
 * below.
 */
public class FormListChartAct extends BaseActivity implements PopupItemListener, PopupView.Binder,
        PopupViewLayout.PopupListener, Command.Listener, TableView.Listener, View.OnClickListener, FormRunJob.Callback, FormRunJob.Listener, FormRunJob.JsonListener {

    /**
     * Ties whether the form must be reloaded to the report mode and error mode that reloadForm
     * hands to FormLoader.load. RELOAD_REPORT shows the report and appends errors,
     * RELOAD_NO_ERRORS does neither, and DONT_RELOAD carries null modes and a false flag.
     */
    private enum ReloadMode {
        RELOAD_REPORT(true, FormLoader.LoadMode.SHOW, Form2.FormErrorMode.APPEND_ERRORS),
        RELOAD_NO_ERRORS(true, FormLoader.LoadMode.DONT_SHOW, Form2.FormErrorMode.IGNORE_ERRORS),
        DONT_RELOAD(false, null, null);

        final boolean reloads;
        final FormLoader.LoadMode reportMode;
        final Form2.FormErrorMode errorMode;

        ReloadMode(boolean a, FormLoader.LoadMode b, Form2.FormErrorMode c) {
            reloads = a;
            reportMode = b;
            errorMode = c;
        }
    }

    /**
     * Set to a reloading value just before leaving for an editor or list, or in onActivityResult.
     * onStart and onResume check reloads, reload the form and set it back to DONT_RELOAD; a
     * finished table load also resets it.
     */
    private ReloadMode reloadMode = ReloadMode.DONT_RELOAD;
    /**
     * Registry id returned by formCache.store in onSaveInstanceState. It stays null until the
     * first save, and the old id is released before a new one is stored and again in finish.
     */
    private Integer cacheId;
    /**
     * Owns the data context that every DAO call and job here uses; released once in finish.
     */
    private FormContext formCache;
    /**
     * Built in onCreate from the data and the form guid; only its key is read, when reloadForm
     * asks the loader for the form.
     */
    private Form formContext;
    /**
     * Set in the loader's prepare callback and null until the first load, so any method that reads
     * its guid, title or db must run after reloadForm has called back.
     */
    private Form2 formInfo;
    /**
     * Created in initViews on each successful form load; before that it is null, which
     * getListSnapshot guards against and most other callers assume away.
     */
    private TablePresenter tableController;
    private TableView table;

    private TextView titleView;
    private TextView subtitleView;
    /**
     * reportGuid names the saved list layout shown, reportTitle caches its display title, and
     * filterName keeps the presenter's name captured when the filter dialog opened; that name is
     * used for restore, version checks and saving.
     */
    private String reportGuid, reportTitle, filterName;
    /**
     * Hash of currentFilter at the moment it was chosen, or 0 with no filter. isRecordChanged
     * compares the live hash against it to spot unsaved filter edits.
     */
    private int filterHash;
    /**
     * From the "runtime" extra. It selects the runtime menu, turns off unsaved-change checks and
     * leaves the subtitle untouched.
     */
    private boolean runtime;
    private ProgressBar progressBar;
    private FormLayout currentFilter;
    /**
     * Command items behind every button and menu entry. updateButtonRow and the menu popup read
     * it, and runMenuCommand looks items up by ButtonKind ordinal.
     */
    private List<CommandMenu.Item>  menuItems;
    /**
     * Words split from the search box. Null when the search is closed or empty; passed to every
     * load, query and export.
     */
    private List<String> searchKeywords;
    /**
     * Editor width measured on the first search click and reused for every later open, since the
     * editor is hidden between uses.
     */
    private int searchWidth;
    private TitledPopup filterPopup;

    /**
     * Pro status read once in onCreate; buildMenuFlags sets its licensed bits from it.
     */
    private boolean licensed;


    // Flags for popups
    private boolean popupShown;
    /**
     * Keeps the report-errors alert to once per list; reset when a new list comes back from the
     * save/load screen.
     */
    private boolean errorsShown;

    /**
     * The overlay that hosts tips, tab menus and column menus; looked up each time rather than
     * cached.
     */
    private PopupViewLayout getPopupLayout() {
        return (PopupViewLayout) findViewById(ResourceIds.popupLayout);
    }

    /**
     * Query for command jobs: the presenter's current report settings plus the active search
     * words.
     */
    private FormOptions getRecordQuery() {
        return tableController.getQuery(searchKeywords);

    }

    /**
     * Installed on the table's button row after every load. Taps on column tabs go to onItemClick
     * with no popup item, so they open the tab menu for the tapped column.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onItemClick(null, v);
        }

    };

    /**
     * Sets "internal" to true, which makes onCreate skip its password checks, because
     * handleSecurity is the negation of that extra.
     */
    static public Intent makeIntent(FormContext ctx, String formGuid, boolean edit) {
        Intent intent = ctx.makeIntent(FormListChartAct.class, edit, "FormListChartAct makeIntent");
        intent.putExtra("formGuid", formGuid);
        intent.putExtra("internal", true);

        return intent;
    }

    /**
     * Runs whichever menu item matches the runtime or standard show-entry kind, passing the row
     * position and opened record. If no such item exists, runMenuCommand returns false and nothing
     * happens.
     */
    private void showEntry(int position, RecordTransaction record) {
        ButtonKind mode = runtime ? ButtonKind.SHOW_ENTRY_RUNTIME : ButtonKind.SHOW_ENTRY_STANDARD;
        runMenuCommand(mode.ordinal(), position, record);
    }

    private boolean canEditEntries() {
        return tableController.allowsEntries();
    }

    /**
     * True when the table holds columns the user has hidden; enables the show-hidden menu entry
     * and its flag bit.
     */
    private boolean hasHiddenColumns() {
        return table.hasHiddenFields();
    }

    /**
     * The progress bar's visibility is the loading state: reloadWithMode and refreshTable show it
     * and hide it on completion, and onClick ignores buttons while it is visible.
     */
    private boolean isLoading() {
        return progressBar.getVisibility() == ProgressBar.VISIBLE;
    }

    /**
     * Writes a backup of the form off the main thread and reports the outcome on it. Its
     * parameters must be the progress dialog first and the prepared BackupJob second, as
     * exportForm passes them.
     */
    private class BackupTask extends AsyncTask<Object, Void, Boolean> {

        private ProgressDialog dialog;
        private String fileName;

        @Override
        protected Boolean doInBackground(Object... params) {

            // Kept so onPostExecute can close the same dialog after the background work.
            dialog = (ProgressDialog) params[0];

            BackupJob task = (BackupJob) params[1];
            fileName = task.getFileName();

            // begin, writeData and writeFiles run in that order and each must return true before
            // the next runs. Only when both writes succeed does the job's saved state become the
            // result; any earlier false or a caught exception yields false.
            try {
                task.begin(FormListChartAct.this, formCache.data, formInfo);

                if (task.writeData(formInfo, formCache.data, null)) {

                    if (task.writeFiles(formCache.data, formInfo.getGuid())) {
                        return task.isSaved();
                    }
                }
            }

            catch (IllegalArgumentException e) {
                Log.d("SF", "Error " + e);
            }

            catch (IllegalStateException e) {
                Log.d("SF", "Error " + e);
            }

            catch (IOException e) {
                Log.d("SF", "Error " + e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Closed on success and on failure alike, so the progress dialog never outlives the
            // task.
            dialog.cancel();

            if (!result)
                ((GarvalioApp) getApplication()).showResource(StringIds.backupFailed, Toast.LENGTH_LONG);

            else {

                // On success an alert opens with request code 7. Its cancel button returns result
                // 2, which case 7 of onActivityResult checks before reading the backupFile and
                // backupForm extras back out to share the file.
                Intent intent = new Intent(FormListChartAct.this, AlertAct.class);
                intent.putExtra("title", "Backup Completed");
                String msg = "<b>" + formInfo.getTitle() + "</b> saved as file <b>" + fileName + "</b>.";
                intent.putExtra("message", msg);
                intent.putExtra("cancel", StringIds.sendBackup);
                intent.putExtra("cancelResult", 2);
                intent.putExtra("backupFile", fileName);
                intent.putExtra("backupForm", formInfo.getTitle());
                startActivityForResult(intent, 7);
            }
        }

    };

    /**
     * Gets the answer to the storage permission request made in case 3 of onActivityResult; false
     * does nothing. prepare builds a file name from the form title made safe for the file system,
     * and a false return means no backup starts and a toast appears instead.
     */
    private void exportForm(Boolean confirm) {

        if (confirm) {

            BackupJob backupJob = new BackupJob(null);

            if (backupJob.prepare(ViewUtils.safeFileName(formInfo.getTitle(), new StringBuilder()))) {

                ProgressDialog dialog = ProgressDialog.show(FormListChartAct.this, "Saving Form", "Saving as " + backupJob.getFileName() + ", please Wait...", true);

                new BackupTask().execute(dialog, backupJob);
            }

            else
                ((GarvalioApp) getApplication()).showText("Export failed. SDCard Full or missing?", Toast.LENGTH_LONG);
        }
    }

    private void onExportError(Throwable err) {
        ((GarvalioApp) getApplication()).showText("Export failed. SDCard Full or missing?", Toast.LENGTH_LONG);
    }

    /**
     * Called when a cell action finishes: the cell goes inactive, visible rows reload with the
     * report's joins, and the search box refreshes its results.
     */
    private void onCellActionDone(CellView cell) {
        cell.setActive(false, true);
        reloadTable(LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS);
        refreshSearch();
    }

    /**
     * The tapped row opens in a copy of the form context with all fields loaded, so the cell
     * action works on its own context. If CellActionHandler does not take the tap, the entry opens
     * through the show-entry command at the cell's cursor position and the cell goes inactive.
     */
    private void openEntryFromCursor(CellView cell, ColumnCursor cursor, long rowId) {
        FormContext cxt = FormContext.copy(formCache);

        RecordTransaction record = cxt.openRecord(formInfo, rowId, RecordTransaction.LoadMode.LOAD_ALL_FIELDS, 0, "FormListChartAct");
        boolean cellAction = CellActionHandler.handle(cxt, record, table, 0, getPopupLayout(), cell, cursor, () ->  onCellActionDone(cell));

        if (cellAction == false) {
            showEntry(cell.getCursorPos(), record);
            cell.setActive(false, true);
        }
    }

    private void showLoadFilterDialog() {
        // Remembers the presenter's current list name the first time the dialog opens, so a
        // restore below has a list to return to.
        if (TextUtils.isEmpty(filterName))
            filterName = tableController.getCurrentName();
        FormLayout layout = tableController.formatRow(currentFilter);
        EntryPickerDialog dialog = new EntryPickerDialog(formCache, formInfo.getGuid(), formInfo.getTitle(), layout, false, new EntryPickerDialog.EntryChosenListener() {

            @Override
            public void onEntryChosen(boolean edit, FormLayout layout) {
                // A chosen filter becomes currentFilter and its hash is stored, so it starts out
                // as unchanged. Clearing the filter while a list name is remembered restores that
                // list, makes it the default, forgets the name and passes reload false to the
                // refresh; either way the titles update when loading ends.
                if (edit) {
                    boolean refresh = true;
                    currentFilter = layout;

                    if (currentFilter != null)
                        filterHash = currentFilter.hashCode();
                    else {
                        filterHash = 0;

                        if (!TextUtils.isEmpty(filterName)) {
                            tableController.restoreReport(filterName);
                            DbReportDao.setDefault(formInfo.getDb(), formInfo.getGuid(), filterName);
                            filterName = null;
                            refresh = false;
                        }
                    }

                    refreshTable(currentFilter, refresh,  new Runnable() {

                        @Override
                        public void run() {
                            updateTitles();
                        }

                    });
                }
            }
        });

        dialog.show();
    }

    private void showSaveLoadList() {
        openSaveLoadList(formCache, formInfo.getGuid(), reportGuid);
    }

    /**
     * Saved lists are a pro feature: pro users open the save/load list screen with request code 6,
     * as long as the presenter has a current name and an intent can be made, while other users see
     * an upgrade alert.
     */
    private void openSaveLoadList(FormContext cx, String formGuid, String layoutGuid) {
        if (Edition.getStatus(cx.getContext()).pro) {
            String type = tableController.getCurrentName();

            if (type != null) {
                Intent intent = SaveLoadListsAct.createIntent(cx, formGuid, type, layoutGuid);

                if (intent != null)
                    startActivityForResult(intent, 6);
            }
        }

        else
            startActivity(AlertAct.createIntent(this, getString(StringIds.proListsTitle), getString(StringIds.proListsMessage, Edition.getProName()), AlertAct.CancelMode.GARVALIO_PRO));
    }

    private void setMenuItems(List<CommandMenu.Item> items) {
        menuItems = items;
    }

    /**
     * Returns true only when the new word list differs from the stored one, and only then replaces
     * it. Comparison is by count and then word by word in order. Example: stored ["red","car"] and
     * text "red car" gives false; "red van" gives true and stores the new list. Null on both sides
     * gives false, and null on only one side counts as a change.
     */
    private boolean applySearchText(CharSequence searchText) {
        List<String> newTerms = ViewUtils.splitWords(searchText);
        boolean isNew = false;

        if (searchKeywords == null && newTerms == null)
            return false;

        if (newTerms == null)
            isNew = true;

        else if (searchKeywords == null)
            isNew = true;

        else {
            int count = newTerms.size();

            if (searchKeywords.size() != count)
                isNew = true;

            else {
                for (int i = 0; i < count; i++) {
                    if (!searchKeywords.get(i).equals(newTerms.get(i))) {
                        isNew = true;
                        break;
                    }
                }
            }
        }

        if (isNew)
            searchKeywords = newTerms;

        return isNew;
    }

    /**
     * The ButtonKind goes into the tag because onClick casts the tag back to decide what the
     * button does.
     */
    private void setupButton(ImageButton button, ButtonKind type) {
        button.setVisibility(View.VISIBLE);
        button.setImageResource(type.getIcon());
        button.setTag(type);
        button.setOnClickListener(this);
    }

    /**
     * Runs on every successful form load, so it rebuilds the presenter and the search box each
     * time. The report guid comes from the field if already set, then from the intent extra, then
     * from the form's default list.
     */
    private void initViews() {

        // Set the report id

        if (TextUtils.isEmpty(reportGuid))
            reportGuid = getIntent().getStringExtra("reportGuid");

        if (TextUtils.isEmpty(reportGuid))
            reportGuid = DbReportDao.getDefaultGuid(getDataContext(), formInfo.getGuid());

        // Setup the table
        tableController = new TablePresenter(table, formInfo, reportGuid, TableView.Margin.NO_TOP_MARGIN, TableView.BreakMode.ALLOW_BREAK_COLUMN, this, (col, cur, id) -> {
            openEntryFromCursor(col, cur, id);
         });

        final View searchLayout = findViewById(ResourceIds.searchEditor);
        final ScrollingEditText searchEditor = (ScrollingEditText) searchLayout;

        ViewUtils.setupSearchField(this, searchEditor);
        searchEditor.setYOverlap(0);
        // The tag always holds the token of the newest search load. A new search cancels the old
        // token before installing a fresh one, so a slower earlier load cannot finish over a later
        // one.
        searchEditor.setTag(new CancelToken());


        SearchBox searchBox = new SearchBox(formCache, 0, new SearchBox.Listener() {

            @Override
            public void onSearch(FormContext formCache, final CharSequence searchText, SearchBox.Result callback) {

                // The search state and the table are only touched on the UI thread. The box's
                // callback completes right away whether or not a reload starts.
                FormListChartAct.this.runOnUiThread(new Runnable() {

                    public void run() {
                        if (applySearchText(searchText)) {
                            ((CancelToken)searchEditor.getTag()).cancel();
                            CancelToken token = new CancelToken();
                            searchEditor.setTag(token);
                            reloadWithMode(LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS, token, null);
                        }

                    }
                });

                callback.complete(null);
            }

        }, new SearchBox.Handler() {

            // A picked search suggestion is turned into a row id through its FormRef, opened with
            // all fields, and shown through the show-entry command at position 0.
            @Override
            public boolean onItemSelected(int pos, Object db, DataEvent.EventMode mode) {

                FormRef loader = (FormRef)db;
                long id = loader.getRowId(pos);
                FormContext cxt = FormListChartAct.this.formCache;
                RecordTransaction record = cxt.openRecord(FormListChartAct.this.formInfo, id, RecordTransaction.LoadMode.LOAD_ALL_FIELDS, 0, "FormListCharAct");
                showEntry(0, record);
                return true;
            }
        });

        searchEditor.setSearchBox(searchBox, false);
    }

    // UI

    private void ensureFilterPopup() {
        // Created on first need and then reused by both filter buttons in the tab menu.
        if (filterPopup == null) {
            int size = getResources().getDimensionPixelSize(DimenIds.filterIcon);
            filterPopup = new TitledPopup(this, ColumnField.Kind.FILTER.getIcon(), Color.BLACK, size);
            filterPopup.setTitle("Filter");
        }
    }

    /**
     * Same query as getRecordQuery; process runs use this one.
     */
    private FormOptions buildQuery() {
        return tableController.getQuery(searchKeywords);
    }

    /**
     * Returns the presenter's answer and, when entries are not allowed, first explains why with an
     * alert.
     */
    private boolean ensureEntriesAllowed() {
        boolean allow = canEditEntries();

        if (!allow) {
            Intent intent = new Intent(this, AlertAct.class);
            intent.putExtra("title", getString(StringIds.noEntriesTitle));
            intent.putExtra("message", getString(StringIds.noEntriesMessage));
            intent.putExtra("cancel", -2);
            startActivity(intent);
        }

        return allow;
    }

    /**
     * Offers every hidden column in a picker. The chosen items are shown again next to the given
     * column, which may be null when the request came from a command rather than a column menu. A
     * null selection means the picker was dismissed.
     */
    private void showHiddenFields(final ColumnField column) {
        List<ItemPickerDialog.SelectableItem> items = new ArrayList<ItemPickerDialog.SelectableItem>();

        for (ColumnField field : table.getHiddenFields())
            items.add(new ItemPickerDialog.FormEntryItem(field));

        new ItemPickerDialog(this, items, StringIds.hiddenFieldsTitle, StringIds.hiddenFieldsButton, new ItemPickerDialog.SelectionCallback() {

            @Override
            public void onItemsSelected(final List<ItemPickerDialog.SelectableItem> items) {
                if (items != null) {
                    table.showFields(formCache, items, column);
                }
            }
        }).show();
    }

    /**
     * Loads the form in the background. prepare stores formInfo before onLoaded runs, and the
     * loader fills the errors list along the way. onLoaded does nothing once the activity is
     * finishing, closes with an alert when the form is null, and otherwise shows the collected
     * errors and then runs initViews before reloadTable. That order matters because initViews is
     * what creates tableController.
     */
    private void reloadForm(final ReloadMode config) {
        final List<String> errors = new ArrayList<>();

        FormContext cx = formCache;
        FormLoader loader = FormLoader.getInstance();
        loader.load(cx, formContext.key, config.reportMode, Form2.FormConvertMode.CONVERT_GUID_SETUP_REMOTES, config.errorMode, errors, new FormLoader.LoadCallback() {

            @Override
            public Object prepare(Form2 form) {

                formInfo = form;

                return null;
            }

            @Override
            public void onLoaded(final Form2 form, Object result) {

                if (!isFinishing()) {

                    if (form == null) {
                        finish();
                        AlertAct.show(FormListChartAct.this, StringIds.loadFailedTitle, StringIds.loadFailedMessage);
                    }

                    else {
                        AlertAct.showMessages(FormListChartAct.this, StringIds.loadErrors, errors);

                        initViews();
                        reloadTable(LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS);
                        refreshSearch();
                    }

                }
            }

        });

    }

    /**
     * Refreshes results only while the search editor is open; hidden editors keep their stale
     * state until opened.
     */
    private void refreshSearch() {
        ScrollingEditText searchEditor = (ScrollingEditText) findViewById(ResourceIds.searchEditor);
        if (searchEditor.getVisibility() == View.VISIBLE)
            searchEditor.refresh();
    }

    /**
     * The first line describes the list layout and the second the filter. The second option is
     * disabled when no named list version changed, and the first when the filter is unchanged, so
     * the listener's layout and filter flags only come from parts that need saving.
     */
    private void showUnsavedDialog(OptionDialog.OptionListener listener) {
        OptionDialog dialog = new OptionDialog(FormListChartAct.this);
        dialog.setTitle(StringIds.unsavedTitle);
        if (isLayoutNameChanged()) {

            final String name = DbReportDao.getTitle(formInfo.getDb(), formInfo.getGuid(), reportGuid);
            dialog.setMessageHtml(getString(StringIds.saveListNamed, name));
        }

        else {

            if (!TextUtils.isEmpty(reportGuid))
                dialog.setMessageResource(StringIds.saveListChanges);

            else
                dialog.setMessageResource(StringIds.saveNewList);

            dialog.disableSecondOption();
        }


        if (isRecordChanged())
            dialog.setSubMessageHtml(getString(StringIds.saveFilterNamed, currentFilter.getName()));
        else {
            if (currentFilter == null)
                dialog.setSubMessageResource(StringIds.noFilterSaved);
            else
                dialog.setSubMessageResource(StringIds.saveFilterChanges);

            dialog.disableFirstOption();
        }

        dialog.setOptionListener(listener);
        dialog.show();
    }

    /**
     * Never true in runtime mode or without a filter. Example: a filter chosen with hash h sets
     * filterHash to h; editing its rows changes the hash to h2, so h2 != h gives true until the
     * filter is saved or replaced.
     */
    private boolean isRecordChanged() {
        return !runtime && currentFilter != null && currentFilter.hashCode() != filterHash;
    }

    /**
     * Compares the stored version of reportGuid with that of filterName, or of the presenter's
     * current name for named lists; versions that differ mean unsaved layout changes. Calling it
     * has side effects: an unnamed default list, or a temporary report with no guid, clears the
     * presenter's temporary state. Runtime mode and the remaining cases return false.
     */
    private boolean isLayoutNameChanged() {
        if (!runtime) {

            if (!TextUtils.isEmpty(reportGuid)) {
                if (!TextUtils.isEmpty(filterName)) {
                    if (DbReportDao.getVersion(formInfo.getDb(), formInfo.getGuid(), reportGuid) != DbReportDao.getVersion(formInfo.getDb(), formInfo.getGuid(), filterName))
                        return true;
                }

                else {
                    DbReportDao.ReportType type = DbReportDao.getType(formInfo.getDb(), formInfo.getGuid(), reportGuid);

                    switch (type) {

                        case NO_NAME_DEFAULT:
                            tableController.clearTemporary();
                            break;

                        case NAMED_DEFAULT:
                        case NAMED_SAVED:
                            if (DbReportDao.getVersion(formInfo.getDb(), formInfo.getGuid(), reportGuid)
                                    != DbReportDao.getVersion(formInfo.getDb(), formInfo.getGuid(), tableController.getCurrentName()))
                                return true;
                            break;
                    }
                }
            }

            else {

                if (tableController.getReportStatus() == DbReportDao.ReportStatus.TEMPORARY)
                    tableController.clearTemporary();
            }

        }

        return false;
    }

    /**
     * Runs the report-back command for the current record when the list has a snapshot and a
     * matching item. A false return lets the caller fall back to closing the screen.
     */
    private boolean runReportBack() {
        ListDataSource source = getListSnapshot();
        if (source != null)
            return runMenuCommand(ButtonKind.REPORT_BACK.ordinal(), -1, source.getRecord());

        return false;
    }

    /**
     * The first item whose kind ordinal matches runs with the default result handler, clearing
     * refs and without clause checks. The return value says whether any item matched.
     */
    private boolean runMenuCommand(int buttonOffset, int rowPosition, RecordTransaction record) {
        if (menuItems != null) {
            for (CommandMenu.Item item : menuItems) {
                if (item.getKind().ordinal() == buttonOffset) {
                    runCommands(record, item.getCommands(), FormRunJob.DEFAULT_HANDLER, rowPosition, true, false, null);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the bitmask that ButtonKind.isEnabled tests. Licensed users get 0x0002 plus exactly
     * one of 0x0010 or 0x0008, depending on whether the chart is visible, and joins add exactly
     * one of 0x0200 or 0x0400. Example: licensed, chart hidden, entries allowed, nothing hidden
     * and no joins gives 0x0002|0x0008|0x0001 = 0x000B.
     */
    private int buildMenuFlags() {
        int flags = 0;

        if (licensed) {
            flags |= 0x0002;
            flags |= (((ChartView)findViewById(ResourceIds.chartView)).getVisibility() == View.VISIBLE) ? 0x0010 : 0x0008;
        }

        if (Edition.getStatus(this).premium)
            flags |= 0x0004;

        if (canEditEntries())
            flags |= 0x0001;

        if (hasHiddenColumns()) {
            flags |= 0x0100;
        }

        if (tableController.hasJoins()) {
            if (tableController.isShowingJoins())
                flags |= 0x0200;
            else
                flags |= 0x0400;
        }

        return flags;
    }

    /**
     * Null until initViews has built the presenter, so callers must check before reading the
     * current record.
     */
    public ListSnapshot getListSnapshot() {
        return tableController == null ? null : tableController.getAdapter();
    }

    /**
     * Handles the actions that need this screen, then the result's flow. Export actions return
     * early with a mapped observable that turns a failed export into ABORT, so their flow is not
     * checked here. Every other action falls through to the FINISH check and returns the result
     * unchanged.
     */
    @Override
    public Observable<CommandResult> onCommandResult(FormRunJob job, CommandResult result) {
        boolean editPDF;
        RuntimeMode  mode = result.getAction();

        switch (mode) {

            // Join changes reload all rows in the new join mode and save the columns, so the
            // choice persists with the list.
            case SHOW_JOINS:
                tableController.setShowJoins(true);
                reloadTable(LoadMode.LOAD_ALL_SHOW_JOINS);
                tableController.saveColumns();
                break;

            case HIDE_JOINS:
                tableController.setShowJoins(false);
                reloadTable(LoadMode.LOAD_ALL_HIDE_JOINS);
                tableController.saveColumns();
                break;

            case EXPORT_TXT_RPT:
            case EXPORT_CSV_RPT:

                // The first command parameter supplies the encoding. The format argument is 1 for
                // the text action and 2 for the CSV action, and the export uses the current list
                // name, filter and search words.
                ReportFormatParam param = (ReportFormatParam) result.getParams().getParam(0);
                ExportJob expJob = ExportJob.create(formCache, formInfo, -1L, tableController.getCurrentName(),
                        currentFilter, ExportJob.Target.TO_FILE, null, true, Token.Comma,
                        param.getEncoding(), searchKeywords, null, 0, 0, mode == RuntimeMode.EXPORT_TXT_RPT ? 1 : 2, true);
                return ExportRunner.run(formCache.getContext(), expJob).map(ret -> {

                    if (ret)
                        return result;

                    return CommandResult.ABORT;
                });

            case SHOW_HIDDEN:
                showHiddenFields(null);
                break;

            case LOAD_SAVE_LIST: // Load a new list
                showSaveLoadList();
                break;

            case LOAD_SAVE_FILTER: // Load a new filter
                showLoadFilterDialog();
                break;

            case LOAD_SAVE_PROCESS: // Load a new process
                startLoadProcess(false);
                break;

            case PICK_PROCESS_LIST: // Pick a process
                startLoadProcess(true);
                break;

            case LIST_TO_CHART: // Show chart
                table.showChart();
                break;

            case CHART_TO_LIST: // Show list
                table.showList();
                break;

            case EDIT_PDF:
            case EDIT_FORM:
                // Editing the form changes its structure, so the form is reloaded with errors
                // shown once this screen resumes.
                reloadMode = ReloadMode.RELOAD_REPORT;
                editPDF = mode == RuntimeMode.EDIT_PDF;
                startActivity(FormEditorAct.createIntent(formCache, formInfo.getGuid(), editPDF));
                break;
        }

        switch (result.flow) {

            // A finish request may be deferred to the unsaved-changes dialog, which then finishes
            // the screen on its own.
            case FINISH:
                if (handleExitRequest())
                    finish();
                break;
        }

        return result.asObservable();
    }

    /**
     * Returns true when nothing needs saving, so the caller closes the screen at once. Otherwise
     * it shows the dialog and returns false: negative keeps the screen, 0 closes without saving,
     * and positive saves the selected parts before closing. The layout is saved under filterName
     * when set, otherwise under the current name, and the filter is saved to the form's database.
     */
    private boolean handleExitRequest() {
        if (isLayoutNameChanged() || isRecordChanged()) {
            showUnsavedDialog(new OptionDialog.OptionListener() {

                @Override
                public void onOptionSelected(int which, boolean isLayoutSelected, boolean isFilterSelected) {

                    switch (which) {

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;

                        case 0:
                            finish();
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            if (isLayoutNameChanged() && isLayoutSelected) {
                                if (!TextUtils.isEmpty(filterName))
                                    tableController.saveReportAs(reportGuid, filterName);
                                else
                                    tableController.saveReportAs(reportGuid, tableController.getCurrentName());
                            }

                            if (isRecordChanged() && isFilterSelected) {
                                currentFilter.save(getFormInfo().getDb());
                            }

                            finish();
                            break;
                    }
                }

            });

            return false;
        }

        return true;
    }

    /**
     * The isFinishing guard makes the releases happen once even if finish is reached twice.
     * onCreate calls super.finish directly on its early failures because formCache is not usable
     * yet.
     */
    @Override
    public void finish() {
        if (!isFinishing()) {
            if (cacheId != null) {
                CacheRegistry.getInstance().release(cacheId, "FormListChartAct finish");
            }

            formCache.release("FormListChartAct finish");
        }

        super.finish();
    }

    /**
     * Shows at most one tip per activity instance, once the overlay and a snapshot exist. With
     * entries allowed: no rows gives the new-entry tip; more than one row gives the menu tip, or,
     * if it was shown before and there are more than two rows, the tab tip and then the
     * column-move tip. Exactly one row shows nothing. Without entries and without premium, the
     * add-fields tip appears every time and the new-field tip is marked unshown.
     */
    @Override
    public void onLayoutReady(final PopupViewLayout popup) {
        ListDataSource snapshot = getListSnapshot();

        if (!popupShown && snapshot != null) {
            popupShown = true;

            Tip tip;
            Rect bounds;
            int dataCount = snapshot.getCount();

            if (canEditEntries()) {
                if (dataCount == 0) {
                    tip = Tip.NEW_ENTRY;

                    if (tip.markShownOnce(this)) {
                        bounds = ViewUtils.getScreenRect(findViewById(ResourceIds.entryButton));
                        popup.showTip(tip, bounds.centerX(), bounds.bottom, PopupPosition.TOP, this);
                    }
                }

                else if (dataCount > 1) {
                    tip = Tip.LIST_MENU;
                    if (tip.markShownOnce(this)) {
                        bounds = ViewUtils.getScreenRect(findViewById(ResourceIds.menuButton));
                        popup.showTip(tip, bounds.centerX(), bounds.bottom, PopupPosition.TOP, this);
                    }

                    else if (dataCount > 2) {
                        tip = Tip.LIST_TAB;
                        if (tip.markShownOnce(this)) {
                            bounds = ViewUtils.getScreenRect(findViewById(ResourceIds.tabRow));
                            popup.showTip(tip, bounds.centerX(), bounds.bottom, PopupPosition.TOP, this);
                        }

                        else {
                            tip = Tip.COLUMN_MOVE;
                            if (tip.markShownOnce(this)) {
                                bounds = ViewUtils.getScreenRect(popup);
                                popup.showTip(tip, bounds.centerX(), bounds.centerY(), PopupPosition.BOTTOM, this);
                            }
                        }
                    }
                }
            } else {
                if (!Edition.getStatus(this).premium) {
                    tip = Tip.ADD_FIELDS;
                    bounds = ViewUtils.getScreenRect(findViewById(ResourceIds.menuButton));
                    popup.showTip(tip, bounds.centerX(), bounds.bottom, PopupPosition.TOP, this);

                    tip = Tip.NEW_FIELD;
                    tip.setShown(this, false);
                }
            }
        }
    }

    /**
     * Fills three slots from the enabled items. The last enabled entry kind goes on the entry
     * button, the last navigation kind on the nav button, and any enabled non-navigation kind
     * means a menu is needed. Example: enabled items that are neither entry nor navigation leave
     * the entry slot free, so it shows the menu icon and the menu button is hidden. The extra
     * button is always hidden, and slots left unused are hidden too.
     */
    public void updateButtonRow() {
        int flags = buildMenuFlags();
        ImageButton hiddenButton = null;
        ButtonKind navKind = null;
        ButtonKind entryKind = null;
        ButtonKind menuKind = null;

        if (menuItems != null) {
            for (CommandMenu.Item item : menuItems) {
                ButtonKind kind = item.getKind();

                if (kind.isEnabled(flags)) {
                    if (kind.isEntryButton())
                        entryKind = kind;

                    // Anything that is not a navigation button goes into the menu
                    if (!kind.isNavigation()) {
                        menuKind = ButtonKind.MENU;
                        continue;
                    }

                    navKind = kind;
                }
            }
        }

        ImageButton navButton = (ImageButton) findViewById(ResourceIds.navButton);
        if (navKind != null)
            setupButton(navButton, navKind);
        else
            navButton.setVisibility(View.GONE);

        ImageButton extraButton = (ImageButton) findViewById(ResourceIds.extraButton);
        ImageButton menuButton = (ImageButton) findViewById(ResourceIds.menuButton);
        ImageButton entryButton = (ImageButton) findViewById(ResourceIds.entryButton);

        if (entryKind != null) {
            setupButton(entryButton, entryKind);
            // Nulling the local marks the entry slot as taken, so later steps neither reuse it nor
            // hide it.
            entryButton = null;
        }

        if (menuKind != null) {
            if (entryButton == null)
                setupButton(menuButton, menuKind);

            else {
                setupButton(entryButton, menuKind);
                entryButton = null;
                hiddenButton = menuButton;
            }
        }

        else
            hiddenButton = menuButton;

        if (extraButton != null)
            extraButton.setVisibility(View.GONE);

        if (hiddenButton != null)
            hiddenButton.setVisibility(View.GONE);

        if (entryButton != null)
            entryButton.setVisibility(View.GONE);
    }

    /**
     * Replaces the command items parsed from JSON; a null parse keeps the current items.
     */
    @Override
    public void setMenuCommands(JSONArray data) {
        List<CommandMenu.Item> items = CommandMenu.fromJson(formCache, data);
        if (items != null) {
            setMenuItems(items);
        }
    }

    @Override
    public void bind(PopupView.Shower shower, View view) {
        shower.show(this, getPopupLayout(), ViewUtils.getScreenRect(view), this);
    }

    /**
     * Tab buttons carry their column name as the tag. The menu is anchored at the button's centre,
     * with y being the midpoint between its top and bottom.
     */
    @Override
    public void onItemClick(PopupView.Item item, View btn) {
        Rect bounds = ViewUtils.getScreenRect(btn);
        int startY = bounds.top + (bounds.bottom - bounds.top) / 2;
        showTabMenu(bounds.centerX(), startY, btn.getTag());
    }

    // Display and handle popup menus
    private void showTabMenu(int centerX, int centerY, Object tag) {
        showPopup(AnalyticsEvent.LIST_TAB);

        String fieldName = (String) tag;
        ColumnField field = table.getBtnRowView().findColumn(fieldName);
        int dim;

        PopupViewLayout popup = getPopupLayout();
        PopupMenuH menu = null;
        // Grouping is offered only for columns that can be sorted, because onItemSelected refuses
        // a break on an unsorted column.
        boolean canSort = field.getSettings().canSort(), canGroup = canSort;
        int count = 0, counter = 0;

        if (canSort)
            count += 2;

        if (field.getSettings().canTotal())
            count++;

        if (field.getSettings().canChart() && isChartVisible() || field.getSettings().canFilter())
            count++;

        if (count == 0)
            ((GarvalioApp)getApplication()).showResource(StringIds.noColumnOptions, Toast.LENGTH_SHORT);

        else {
            menu = new PopupMenuH(this, "Tab", count, PopupPosition.BOTTOM, this);
            menu.setTag(tag);

            // Setup the sort buttons, if allowed
            if (canSort) {
                dim = DrawableIds.icSortUp;
                menu.addButton("Sorted up", dim, 1, 0, field.isSorted() && field.isAscending(), true);
                menu.addButton("Sorted Dn", DrawableIds.icSortDown, 2, 0, field.isSorted() && !field.isAscending(), true);
                menu.addButton("Not Sorted", dim, 3, 0, !field.isSorted(), false);
            }

            // If the column supports breaking, create the appropriate buttons
            if (canGroup) {
                dim = DrawableIds.icBreaks;

                menu.addButton("Breaks", dim, 4, 1, field.hasGrouping(ColumnField.Grouping.COLUMN), true);

                if (field.getSettings().isDate()) {
                    menu.addButton("Week", dim, 6, 1, field.hasGrouping(ColumnField.Grouping.WEEK), true);
                    menu.addButton("Month", dim, 7, 1, field.hasGrouping(ColumnField.Grouping.MONTH), true);
                    menu.addButton("Year", dim, 8, 1, field.hasGrouping(ColumnField.Grouping.YEAR), true);
                }

                if (field.getSettings().isDateTime()) {
                    menu.addButton("Minute", dim, 10, 1, field.hasGrouping(ColumnField.Grouping.MINUTE), true);
                    menu.addButton("Hour", dim, 9, 1, field.hasGrouping(ColumnField.Grouping.HOUR), true);
                    menu.addButton("Day", dim, 11, 1, field.hasGrouping(ColumnField.Grouping.DAY), true);

                    menu.addButton("Week", dim, 6, 1, field.hasGrouping(ColumnField.Grouping.WEEK), true);
                    menu.addButton("Month", dim, 7, 1, field.hasGrouping(ColumnField.Grouping.MONTH), true);
                    menu.addButton("Year", dim, 8, 1, field.hasGrouping(ColumnField.Grouping.YEAR), true);
                }

                if (field.getSettings().isTime()) {
                    menu.addButton("Hour", dim, 9, 1, field.hasGrouping(ColumnField.Grouping.HOUR), true);
                }

                menu.addButton("No Break", dim, 5, 1, field.hasGrouping(ColumnField.Grouping.NONE), false);
                // Totals come after the two sort rows when they exist, otherwise on row 0.
                counter = 2;
            }

            if (field.getSettings().canTotal()) {
                dim = DrawableIds.icTotal;
                menu.addButton("No Total", dim, 12, counter, !field.hasTotal(), false);
                menu.addButton("Total", dim, 15, counter, field.hasTotal(), true);
                counter++;

                // On the total row's successor, a visible chart and a chartable column win over
                // filtering; otherwise the filter buttons go there.
                if (isChartVisible() && field.getSettings().canChart()) {

                    dim = DrawableIds.icChart;
                    menu.addButton("Chart", dim, 18, counter, field.isCharted(), true);
                    menu.addButton("No Chart", dim, 19, counter, !field.isCharted(), false);
                }

                else if (field.getSettings().canFilter()) {
                    ensureFilterPopup();
                    dim = DrawableIds.icFilter;
                    menu.addPopupButton(filterPopup, dim, 16, counter, field.getKind() == ColumnField.Kind.FILTER, true);
                    menu.addButton("No Filter", dim, 17, counter, field.getKind() != ColumnField.Kind.FILTER, false);
                }
            }

            else if (field.getSettings().canFilter()) {
                ensureFilterPopup();
                dim = DrawableIds.icFilter;
                menu.addPopupButton(filterPopup, dim, 16, counter, field.getKind() == ColumnField.Kind.FILTER, true);
                menu.addButton("No Filter", dim, 17, counter, field.getKind() != ColumnField.Kind.FILTER, false);
            }

            popup.show(menu, centerX, centerY, true);
        }
    }

    /**
     * Runs the commands as one job over the current query. With no commands, the handler still
     * gets NONE and then completes, so anything waiting on it does not hang.
     */
    @Override
    public void runCommands(RecordTransaction record, List<Command> cmds, Subject<CommandResult> handler, int position, boolean clearRefs, boolean verifyClauses, Object refs) {

        if (cmds != null && cmds.size() > 0) {
            FormRunJob job = FormRunJob.create(formCache, record, cmds, getRecordQuery(), position, clearRefs, refs, "FormRunActTest");
            runCommand(job, handler, verifyClauses);
        }

        else if (handler != null) {
            handler.onNext(CommandResult.NONE);
            handler.onComplete();
        }
    }

    /**
     * The menu's tag is the column name set in showTabMenu. Sort and break changes fall through to
     * one button-row redraw and reload at the end, while totals, filters, charts and refused
     * changes return early.
     */
    @Override
    public void onItemSelected(PopupItem popupItem, final int button, boolean selected) {

        PopupMenuH menu = (PopupMenuH) popupItem;
        BtnRowView panel = table.getBtnRowView();
        ColumnField field = panel.findColumn((String) menu.getTag());

        switch (button) {

            case 5: // No Groups
                field.setGrouping(ColumnField.Grouping.NONE);
                break;

            // A break needs a sorted column, so on an unsorted one the selection reverts to No
            // Break and the method returns without reloading.
            case 4: // Group on Column
                if (field.isSorted())
                    field.setGrouping(ColumnField.Grouping.COLUMN);
                else {
                    field.setGrouping(ColumnField.Grouping.NONE);
                    menu.selectButton(5, 1);
                    ((GarvalioApp) getApplication()).showText("Column must be sorted first", Toast.LENGTH_LONG);
                    return;
                }
                break;

            case 6:// Group week
                field.setGrouping(ColumnField.Grouping.WEEK);
                break;

            case 7:// Group month
                field.setGrouping(ColumnField.Grouping.MONTH);
                break;

            case 8:// Group year
                field.setGrouping(ColumnField.Grouping.YEAR);
                break;

            case 9:// Group hour
                field.setGrouping(ColumnField.Grouping.HOUR);
                break;

            case 10:// Group minute
                field.setGrouping(ColumnField.Grouping.MINUTE);
                break;

            case 11:// Group day
                field.setGrouping(ColumnField.Grouping.DAY);
                break;

            // Clearing the sort also clears grouping and selects No Break, since breaks depend on
            // the sort.
            case 3: // No sort
                if (field.isSorted())
                    panel.removeSort(field.getSortIndex());

                field.setSort(false, 0);
                field.setGrouping(ColumnField.Grouping.NONE);
                menu.selectButton(5, 1);
                break;

            case 1: // Sort up
                // An existing sort is removed first so that re-sorting a column frees its old
                // number before the next one is taken. A next number above 3 is refused, and the
                // column is left unsorted.
                if (field.isSorted())
                    panel.removeSort(field.getSortIndex());

                int sortNum = panel.getNextSortNumber();

                if (sortNum > 3) {
                    ((GarvalioApp) getApplication()).showText("Only up to 3 sorts are allowed", Toast.LENGTH_LONG);
                    menu.selectButton(3, 0);
                    field.setSort(false, 0);
                    break;
                }

                field.setAscending(true);
                field.setSort(true, sortNum);
                break;

            case 2: // Sort down
                if (field.isSorted())
                    panel.removeSort(field.getSortIndex());

                sortNum = panel.getNextSortNumber();

                if (sortNum > 3) {
                    ((GarvalioApp) getApplication()).showText("Only up to 3 sorts are allowed", Toast.LENGTH_LONG);
                    menu.selectButton(3, 0);
                    field.setSort(false, 0);
                    break;
                }

                field.setAscending(false);
                field.setSort(true, sortNum);
                break;

            case 12: // No Total
            case 15: // Total
                // The button flips at once, then the options dialog decides the real state. Its
                // height runs from the menu's bottom down to the popup layout's top, minus the
                // inset. Example: menu bottom 900, layout top 100 and inset 16 give 784.
                menu.setButton(button == 12 ? 15 : 12);

                Rect bounds = ViewUtils.getScreenRect(menu);
                Rect pLoc = ViewUtils.getScreenRect(getPopupLayout());
                int height = bounds.bottom - pLoc.top;
                height -= getResources().getDimensionPixelSize(DimenIds.popupInset);

                ColumnOptionsDialog dialog = new ColumnOptionsDialog(this, field.getSettings(), height, new ColumnOptionsDialog.OptionsListener() {

                    @Override
                    public void onOptionsChanged(ColumnSettings settings) {
                        boolean checked = settings.hasTotal();
                        menu.setButton(checked ? 15 : 12);
                        BtnRowView panel = table.getBtnRowView();
                        panel.invalidate();
                        refreshTable(currentFilter, true, null);
                    }

                });

                dialog.show();
                return;

            case 16: // Filter
            case 17: // No Filter
                // The button flips at once. The filter picker for the column's entry type opens
                // with request code 5 and any existing where clause, and case 5 of
                // onActivityResult applies the answer and sets the button from it.
                menu.setButton(button == 17 ? 16 : 17);

                ColumnSettings cs = field.getSettings();

                EntryType type = cs.getEntryType();
                Intent intent = type.makeFilterIntent(formCache);
                intent.putExtra("com.garvalio.fieldTitle", field.getTitle());
                intent.putExtra("com.garvalio.fieldName", cs.getFieldName());
                intent.putExtra("com.garvalio.entryType", type.toString());
                intent.putExtra("com.garvalio.fullname", field.getFullName());
                intent.putExtra("com.garvalio.fielddb", field.getDbName());
                intent.putExtra("com.garvalio.form", formInfo.getFormId());
                intent.putExtra("formLookup", cs.getLookupForm());
                intent.putExtra("fieldLookup", cs.getLookupField());

                WhereClauses clauses = field.getWhereClauses();
                if (clauses != null) {
                    intent.putExtra("com.garvalio.whereclause", clauses.getSql());
                }

                startActivityForResult(intent, 5);
                return;

            // Charting changes only redraw the chart; the table data is not reloaded.
            case 18:
                field.setCharted(true);
                table.refreshChart();
                return;

            case 19:
                field.setCharted(false);
                table.refreshChart();
                return;
        }

        // Redraws the tab row for new sort or break markers and reloads the table with the current
        // filter.
        panel.invalidate();
        refreshTable(currentFilter, true, null);
    }

    /**
     * Job results are delivered on the main thread and passed on to the handler, which may be
     * null. When the job completes, any messages it collected are shown in one dialog.
     */
    public void runCommand(FormRunJob job, final Subject<CommandResult> handler, boolean workRequired) {
        job.execute(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<CommandResult>() {

            @Override
            public void onError(Throwable e) {
                ViewUtils.logError("SF", e);
                if (handler != null) {
                    handler.onError(e);
                }
            }

            @Override
            public void onComplete() {
                if (handler != null) {
                    handler.onComplete();
                }

                List<String> messages = job.getMessages();
                if (messages != null && messages.size() > 0)
                    new InfoDialog(FormListChartAct.this, StringIds.commandMessages, -1, -1, StringIds.commandMessagesHeader, messages).show();
            }

            @Override
            public void onNext(CommandResult value) {
                if (handler != null) {
                    handler.onNext(value);
                }
            }

        });
    }

    /**
     * A process with no code only gets an alert. Otherwise a confirmation runs it with clause
     * checking and result saving turned on.
     */
    private void confirmRunProcess(final LayoutItem proc) {
        if (TextUtils.isEmpty(proc.getCode()))
            AlertAct.show(this, StringIds.noProcessTitle, StringIds.noProcessMessage);

        else {
            ConfirmDialog2 dialog = new ConfirmDialog2(this);
            dialog.setTitleText(getString(StringIds.runProcessTitle, proc.getName()));
            dialog.setMessage(StringIds.runProcessMessage);
            dialog.setListener(new ConfirmDialog2.Listener() {

                @Override
                public void onResult(int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        runProcess(proc, true, true, null);
                    }
                }
            });

            dialog.show();
        }
    }

    private boolean isChartVisible() {
        return ((ChartView)findViewById(ResourceIds.chartView)).getVisibility() == View.VISIBLE;
    }

    /**
     * Loads with a fresh cancel token and no completion callback.
     */
    private void reloadTable(LoadMode config) {
        reloadWithMode(config, null, null);
    }

    /**
     * Uses the given token when there is one, so search loads can be cancelled by newer searches.
     * After loading it adopts the presenter's current name as reportGuid if the layout changed,
     * resets reloadMode, shows report errors once, updates the titles, popups and button row,
     * hides the progress bar and only then runs the listener.
     */
    private void reloadWithMode(LoadMode config, final CancelToken loadProcessName, final Runnable listener) {

        final CancelToken token = loadProcessName == null ? new CancelToken() : loadProcessName;
        progressBar.setVisibility(View.VISIBLE);

        tableController.loadReportInternal(formCache, config.token, searchKeywords, reportTitle, currentFilter, RecordTransaction.RunMode.OPEN_FULLY_APPEND_ERRORS, token, new TableView.LoadListener() {

            @Override
            public void onLoaded(List<String> errors) {
                table.setButtonRowOnClickListener(clickListener);

                if (tableController.hasChanges())
                    reportGuid = tableController.getCurrentName();

                reloadMode = ReloadMode.DONT_RELOAD;

                if (errors.size() > 0 && !errorsShown) {
                    AlertAct.showMessages(FormListChartAct.this, StringIds.reportErrors, errors);
                    errorsShown = true;
                }

                updateTitles();
                getPopupLayout().refresh();
                updateButtonRow();

                progressBar.setVisibility(View.GONE);

                if (listener != null)
                    listener.run();
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    /**
     * Each call uses its own new token, so search cancellations never stop it. After loading, an
     * active filter is reformatted against the presenter's columns, and the listener is posted to
     * the UI thread.
     */
    private void refreshTable(FormLayout filter, boolean reload, final Runnable listener) {
        progressBar.setVisibility(View.VISIBLE);

        tableController.loadReport(formCache, reload, searchKeywords, reportTitle, filter, new CancelToken(), new TableView.LoadListener() {

            @Override
            public void onLoaded(List<String> errors) {
                progressBar.setVisibility(View.GONE);

                if (currentFilter != null)
                    currentFilter = tableController.formatRow(currentFilter);

                if (listener != null)
                    runOnUiThread(listener);
            }

            @Override
            public void onCancelled() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void startLoadProcess(boolean isPick) {
        startActivityForResult(SaveLoadProcessAct.createIntent(formCache, formInfo.getGuid(), isPick), 8);
    }

    /**
     * Once set, the title is kept until something replaces reportTitle. When it is empty it falls
     * back to the stored title of reportGuid and then to the form title. The filter subtitle is
     * managed only outside runtime mode.
     */
    private void updateTitles() {

        if (TextUtils.isEmpty(reportTitle))
            reportTitle = DbReportDao.getTitle(formInfo.getDb(), formInfo.getGuid(), reportGuid);

        if (TextUtils.isEmpty(reportTitle))
            reportTitle = formInfo.getTitle();

        titleView.setText(reportTitle);


        if (!runtime) {

            if (currentFilter != null) {
                subtitleView.setText(getString(StringIds.filterSubtitle, currentFilter.getName()));
                subtitleView.setVisibility(View.VISIBLE);
            } else
                subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * The column's menu goes into the overlay under the name "Other", the same name a drag gesture
     * dismisses. Each action dismisses the menu afterwards, except show-hidden, which dismisses it
     * first and then opens the picker. Closing with back restores the list selection, and any
     * other removal clears it.
     */
    private void showColumnMenu(final ColumnField field) {
        final PopupViewLayout popup = getPopupLayout();
        final PopupMenu menu = new PopupMenu(this, "Other", PopupPosition.TOP, new PopupItemListener() {

            @Override
            public void onItemSelected(PopupItem item, int button, boolean selected) {
                switch (button) {

                    case 1: // Delete
                        field.setButtonShown(false); // Ensure button goes away
                        field.setFocused(false);
                        table.removeColumn(field);
                        table.refreshColumns();
                        break;

                    case 2: // Edit title
                        field.setButtonShown(false); // Ensure button goes away
                        field.setFocused(false);

                        field.editTitle(FormListChartAct.this, new ColumnField.WidthListener() {

                            @Override
                            public void onWidthChanged(int length) {
                                // After a title edit, a fixed-width column stores the new width,
                                // while an auto-width column only saves the column settings.
                                if (!field.isAutoWidth())
                                    tableController.setColumnWidth(field, length);
                                else
                                    tableController.saveColumns();

                                table.invalidate();
                            }
                        });
                        break;

                    case 3: // Keep the current width
                        tableController.setColumnWidth(field, field.getCurrentWidth());
                        break;

                    case 4:
                        table.setSizingColumn(field);
                        break;

                    case 5: // Collapse
                        if (field.isCollapsed())
                            field.setCollapsed(false);
                        else
                            field.setCollapsed(true);
                        field.setFocused(false);
                        table.toggleCollapsed(field);
                        tableController.saveColumns();
                        table.invalidate();
                        break;

                    case 6: // Pin left
                        table.setPosition(field, ColumnSettings.Position.FIXED_LEFT);
                        break;

                    case 7: // Float
                        table.setPosition(field, ColumnSettings.Position.FLOATING);
                        break;

                    case 8: // Pin right
                        table.setPosition(field, ColumnSettings.Position.FIXED_RIGHT);
                        break;

                    case 9: // Show hidden columns
                        popup.dismiss(item.getPopupId());
                        showHiddenFields(field);
                        return;
                }

                popup.dismiss(item.getPopupId());
            }

        });

        menu.setNotifyRemovedOnBack(new Runnable() {

            @Override
            public void run() {
                table.getListView().restoreSelection();
            }
        });

        menu.setNotifyRemoved(new Runnable() {

            @Override
            public void run() {
                table.getListView().clearSelection();
            }
        });

        Rect bounds = ViewUtils.getScreenRect(field.getView());
        menu.addItem(this, 1, DrawableIds.icRemove, StringIds.removeColumn, true);


        // Locked columns get only remove, collapse and show-hidden. Pin and float entries are
        // disabled for the position the column already has.
        if (!field.isLocked()) {
            menu.addItem(this, 2, -1, StringIds.editTitle, true);
            if (field.isAutoWidth()) {
                menu.addItem(this, 3, -1, StringIds.keepWidth, true);
            }
            else
                menu.addItem(this, 4, DrawableIds.icSizing, StringIds.sizeColumn, true);
        }

        if (field.canCollapse()) {
            if (field.isCollapsed())
                menu.addItem(this, 5, -1, StringIds.expandColumn, true);

            else
                menu.addItem(this, 5, -1, StringIds.collapseColumn, true);
        }

        if (!field.isLocked()) {
            menu.addItem(this, 6, DrawableIds.icPinLeft, StringIds.pinLeft,
                    field.getPosition() != ColumnSettings.Position.FIXED_LEFT);

            menu.addItem(this, 7, DrawableIds.icFloat, StringIds.floatColumn,
                    field.getPosition() != ColumnSettings.Position.FLOATING);

            menu.addItem(this, 8, DrawableIds.icPinRight, StringIds.pinRight,
                    field.getPosition() != ColumnSettings.Position.FIXED_RIGHT);
        }

        menu.addItem(this, 9, -1, StringIds.showHidden, hasHiddenColumns());

        popup.show(menu, bounds.centerX(), bounds.bottom, false);
    }

    /**
     * Each case matches a request code used when starting a child screen. Case 6 is the only one
     * that acts without RESULT_OK, and super always runs last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // When the form has a layout id, an OK result clears the form's layout and closes this
            // screen.
            case 1:
                if (resultCode == Activity.RESULT_OK && formInfo.getLayoutId() != -1L) {
                    DbFormDao.clearLayout(formInfo.getDb(), formInfo.getGuid());
                    finish();
                }

                break;

            case 7:
                // 2 is the "cancelResult" the backup alert was given, which stands for the
                // send-backup choice.
                if (resultCode == 2) {
                    final String name = data.getStringExtra("backupForm");
                    final String file = data.getStringExtra("backupFile");
                    SendDelReportAct.shareBackup(this, file, name);
                }
                break;

            case 3:
                if (resultCode == Activity.RESULT_OK)
                    requestWriteStorage(StringIds.confirmBackup).observeOn(AndroidSchedulers.mainThread()).subscribe((b) -> exportForm(b), (e) -> onExportError(e));
                break;

            case 9: // Run Process
                if (resultCode == Activity.RESULT_OK) { // Process Selected
                    // For pro users, the returned link is stored under the tag, or removed when
                    // empty, and the process list reopens. Without pro the link is always removed
                    // and an upgrade alert appears. A result other than OK just reopens the
                    // process list.
                    if (Edition.getStatus(this).pro) {
                        String tag = data.getStringExtra("sf_tag");
                        String link = data.getStringExtra("garvalio.link");

                        if (TextUtils.isEmpty(link))
                            DbLayoutDao.clearLink(formInfo.getDb(), formInfo.getGuid(), tag);

                        else
                            DbLayoutDao.setLink(formInfo.getDb(), formInfo.getGuid(), tag, link);
                        startLoadProcess(false);
                        break;
                    }

                    else {
                        String tag = data.getStringExtra("sf_tag");
                        DbLayoutDao.clearLink(formInfo.getDb(), formInfo.getGuid(), tag);
                        startActivity(AlertAct.createIntent(this, getString(StringIds.proProcessTitle), getString(StringIds.proProcessMessage, Edition.getProName()), AlertAct.CancelMode.GARVALIO_PRO));
                        break;
                    }
                }

                startLoadProcess(false);
                break;

            case 5: // Load filter
                if (resultCode == Activity.RESULT_OK) {

                    String selection = data.getStringExtra("com.garvalio.whereclause");
                    String fieldName = data.getStringExtra("com.garvalio.fieldName");
                    // An empty clause removes the column's filter, which is why the tab button
                    // shows No Filter in that case.
                    tableController.setFieldFilter(fieldName, selection);

                    if (currentFilter != null)
                        currentFilter = tableController.formatRow(currentFilter);

                    boolean hasFilter = !TextUtils.isEmpty(selection);
                    PopupMenuH menu = (PopupMenuH)getPopupLayout().find("Tab");
                    if (menu != null)
                        menu.setButton(hasFilter ? 16 : 17);

                    refreshTable(currentFilter, true, new Runnable() {

                        @Override
                        public void run() {
                            updateTitles();
                        }
                    });
                }

                break;

            case 6: // Load list
                // Runs for every result, even a cancel: the form always reloads on resume, errors
                // may show again, and a returned guid and title replace the current list.
                errorsShown = false;

                String layoutId = data == null ? null : data.getStringExtra("reportGuid");

                if (!TextUtils.isEmpty(layoutId)) {
                    reportGuid = layoutId;
                    reportTitle = data.getStringExtra("reportTitle");
                }

                reloadMode = ReloadMode.RELOAD_REPORT;
                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {

                    int reportFormat = data.getIntExtra("reportFormat", 0);

                    // A reportFormat of 8 opens the report file picker instead of exporting. Other
                    // formats export the current list, filter and search words, and the form then
                    // reloads without showing errors.
                    if (reportFormat == 8) {
                        startActivity(PickReportFileAct.createReportIntent(formCache, "", formInfo.getTableName(), formInfo.getTitle()));
                    } else {
                        String name = tableController.getCurrentName();
                        if (name == null)
                            name = tableController.getCurrentName();

                        ExportRunner.export(formCache, data, formInfo, name, currentFilter, searchKeywords).then(new PermissionCallback<ExportJob>() {

                            @Override
                            public void onResult(ExportJob value) {
                                // no-op
                            }

                        });

                        reloadMode = ReloadMode.RELOAD_NO_ERRORS;
                    }
                }


                break;

            case 8: // Load process
                if (resultCode == Activity.RESULT_OK) {
                    // A process chosen for running goes through the confirmation. Otherwise its
                    // commands open for editing with request code 9, whose result stores the
                    // process link.
                    LayoutItem process = DbLayoutDao.find(formInfo.getDb(), formInfo.getGuid(), data.getStringExtra("layoutGuid"));

                    if (process != null) {
                        if (data.getBooleanExtra("executeProcess", false)) {
                            confirmRunProcess(process);
                            break;
                        }

                        Intent commands = ButtonCommandsAct.buildIntent(formCache, process.getCode(), formInfo.getTableName(), formInfo.getTitle(), process.getName(),
                                CommandMenu.LIST_PROCESS.name(), false, process.getLink(), true);
                        commands.putExtra("fieldLabel", getString(StringIds.processFieldLabel));
                        startActivityForResult(commands, 9);
                    }
                }

                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back closes an open popup first. Then the report-back command gets a chance, and only then
     * is the screen left, after any unsaved-changes prompt.
     */
    @Override
    public void onBackPressed() {
        if (!getPopupLayout().handleBack()) {
            if (!runReportBack() && handleExitRequest())
                super.onBackPressed();
        }
    }

    /**
     * Ignored while loading. Navigation runs the report-back command or closes the screen. MENU
     * builds a popup from the enabled items plus a save-as-report entry. Any other button needs
     * entries to be allowed, runs its command, or opens a new entry screen with no record when no
     * item matches.
     */
    @Override
    public void onClick(View button) {
        if (!isLoading()) {
            ButtonKind actionType = (ButtonKind) button.getTag();

            if (actionType.isNavigation()) {
                if (!runReportBack())
                    finish();
            }

            else if (actionType == ButtonKind.MENU) {
                showPopup(AnalyticsEvent.LIST_MENU);

                PopupViewLayout popup = getPopupLayout();
                PopupMenu menu = new PopupMenu(this, "Menu", PopupPosition.TOP, new PopupItemListener() {

                    @Override
                    public void onItemSelected(PopupItem item, int button, boolean selected) {
                        popup.dismiss(item.getPopupId());

                        ListDataSource source = getListSnapshot();
                        // -2 is the id of the save-as-report entry added below; it opens the
                        // export screen with request code 2. Every other id goes to
                        // runMenuCommand, which matches it against ButtonKind ordinals.
                        if (button == -2) // Save List as Report
                            startActivityForResult(ExportReportAct.createIntent(formCache, formInfo.getTitle(), formInfo.getGuid()), 2);
                        else
                            runMenuCommand(button, -1, source.getRecord());
                    }

                });

                int flags = buildMenuFlags();
                List<CommandMenu.Item> items = menuItems;
                if (items != null) {
                    for (CommandMenu.Item item : items) {
                        if (item.getKind().isEnabled(flags))
                            item.getKind().addToMenu(this, flags, menu);
                    }
                }

                menu.addItem(this, -2, DrawableIds.ic_export, StringIds.menuSaveReport, true);
                if (menu.hasItems()) {
                    Rect bounds = ViewUtils.getScreenRect(button);
                    popup.show(menu, bounds.centerX(), bounds.bottom, true);
                }
            }

            else {
                if (ensureEntriesAllowed()) {

                    if (runMenuCommand(actionType.ordinal(), -1, getListSnapshot().getRecord()))
                        ;

                    else {
                        Intent intent = FormRunAct.noRecordIntent(formCache, formInfo.getGuid(), true, FormRunAct.NONE);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Failures before formCache exists call super.finish so that this class's finish, which
     * releases formCache, is skipped. After a restore, the saved cacheId lets FormContext.obtain
     * reuse the stored context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.formListChart);
        EntryType.init(this);

        licensed = Edition.getStatus(this).pro;

        Intent intent = getIntent();

        // The form guid comes from "formGuid" or from a second extra key. Intents made by
        // makeIntent set "internal", which turns off the password checks below.
        String granted = intent.getStringExtra("formGuid");
        if (TextUtils.isEmpty(granted)) {
            granted = intent.getStringExtra("com.sailform.formguid");
        }
        boolean handleSecurity = !intent.getBooleanExtra("internal", false);
        if (TextUtils.isEmpty(granted)) {
            ((GarvalioApp) getApplication()).showResource(StringIds.missingForm, Toast.LENGTH_LONG);
            super.finish();
            return;
        }


        if (savedInstanceState == null)
            formCache = FormContext.obtain(this, intent, granted, false, 0);

        else
            formCache = FormContext.obtain(this, intent, granted, savedInstanceState.containsKey("cacheId"), savedInstanceState.getInt("cacheId"));

        if (formCache == null) {
            ((GarvalioApp) getApplication()).showResource(StringIds.formOpenFailed, Toast.LENGTH_LONG);
            super.finish();
            return;
        }

        formContext = new Form(formCache.data, granted);
        formCache.touch("makeGroupContext");

        titleView = (TextView) findViewById(ResourceIds.titleText);
        subtitleView = (TextView) findViewById(ResourceIds.filterText);

        ListCommands.apply(formCache, intent.getStringExtra("listCommands"));

        runtime = intent.getBooleanExtra("runtime", false);
        table = (TableView) findViewById(ResourceIds.table);

        // Makes the first onStart load the form, though a null formInfo would force the load
        // anyway.
        reloadMode = ReloadMode.RELOAD_REPORT;
        progressBar = (ProgressBar) findViewById(ResourceIds.progress);

        if (runtime) {
            // Runtime screens use the menu from the "menuCommands" extra, or the runtime list
            // built from the form's project guid when the extra is empty. Standard screens use the
            // standard list and make the title and subtitle open the list and filter pickers.
            String commands = intent.getStringExtra("menuCommands");

            if (TextUtils.isEmpty(commands)) {
                String projectGuid = DbFormDao.getProjectGuid(formCache.data, granted);
                setMenuItems(CommandMenu.LIST_RUNTIME.build(formCache, ButtonKind.makeArgs(projectGuid, null, projectGuid, null, null, null)));
            }

            else {
                setMenuItems(CommandMenu.parse(formCache, commands));
            }
        }

        else {
            String projectGuid = DbFormDao.getProjectGuid(formCache.data, granted);
            setMenuItems(CommandMenu.LIST_STANDARD.build(formCache, ButtonKind.makeArgs(projectGuid, null, projectGuid, null, null, null)));

            titleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showSaveLoadList();
                }
            });

            subtitleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showLoadFilterDialog();
                }
            });
        }

        ((TextView) findViewById(ResourceIds.titleText)).setText("");
        // The search editor stays hidden until onSearchClick opens it.
        findViewById(ResourceIds.searchEditor).setVisibility(View.INVISIBLE);

        if (handleSecurity) {
            boolean hasPassword = DbFormDao.hasPassword(formCache.data, granted);
            String savedPassword = intent.getStringExtra("password");

            // A form with a password and no supplied password hides the table behind a dialog
            // whose only button closes the screen. A supplied password is checked by
            // ConfirmDialog, and the table shows only if it passes.
            if (hasPassword && TextUtils.isEmpty(savedPassword)) {
                    ConfirmDialog2 passwordDialog = new ConfirmDialog2(this);
                    passwordDialog.setMessage(StringIds.passwordRequired);
                    passwordDialog.setButtonText(StringIds.close);
                    passwordDialog.hideCancel();
                    passwordDialog.setListener(new ConfirmDialog2.Listener() {
                        @Override
                        public void onResult(int which) {
                            finish();
                        }
                    });
                    table.setVisibility(View.INVISIBLE);
                    passwordDialog.show();
            }

            if (!TextUtils.isEmpty(savedPassword)) {
                Dialog dialog = new ConfirmDialog(FormListChartAct.this, savedPassword, new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onConfirmed(boolean pass) {
                        if (pass)
                            table.setVisibility(View.VISIBLE);
                        else {
                            finish();
                        }
                    }

                });
                table.setVisibility(View.INVISIBLE);
                dialog.show();
            }
        }
    }

    /**
     * The horizontal list handles every gesture first. A drag also closes the column menu, and a
     * double tap or long press opens the menu for the column whose ColumnField is the cell's tag.
     */
    @Subscribe
    public void onListViewEvent(ListViewGroup.GestureEvent event) {
        View eventView = event.getView();

        if (eventView instanceof HorzScrollListView) {
            HorzScrollListView horzList = (HorzScrollListView) eventView;
            horzList.handleGesture(event);
        }

        switch (event.getType()) {

            case DRAGGING:
                getPopupLayout().dismiss("Other");
                break;

            case DOUBLE_TAP_FINISH:
                showColumnMenu((ColumnField) event.getCell().getTag());

                break;

            case LONG_PRESS:
                final ColumnField field = (ColumnField) event.getCell().getTag();
                showPopup(AnalyticsEvent.LIST_LONGPRESS);
                showColumnMenu(field);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so this activity is only known to the
        // observer while it is in the foreground.
        ActivityObserver.getInstance().unregister(this);
    }

    /**
     * onActivityResult runs before onResume, so a reload requested there, such as after picking a
     * list, happens here. The presenter is reset before the form reloads.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ActivityObserver.getInstance().register(this);

        if (reloadMode.reloads) {
            tableController.reset();
            reloadForm(reloadMode);
            reloadMode = ReloadMode.DONT_RELOAD;
        }
    }

    /**
     * Releases the previous registry entry before storing a new one, so only the latest id is
     * held. onCreate reads it back from the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (cacheId != null) {
            CacheRegistry.getInstance().release(cacheId, "FormListChartAct finish");
        }

        cacheId =  formCache.store(toString() + " onSaveInstanceState");
        outState.putInt("cacheId", cacheId);
        super.onSaveInstanceState(outState);
    }

    /**
     * The editor width is measured once, on the first click. Opening selects the button and hides
     * the title, while closing clears the search words, restores the title and reloads. Each step
     * runs only when the editor's open or close call returns true.
     */
    public void onSearchClick(View view) {
        final View searchLayout = findViewById(ResourceIds.searchEditor);
        final ScrollingEditText searchEditor = (ScrollingEditText) searchLayout;
        final View titlebar = findViewById(ResourceIds.titleText);

        if (searchWidth == 0) {
            searchWidth = searchEditor.getWidth();
            searchEditor.bringToFront();
        }

        if (searchEditor.getVisibility() != View.VISIBLE) {

            if (searchEditor.open(searchWidth, new Runnable()

            {
                @Override
                public void run() {
                    ViewUtils.showKeyboard(searchEditor);
                }
            })

            )

            {
                view.setSelected(true);
                titlebar.setVisibility(View.INVISIBLE);
            }

        }

        else

        {
            if (searchEditor.close(new Runnable() {

                @Override
                public void run() {

                    ViewUtils.hideKeyboard(searchEditor);
                    titlebar.setVisibility(View.VISIBLE);
                    searchEditor.setVisibility(View.INVISIBLE);
                }
            })) {
                view.setSelected(false);
                searchKeywords = null;

                reloadTable(LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS);
            }
        }
    }

    @Override
    protected void onStart() {
        LifecycleTracker.get().start(this);

        // The first start, or a pending reload, loads the whole form. Later starts only reload
        // visible rows and search results, so changes made elsewhere show up.
        if (formInfo == null || reloadMode.reloads) {
            reloadForm(reloadMode);
            reloadMode = ReloadMode.DONT_RELOAD;
        }

        else {
            reloadTable(LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS);
            refreshSearch();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any table load still running when the screen is no longer visible.
        table.stopLoading();
        LifecycleTracker.get().stop();
    }

    /**
     * Runs the process in a new context over the same data, using the current query. When it
     * finishes, visible rows reload and then the listener runs.
     */
    public void runProcess(LayoutItem layout, boolean verifyClauses, boolean saveResult, final Runnable listener) {
        layout.execute(new FormContext(this, formCache.data), formInfo, buildQuery(), verifyClauses, saveResult, new Runnable() {

            @Override
            public void run() {
                reloadWithMode(LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS, null, listener);
            }
        });

    }

    public Form2 getFormInfo() {
        return formInfo;
    }

    public DataContext getDataContext() {
        return formCache.data;
    }

}
