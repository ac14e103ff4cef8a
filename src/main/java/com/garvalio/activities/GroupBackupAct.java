/*
 * Backs up the selected forms of a group into a zip file, showing per-form progress in the list
 * rows. onCreate loads the group's name and, asynchronously, the form list adapter; tapping a row
 * switches its selection between ON and OFF. The titlebar action validates the selection and opens
 * a confirmation alert, whose result starts the backup once write-storage permission is granted.
 * The backup runs on a background executor: it writes a manifest, then each form through
 * ZipHelper, feeding progress to a main-thread subscriber that updates the row. A final alert
 * reports success or the error, and its share button shares the file.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.StringIds;
import com.garvalio.ViewIds;
import com.garvalio.adapters.selection.EntryItem;
import com.garvalio.adapters.selection.EntryPicker;
import com.garvalio.adapters.selection.FormData;
import com.garvalio.adapters.selection.ItemState;
import com.garvalio.common.BackgroundExecutor;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.DbHelper;
import com.garvalio.data.db.FormNames;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.ui.MessageDialog;
import com.garvalio.runtime.GroupVarManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class GroupBackupAct extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Outcome of validateForms; VALID_PRO_FORMS changes only the confirmation message used when
     * saving to file is unchecked.
     */
    private enum BackupValidity {
        VALID,
        VALID_PRO_FORMS,
        NOT_VALID
    }

    /**
     * Group name from the database; it names the backup file and is passed to the share step.
     */
    private FormContext session;
    private String formName;
    /**
     * Stays null until the EntryPicker callback in onCreate delivers the loaded adapter.
     */
    private EntryItem formAdapter;
    private ListView formsWidget;
    /**
     * Opened by openBackupFile and closed by backupForms on either success or failure, after which
     * it is set to null on the failure path.
     */
    private ZipOutputStream backupStream;
    private String backupFile;

    /**
     * Counts checked forms whose GUID resolves through findFormGuid, and stops at the first one
     * with the pro flag. For example, three checked forms with one unresolvable and none pro give
     * a count of 2 and VALID; no countable forms give NOT_VALID.
     */
    private BackupValidity validateForms(GroupAccess groupAccess) {
        BackupValidity result = null;
        int formCount = formAdapter.getCount();
        FormNames formNames = new FormNames(groupAccess);
        int totalChecked = 0;

        try {
            for (int i = 0; i < formCount; ++i) {
                FormData form = formAdapter.getItem(i);
                if (form.getState() == ItemState.ON) {
                    String formGuid = form.getGuid();
                    if (!TextUtils.isEmpty(formGuid)) {
                        String formGroupGuid = formNames.findFormGuid(formGuid);
                        if (!TextUtils.isEmpty(formGroupGuid)) {
                            ++totalChecked;

                            int flags = formNames.getFlags(formGroupGuid);
                            if (FormNames.isPro(flags)) {
                                result = BackupValidity.VALID_PRO_FORMS;
                                break;
                            }
                        }
                    }
                }
            }

            if (result == null) {
                result = totalChecked > 0 ? BackupValidity.VALID : BackupValidity.NOT_VALID;
            }
        } finally {
            // The FormNames helper is closed even when a lookup throws.
            formNames.close();
        }

        return (result);
    }

    /**
     * A null file from getBackupFile, or one that cannot be opened, means storage is unavailable.
     * The user is told and nothing runs.
     */
    private void openBackupFile() {
        File file = ViewUtils.getBackupFile(formName, false);
        if (file != null) {
            try {
                // Only the file name is kept, for the done message and the share extra.
                backupFile = file.getName();
                backupStream = new ZipOutputStream(new BufferedOutputStream((new FileOutputStream(file))));
                // The backup starts only after the stream has opened; on success the method
                // returns before the storage-unavailable dialog below.
                BackgroundExecutor.getInstance().execute(backupTask);
                return;
            } catch (FileNotFoundException e) {
                // Told below, as when there is no file.
            }
        }
        MessageDialog dlg = new MessageDialog(this);
        dlg.setIconRes(DrawableIds.alertIcon);
        dlg.setTitleText(StringIds.storageUnavailableTitle);
        dlg.setMessageText(StringIds.storageUnavailableMessage);
        dlg.hideCancelButton();
        dlg.show();
    }

    /**
     * Each form gets its own subject. serialize allows events from the background thread, and
     * observeOn moves every handler onto the main thread, where the row views can be touched.
     */
    private PublishSubject<ProgressEvent> createProgress(final FormData form, final int rowId) {

        PublishSubject<ProgressEvent> result = PublishSubject.create();
        result.serialize().observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<ProgressEvent>() {
            @Override
            public void accept(ProgressEvent progress) {
                // The row is looked up before the event is applied; it is null when the row is
                // scrolled out of view, and then only the FormData is updated.
                final View row = findRowView(rowId);

                // Each handled type updates a single field of the FormData, text-based and
                // resource-based variants alike; any type not listed is ignored, but the row is
                // still re-bound below.
                switch(progress.type) {
                    case 4:
                        form.showSpinner();
                        break;

                    case 5:
                        form.setProgress(0);
                        break;

                    case 6:
                        form.setStatus(SpannedString.valueOf(Html.fromHtml(progress.text)));
                        break;

                    case 7:
                        form.setStatus(SpannedString.valueOf(Html.fromHtml(getString(progress.resId))));
                        break;

                    case 9:
                        form.setDetail(progress.text);
                        break;

                    case 10:
                        form.setDetail(getString(progress.resId));
                        break;

                    case 11:
                        form.setMessage(progress.text);
                        break;

                    case 12:
                        form.setError();
                        // Type 12 marks the row as failed and wraps the event text in the error
                        // format for the detail line.
                        form.setDetail(getString(StringIds.errorFormat, progress.text));
                        break;

                    default:

                        break;
                }

                // The list may have recycled the row since the progress started
                if (row != null) {
                    int currentRowId = (Integer) row.getTag();
                    if (currentRowId != rowId) {
                        View theRow = findRowView(rowId);
                        if (theRow != null) {
                            form.bindView(GroupBackupAct.this, theRow, null, null, null);
                            theRow.invalidate();
                        }
                    } else {
                        form.bindView(GroupBackupAct.this, row, null, null, null);
                        row.invalidate();
                    }
                }
            }
        });

        return(result);
    }

    /**
     * Searches only the ListView's current child views, matching each row's Integer tag to the
     * adapter index; a row that is not on screen yields null. Every row must carry an Integer tag,
     * or the unboxing throws.
     */
    private View findRowView(int rowId) {
        int rowCount = formsWidget.getChildCount();
        for (int i = 0; i < rowCount; ++i) {
            View row = formsWidget.getChildAt(i);
            int currentRowId = (Integer) row.getTag();
            if (currentRowId == rowId) {
                return(row);
            }
        }

        return(null);
    }

    /**
     * Request 1 runs the backup task without calling openBackupFile, and does so only when the
     * permission request emits true.
     */
    private void runBackupIfConfirmed(Boolean runBackup) {
        if (runBackup) {
            BackgroundExecutor.getInstance().execute(backupTask);
        }
    }

    /**
     * Request 2 opens the file first; openBackupFile then starts the task itself.
     */
    private void openBackupIfConfirmed(Boolean openBackup) {
        if (openBackup.booleanValue()) {
            openBackupFile();
        }
    }

    public static Intent createIntent(FormContext session) {
        return session.newIntent(GroupBackupAct.class);
    }

    /**
     * Runs on the background executor; it collects the GUIDs of rows in state ON with a non-empty
     * GUID, in adapter order, and hands them to backupForms.
     */
    private Runnable backupTask = new Runnable() {
        @Override
        public void run() {
            int formCount = formAdapter.getCount();
            ArrayList<String> forms = new ArrayList<>(formCount);
            for (int i = 0; i < formCount; ++i) {
                FormData form = formAdapter.getItem(i);
                if ((form.getState() != ItemState.ON) || TextUtils.isEmpty(form.getGuid())) {
                    continue;
                }

                forms.add(form.getGuid());
            }

            backupForms(forms, new BackupResultListener() {
                @Override
                public void onResult(int error) {
                    showResultAlert(error);
                }
            });

        }

        // A positive value is an error code shown through ZipHelper in a failure alert (request
        // 5). Zero opens the done alert, whose share button returns result 4 under request 3.
        private void showResultAlert(int error) {
            if (error > 0) {
            Intent intent = new Intent(GroupBackupAct.this, AlertAct.class);
            intent.putExtra("title", getString(StringIds.backupFailedTitle));
            intent.putExtra("message", ZipHelper.getErrorMessage(GroupBackupAct.this, error));
            intent.putExtra("cancel", -2);
            intent.putExtra("cancelResult", 4);
            startActivityForResult(intent, 5);
            }
            else {
            Intent intent = new Intent(GroupBackupAct.this, AlertAct.class);
            intent.putExtra("title", getString(StringIds.backupDoneTitle));
            intent.putExtra("message", getString(StringIds.backupSavedMessage, backupFile));
            intent.putExtra("cancel", StringIds.shareButton);
            intent.putExtra("cancelResult", 4);
            intent.putExtra("backupFile", backupFile);
            intent.putExtra("backupForm", formName);
            startActivityForResult(intent, 3);
            }
        }
    };

    public interface BackupResultListener {
        void onResult(int error);
    }

    /**
     * Writes the manifest once, before the first form, so an empty list writes no manifest. Forms
     * are written in list order; the first positive error code closes the stream and is reported,
     * and the remaining forms are skipped.
     */
    private void backupForms(List<String> forms, BackupResultListener resultListener) {
        int count = forms.size();
        boolean writtenGroupVars = false;

        // Package and version are read once and written into the manifest alongside the group name
        // and group variables.
        String appPkg = DbHelper.getAppPackage(session.groupAccess);
        String appVersion = DbHelper.getAppVersion(session.groupAccess);

        try {
        for (int i = 0; i < count; ++i) {
            String formGuid = forms.get(i);

            if (!writtenGroupVars) {
                writtenGroupVars = true;
                String path = DbHelper.getVarsPath(session.groupAccess);
                String groupVars = GroupVarManager.INSTANCE.injectGroupVars(session.groupAccess, path);
                ZipHelper.writeManifest(backupStream, ZipHelper.createManifest(appVersion, appPkg, session.groupAccess.name, groupVars));
            }

            FormData formData = formAdapter.findItem(formGuid);
            // The adapter index serves as the row id that createProgress matches against the row
            // tags.
            int rowId = formAdapter.indexOf(formData);
            PublishSubject<ProgressEvent> progress = createProgress(formData, rowId);
            // Each form is written with a fresh FormContext built from the same context and group
            // access.
            int error = ZipHelper.backupForm(new FormContext(session.getContext(), session.groupAccess), backupStream, formGuid, progress);
            // Completing the subject ends the subscription created for this form.
            progress.onComplete();
            if (error > 0) {
                // A failed form ends the backup and reports its error code
                if (backupStream != null) {
                    try {
                    backupStream.close();
                    // Nulling the stream makes the finally block skip both the second close and
                    // the success report.
                    backupStream = null;
                    } catch (IOException e1) {

                    }
                }

                resultListener.onResult(error);
                return;
            }
        }
        } finally {
        // Reached after every form succeeds, or with an empty list; success is reported with 0
        // only after the zip has closed.
        if (backupStream != null) {
            try {
            backupStream.close();
            resultListener.onResult(0);
            } catch (IOException e1) {

            }
        }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Both confirmation requests ask for write-storage permission first;
                    // permission errors are swallowed, so nothing runs if the request fails.
                    requestWriteStorage(StringIds.storagePermissionRationale)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::runBackupIfConfirmed, error -> { });
                }
                break;

            case 2:
                if (resultCode == RESULT_OK) {
                    requestWriteStorage(StringIds.storagePermissionRationale)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::openBackupIfConfirmed, error -> { });
                }
                break;

            case 3:
                // Result 4 is the share button of the done alert, whose extras carry the file and
                // group names back; with any result the screen finishes.
                if (resultCode == 4) {
                    String formName = data.getStringExtra("backupForm");
                    String backupFile = data.getStringExtra("backupFile");
                    SendDelReportAct.shareBackup(this, backupFile, formName);
                }
                finish();
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityGroupBackup);

        Intent intent = getIntent();
        // The group must arrive as a Parcelable extra; without it the activity cannot run and
        // fails immediately.
        final GroupAccess groupAccess = (GroupAccess) intent.getParcelableExtra("groupAccess");
        if (groupAccess == null) {
            throw new IllegalArgumentException("GroupBackupAct requires groupAccess");
        }

        session = new FormContext(this, groupAccess);

        TextView title = (TextView) findViewById(ViewIds.titlebarTitle);
        title.setText(StringIds.backupGroupTitle);

        ImageButton actionButton = (ImageButton) findViewById(ViewIds.titlebarCancel);
        actionButton.setVisibility(View.VISIBLE);

        actionButton = (ImageButton) findViewById(ViewIds.titlebarAction);
        actionButton.setImageResource(DrawableIds.backupIcon);

        CheckBox allFormsChk = (CheckBox) findViewById(ViewIds.saveFileCheck);
        allFormsChk.setChecked(true);

        DbHelper db = DbHelper.open(groupAccess.dbName);
        Cursor cursor = null;

        try {
            cursor = db.queryGroup(session.getGroupId());
            if ((cursor != null) && cursor.moveToFirst()) {
                // Column 2 of the first group row supplies the name; formName stays null if the
                // query returns no rows.
                formName = cursor.getString(2);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        formsWidget = (ListView) findViewById(ViewIds.formsList);

        // The adapter arrives through a callback, so the list stays empty and formAdapter stays
        // null until onLoaded runs.
        EntryPicker.load(session, new EntryItem.EntryCallback() {
            @Override
            public void onLoaded(EntryItem adapter, int formCount) {
                formAdapter = adapter;
                formsWidget.setAdapter(formAdapter);
            }
        });

        formsWidget.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FormData form = formAdapter.getItem(position);
        // Only the ON and OFF states toggle; any other state is left unchanged, though the adapter
        // is still refreshed.
        switch(form.getState()) {
            case OFF:
                form.setState(ItemState.ON);
                break;

            case ON:
                form.setState(ItemState.OFF);
                break;

            default:

                break;
        }

        formAdapter.refresh();
    }

    public void onTitlebarActionBack(View button) {
        // One handler serves both titlebar buttons and branches on the id of the view that was
        // tapped.
        if (button.getId() == ViewIds.titlebarAction) {
            BackupValidity validity = validateForms(session.groupAccess);
            switch (validity) {
            case VALID:
                CheckBox selectAllChk = (CheckBox) findViewById(ViewIds.saveFileCheck);
                // When checked, the alert uses request 2, which opens a new backup file before
                // backing up; otherwise it uses request 1.
                if (selectAllChk.isChecked()) {
                    AlertAct.startWithOptions(this, StringIds.backupFileTitle,
                        StringIds.backupFileConfirm, StringIds.backupButton, StringIds.cancelButton,
                        2, false);
                } else {
                    AlertAct.startWithOptions(this, StringIds.backupGroupTitle,
                        StringIds.backupConfirm, StringIds.backupButton, StringIds.cancelButton,
                        1, false);
                }
                break;

            case VALID_PRO_FORMS:
                selectAllChk = (CheckBox) findViewById(ViewIds.saveFileCheck);
                if (selectAllChk.isChecked()) {
                    AlertAct.startWithOptions(this, StringIds.backupFileTitle,
                        StringIds.backupFileConfirm, StringIds.backupButton, StringIds.cancelButton,
                        2, false);
                } else {
                    AlertAct.startWithOptions(this, StringIds.backupGroupTitle,
                        StringIds.backupConfirmPro, StringIds.backupButton, StringIds.cancelButton,
                        1, false);
                }
                break;

            case NOT_VALID:
                // Started without a result, so dismissing this alert starts nothing.
                startActivity(AlertAct.createIntent(this, getString(StringIds.backupGroupTitle),
                    getString(StringIds.noFormsSelected), AlertAct.CancelMode.NONE));
                break;

            default:
                break;
            }
        }

        if (button.getId() == ViewIds.titlebarCancel) {
            finish();
        }
    }
}
