/*
 * Lists files with one extension from a garvalio folder on external storage and passes the chosen
 * file to LoadDelBackupAct, then acts on the result code that comes back. The two static factories
 * set the extension and the group flag. onCreate reads these, asks for storage write permission
 * and, once it is granted, populateFileList scans the folder and shows the files newest first. If
 * the activity was started with a data URI instead, it skips the list and forwards the URI to
 * LoadDelBackupAct in group mode. onActivityResult then imports a group through GroupImporter,
 * imports or appends a form through the two AsyncTasks, or deletes the file and drops it from the
 * adapter.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.common.EntryType;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.model.FormFile;
import com.garvalio.data.FormLoader;
import com.garvalio.data.GroupAccess;
import com.garvalio.core.GroupImporter;
import com.garvalio.forms.SysAccess;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.data.db.FormExporter;
import com.garvalio.data.db.FormNames;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.popup.PopupMenu;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browse a list of files in the garvalio folder. Can be restricted to a single file extention.
 */
public class PickFileAct extends BaseActivity {
    /**
     * Set only when the list is shown; it stays null when onCreate forwards a data URI and returns
     * early.
     */
    private ListView fileList;
    /**
     * Null until populateFileList runs after the storage permission is granted; the sort menu and
     * the delete result both use it.
     */
    private FileListAdapter adapter;
    /**
     * Comes only from the form-pick intent; when it is present, sysAccess is taken from it.
     */
    private GroupAccess groupAccess;
    private SysAccess sysAccess;
    /**
     * Chooses between group import and form import in onActivityResult, and between group and
     * restore intents on item click. It is forced to true when a data URI is forwarded; otherwise
     * it comes from the "group" extra.
     */
    private boolean groupMode = false;

    /**
     * Plain String ordering, so it is case-sensitive: any uppercase first letter sorts before
     * every lowercase one, e.g. "Zeta" before "alpha".
     */
    private Comparator<FileEntry> nameComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry o1, FileEntry o2) {
            return o1.fileName.compareTo(o2.fileName);
        }
    };

    /**
     * Newest first: the larger lastModified returns -1 and so sorts earlier, e.g. times 2000 and
     * 1000 put 2000 first. Entries with an unknown time of 0 end up last.
     */
    private Comparator<FileEntry> dateComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry o1, FileEntry o2) {
            if (o1.modifiedTime > o2.modifiedTime) {
                return -1;
            } else if (o1.modifiedTime < o2.modifiedTime) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * @return An intent that will open the PickFileAct to pick garvalio files (*.xml)
     */
    public static Intent createFormPickIntent(Activity context, GroupAccess groupAccess) {
        Intent result = new Intent(context, PickFileAct.class);

        result.putExtra("groupAccess", groupAccess);
        result.putExtra("extension", "xml");
        result.putExtra("group", false);

        return result;
    }

    /**
     * @return An intent that will open the PickFileAct to pick garvalio group files (*.sfg)
     */
    public static Intent createGroupPickIntent(Activity context, SysAccess sysAccess) {
        Intent result = new Intent(context, PickFileAct.class);

        result.putExtra("sysAccess", sysAccess);
        result.putExtra("extension", "sfg");
        result.putExtra("group", true);

        return result;
    }

    /**
     * Imports a form file off the UI thread and, on success, exports it to its database file. The
     * params must be a ProgressDialog followed by a FormFile, in that order. isGroup is handed to
     * importForm: result code 2 passes true and result code 4 passes false.
     */
    private class LoadFormTask extends AsyncTask<Object, Void, Integer> {
        private ProgressDialog progressDialog;
        private boolean isGroup;

        LoadFormTask(boolean isGroup) {
            this.isGroup = isGroup;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            FormContext sc = new FormContext(PickFileAct.this, groupAccess);
            // Kept in a field because onPostExecute, which runs on the UI thread after this method
            // returns, must cancel it.
            progressDialog = (ProgressDialog) params[0];
            FormFile formFile = (FormFile) params[1];

            // Zero means success and leads to the export below; any other value skips the export
            // and is shown by onPostExecute.
            int errorCode = formFile.importForm(sc, false, isGroup, null);

            if (errorCode == 0) {
                String formPath = formFile.getFormPath();
                // The database file name is derived from the group access and the imported form's
                // path.
                String dbFilename = FormNames.getDbFilename(groupAccess, formPath);
                FormExporter fd = new FormExporter(groupAccess);
                try {
                    fd.export(sc, formPath, dbFilename, new ArrayList<String>());
                } finally {
                    fd.close();
                }
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            // A non-zero code is shown as a resource message. The dialog is cancelled and the
            // activity finishes whether or not the import succeeded.
            if (errorCode != 0) {
                ((GarvalioApp) getApplication()).showResource(errorCode, 1);
            }
            progressDialog.cancel();
            ((GarvalioApp) getApplication()).onReady();

            PickFileAct.this.finish();
        }
    }

    /**
     * Appends a loaded form file to a form that FormLoader has already opened. The params are a
     * ProgressDialog, a FormFile and a Form2, in that order, as built in the result code 3 branch.
     */
    private class AppendFormTask extends AsyncTask<Object, Void, Integer> {
        private ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(Object... params) {
            progressDialog = (ProgressDialog) params[0];
            FormFile formFile = (FormFile) params[1];

            int errorCode;
            errorCode = formFile.append(PickFileAct.this, (Form2) params[2]);
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            // As in LoadFormTask, a non-zero code is reported, but the dialog closes and the
            // activity finishes either way.
            if (errorCode != 0) {
                ((GarvalioApp) getApplication()).showResource(errorCode, 1);
            }
            progressDialog.cancel();
            ((GarvalioApp) getApplication()).onReady();

            PickFileAct.this.finish();
        }
    }

    /**
     * Snapshot of a file's name and modification time at scan time. id is its 1-based position in
     * listing order; it stays with the entry after resorting, so getItemId keeps the same value
     * across sorts.
     */
    private class FileEntry {
        String fileName;
        long id;
        long modifiedTime;

        public FileEntry(File f, long i) {
            this.fileName = f.getName();
            this.id = i;
            // lastModified gives 0 when the time cannot be read; getView then hides the date.
            this.modifiedTime = f.lastModified();
        }
    }

    /**
     * Wraps the list built by populateFileList without copying it; sorting and removal change that
     * list in place and notify the ListView.
     */
    private class FileListAdapter extends BaseAdapter {
        ArrayList<FileEntry> files;

        public FileListAdapter(ArrayList<FileEntry> res) {
            files = res;
        }

        /**
         * Removes only the first entry whose name matches exactly. Returning straight after the
         * removal stops the for-each loop, whose iterator would otherwise throw
         * ConcurrentModificationException on its next step. An unknown name leaves the list
         * unchanged and sends no notification.
         */
        public void removeByName(String fileName) {
            for (FileEntry fe : files) {
                if (fe.fileName.equals(fileName)) {
                    files.remove(fe);
                    notifyDataSetChanged();
                    return;
                }
            }
        }

        public void sortByDate() {
            Collections.sort(files, dateComparator);
            notifyDataSetChanged();
        }

        public void sortByName() {
            Collections.sort(files, nameComparator);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return files.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            // A recycled row is reused and only a fresh one is inflated. The name, tag and date
            // are set below on both paths, so a recycled row keeps no stale values.
            if (convertView == null) {
                result = getLayoutInflater().inflate(LayoutIds.pickFileItem, null);
            }

            TextView tv = (TextView) result.findViewById(ResourceIds.itemName);
            tv.setText(files.get(position).fileName);

            View ib = result.findViewById(ResourceIds.itemSend);
            // The send button's tag carries the file name that onLVItemSend reads back.
            ib.setTag(files.get(position).fileName);

            long lmt = files.get(position).modifiedTime;
            TextView dv = (TextView) result.findViewById(ResourceIds.itemDate);

            // Zero means no known modification time, so the date view is hidden; GONE also frees
            // its space in the row.
            if (lmt != 0) {
                // Shows only a numeric date with no time, formatted for the device locale.
                String dateStr = DateUtils.formatDateTime(PickFileAct.this, lmt, DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_NUMERIC_DATE);
                dv.setText(dateStr);
                dv.setVisibility(View.VISIBLE);
            } else {
                dv.setVisibility(View.GONE);
            }

            return result;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.pickFileAct);

        Intent intent = getIntent();
        Uri data = intent.getData();
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
        }

        // sysAccess is resolved in this order: from groupAccess, then from the sysAccess extra,
        // then from the app-wide AppContext instance.
        groupAccess = intent.getParcelableExtra("groupAccess");
        if (groupAccess == null) {
            sysAccess = intent.getParcelableExtra("sysAccess");
            if (sysAccess == null) {
                sysAccess = AppContext.getInstance().getSysAccess();
            }
        } else {
            sysAccess = groupAccess.sysAccess;
        }

        ImageView abIcon = (ImageView) findViewById(ResourceIds.titlebarIcon);
        abIcon.setImageResource(DrawableIds.pickFileIcon);

        // A data URI with at least one path segment means the activity was opened to import a
        // file. The list is skipped and the URI is forwarded, with groupMode set so the returned
        // result takes the group branch.
        if (data != null) {
            List<String> segs = data.getPathSegments();
            if ((segs != null) && (segs.size() > 0)) {
                // Opened with a file: hand it to LoadDelBackupAct as a group import
                EntryType.onExternalImport(this);

                groupMode = true;

                Intent loadBackupIntent
                        = LoadDelBackupAct.createUriIntent(this, sysAccess, data);

                // Request code 1 is used for every launch; onActivityResult dispatches on the
                // result code alone.
                startActivityForResult(loadBackupIntent, 1);

                // Returning here leaves fileList and adapter unset.
                return;
            }
        }

        groupMode = intent.getBooleanExtra("group", false);
        TextView mainTitle = (TextView) findViewById(ResourceIds.titlebarTitle);
        findViewById(ResourceIds.titlebarTitle).setVisibility(View.VISIBLE);
        if (groupMode) {
            mainTitle.setText(StringIds.pickGroupFile);
        } else {
            mainTitle.setText(StringIds.pickFormFile);
        }

        fileList = (ListView) findViewById(ResourceIds.list);

        String fileExt = intent.getStringExtra("extension");
        // The dot is added so endsWith matches a real extension: "xml" becomes ".xml", which
        // matches "report.xml" but not "reportxml".
        final String ext = "." + fileExt;

        // Populating waits for the storage permission; a denial or an error in the request closes
        // the activity.
        requestWriteStorage(StringIds.storagePermissionRationale).subscribe(granted -> {
            onExtensionChecked(ext, granted);
        }, error -> {
            onFailure(error);
        });
    }

    private void onExtensionChecked(String ext, Boolean granted) {
        if(granted) {
            populateFileList(ext);
        } else {
            finish();
        }
    }

    private void onFailure(Throwable error) {
        finish();
    }

    /**
     * Dispatches on the result code from LoadDelBackupAct and does not check requestCode. Each
     * case reads extras from data, so data must be non-null for codes 2 to 5.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            // Result code 2: in group mode, import a group from the returned URI or file name with
            // isGroup true. Otherwise, load the named file as a form and run LoadFormTask(true).
            case 2: {
                if (groupMode) {
                    InputStream is = null;
                    String name = null;
                    boolean isGroup = true;

                    Uri uri = data.getData();
                    if (uri != null) {
                        List<String> segs = uri.getPathSegments();
                        if ((segs != null) && (segs.size() > 0)) {
                            String lastSegment = segs.get(segs.size() - 1);
                            // Content URIs get a fixed display name instead of the last path segment
                            name = "content".equals(uri.getScheme()) ? "From Email" : lastSegment;

                            try {

                                is = getContentResolver().openInputStream(uri);
                            } catch (FileNotFoundException fnfe) {
                                ((GarvalioApp) this.getApplication()).showText("Failed to load " + name,
                                        1);
                                return;
                            } catch (SecurityException se) {
                                ((GarvalioApp) this.getApplication()).showText(
                                        "SecurityException. Failed to load " + name, 1);
                                return;
                            }
                        }
                    }

                    // When no URI path segment supplied a name, the filename extra is used. The
                    // group is then read from disk through FormFile.getFile, because is is still
                    // null.
                    if (TextUtils.isEmpty(name)) {
                        name = data.getStringExtra("filename");
                    }

                    ProgressDialog pd = ProgressDialog.show(this, "Loading Group",
                            getString(StringIds.pleaseWait), true);
                    String groupName;

                    // Only the .sfg suffix is stripped: "team.sfg" (length 8, cut at 8 - 4) gives
                    // "team", and any other name is kept whole.
                    if (name.endsWith(".sfg")) {
                        groupName = name.substring(0,  name.length() - 4);
                    } else {
                        groupName = name;
                    }

                    GroupImporter gi;
                    if (is == null) {
                        File groupFile = FormFile.getFile(name);
                        gi = new GroupImporter(PickFileAct.this, sysAccess,
                                groupFile, pd, isGroup, groupName, null);
                    } else {
                        gi = new GroupImporter(PickFileAct.this, sysAccess,
                                is, pd, isGroup, groupName, null);
                    }

                    // GroupImporter.run returns an Observable; showFileList subscribes to it and
                    // finishes the activity when it completes or fails.
                    showFileList(gi.run());
                } else {
                    FormFile formFile = new FormFile();
                    if (formFile.load(data.getStringExtra("filename"))) {
                        ProgressDialog pd = ProgressDialog.show(this, "Loading Form",
                                getString(StringIds.pleaseWait), true);
                        // The activity stays open until the task's onPostExecute finishes it.
                        new LoadFormTask(true).execute(pd, formFile);
                    } else {
                        ((GarvalioApp) this.getApplication()).showText("Failed to load "
                                + data.getStringExtra("filename"), 1);
                    }
                }
                break;
            }
            // Result code 3: load the chosen file, then open the form named by formGuid through
            // FormLoader, and append the file to it in AppendFormTask. If either load fails, a
            // message is shown and the activity stays open.
            case 3: {
                String formGuid = data.getStringExtra("formGuid");

                FormFile formFile = new FormFile();
                if (formFile.load(data.getStringExtra("filename"))) {

                    FormContext fc = new FormContext(this, groupAccess);
                    FormLoader.getInstance().load(fc, formGuid, FormLoader.LoadMode.SHOW,
                            Form2.FormConvertMode.CONVERT_GUID_SETUP_REMOTES, Form2.FormErrorMode.IGNORE_ERRORS,
                            FormLoader.DEFAULT_OPTIONS, new FormLoader.LoadCallback() {

                                @Override
                                public void onLoaded(Form2 selectedForm, Object userData) {
                                    if (selectedForm != null) {
                                        ProgressDialog pd = ProgressDialog.show(PickFileAct.this,
                                                "Appending Form", getString(StringIds.pleaseWait), true);
                                        new AppendFormTask().execute(pd, formFile,
                                                selectedForm);
                                    } else {
                                        ((GarvalioApp) PickFileAct.this.getApplication()).showText(
                                                "Failed to load "
                                                        + data.getStringExtra("filename"), 1);
                                    }
                                }

                                @Override
                                public Object prepare(Form2 selectedForm) {
                                    return null;
                                }
                            });

                } else {
                    ((GarvalioApp) this.getApplication()).showText("Failed to load "
                            + data.getStringExtra("filename"), 1);
                }

                break;
            }
            // Result code 4 follows code 2 but passes isGroup false, both to GroupImporter in
            // group mode and to LoadFormTask otherwise.
            case 4: {
                if (groupMode) {
                    InputStream is = null;
                    String name = null;
                    boolean isGroup = false;

                    Uri uri = data.getData();
                    if (uri != null) {
                        List<String> segs = uri.getPathSegments();
                        if ((segs != null) && (segs.size() > 0)) {
                            // Set the filename to be used to load from folder
                            name = segs.get(segs.size() - 1);

                            try {

                                is = getContentResolver().openInputStream(uri);
                            } catch (FileNotFoundException fnfe) {
                                ((GarvalioApp) this.getApplication()).showText("Failed to load " + name,
                                        1);
                                return;
                            } catch (SecurityException se) {
                                ((GarvalioApp) this.getApplication()).showText(
                                        "SecurityException. Failed to load " + name, 1);
                                return;
                            }
                        }
                    }

                    if (TextUtils.isEmpty(name)) {
                        name = data.getStringExtra("filename");
                    }

                    ProgressDialog pd = ProgressDialog.show(this, "Loading Group",
                            getString(StringIds.pleaseWait), true);
                    String groupName;

                    // Strips any three-character extension, not only .sfg: "data.xml" (length 8,
                    // '.' at index 4) gives "data". A name of four characters or fewer is kept as
                    // it is.
                    if (name.length() > 4 && name.charAt(name.length() - 4) == '.') {
                        groupName = name.substring(0,  name.length() - 4);
                    } else {
                        groupName = name;
                    }

                    GroupImporter gi;
                    if (is == null) {
                        File groupFile = FormFile.getFile(name);
                        gi = new GroupImporter(PickFileAct.this, sysAccess,
                                groupFile, pd, isGroup, groupName, null);
                    } else {
                        gi = new GroupImporter(PickFileAct.this, sysAccess,
                                is, pd, isGroup, groupName, null);
                    }

                    showFileList(gi.run());
                } else {
                    FormFile formFile = new FormFile();
                    if (formFile.load(data.getStringExtra("filename"))) {
                        ProgressDialog pd = ProgressDialog.show(this, "Loading Form",
                                getString(StringIds.pleaseWait), true);
                        new LoadFormTask(false).execute(pd, formFile);
                    } else {
                        ((GarvalioApp) this.getApplication()).showText("Failed to load "
                                + data.getStringExtra("filename"), 1);
                    }
                }
                break;
            }
            // Result code 5: delete the named file from the lowercase folder, or from the
            // mixed-case one when it is not there. The entry is then removed from the list even if
            // neither file existed.
            case 5: {
                String fname = data.getStringExtra("filename");

                File f = new File(Environment.getExternalStorageDirectory(), "garvalio" + "/"
                        + data.getStringExtra("filename"));

                if (!f.exists()) {
                    f = new File(Environment.getExternalStorageDirectory(), "GarvaLio" + "/"
                            + data.getStringExtra("filename"));
                }
                if (f.exists()) {
                    f.delete();
                }

                adapter.removeByName(fname);
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Delivers GroupImporter results on the main thread. A non-empty message list is shown as
     * warnings and an empty one as a done notice; the activity finishes on completion or on error.
     */
    private void showFileList(Observable<ArrayList<String>> result) {
        result.observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<String>>() {

                    @Override
                    public void onError(Throwable e) {
                        AlertAct.showError(PickFileAct.this, StringIds.importGroupTitle, e);
                        PickFileAct.this.finish();
                    }

                    @Override
                    public void onComplete() {
                        PickFileAct.this.finish();
                    }

                    @Override
                    public void onNext(ArrayList<String> messages) {
                        if (messages.size() > 0) {
                            AlertAct.showMessages(PickFileAct.this, StringIds.importGroupTitle, messages);
                        } else {
                            AlertAct.show(PickFileAct.this, StringIds.importDoneTitle,
                                    StringIds.importDoneMessage);
                        }
                    }
                });

    }

    /**
     * Uses the lowercase garvalio folder and falls back to the mixed-case GarvaLio folder only
     * when the first does not exist, so only one folder is ever scanned. Entries are numbered from
     * 1 in listFiles order, which is unspecified, and then sorted newest first.
     */
    private void populateFileList(String fileExt) {
        ArrayList<FileEntry> result = new ArrayList<FileEntry>();

        long idx = 1;
        File garvalio = new File(Environment.getExternalStorageDirectory(), "garvalio" + "/");
        if (!garvalio.exists()) {
            garvalio = new File(Environment.getExternalStorageDirectory(), "GarvaLio" + "/");
        }

        if (garvalio.exists()) {
            File[] files = garvalio.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read; the list
            // is then left empty.
            if (files != null) {
                for (File f : files) {
                    // Matching is case-sensitive, so a name ending in ".XML" is skipped when the
                    // extension is ".xml".
                    if (f.getName().endsWith(fileExt)) {
                        result.add(new FileEntry(f, idx++));
                    }
                }
            }
        }

        adapter = new FileListAdapter(result);
        adapter.sortByDate();
        fileList.setAdapter(adapter);
    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * Uses the form description as the share text when the file loads as a FormFile, and the bare
     * file name otherwise. The FormFile is closed before sharing in both cases.
     */
    public void onLVItemSend(View view) {
        String fileName = (String) view.getTag();

        String description = null;

        FormFile eFile = new FormFile();
        boolean hasTemplate = eFile.load(fileName);
        if (hasTemplate) {
            description = eFile.getDescription(this);
        } else {
            description = fileName;
        }
        eFile.close();

        SendDelReportAct.shareBackup(this, fileName, description);
    }

    /**
     * Reads the file name from the row's text rather than from the adapter position; the result
     * comes back through onActivityResult.
     */
    public void onLVItemClick(View view) {
        TextView tv = view.findViewById(ResourceIds.itemName);
        String fileName = tv.getText().toString();

        Intent i;

        if (groupMode) {
            i = LoadDelBackupAct.createGroupIntent(this, sysAccess, fileName);

            startActivityForResult(i, 1);
        } else {
            i = LoadDelBackupAct.createRestoreIntent(this, groupAccess, fileName);
            this.startActivityForResult(i, 1);
        }
    }

    public void onLVItemAdd(View view) {
    }

    /**
     * Builds a new popup on each click, anchored at the bottom centre of the tapped view. Items 1
     * and 2 resort the list in place and dismiss the popup; item 3 closes the activity.
     */
    public void onTitlebarMenuClick(final View view) {
        final PopupViewLayout pvl =  findViewById(ResourceIds.popupLayout);
        final PopupMenu pm = new PopupMenu(this, "Menu",
                PopupPlacement.PopupPosition.TOP, new PopupPlacement.PopupItemListener() {

            @Override
            public void onItemSelected(PopupItem p, int id, boolean checked) {
                switch (id) {
                    case 1: // Sort by date
                        adapter.sortByDate();
                        pvl.dismissPopup(p.getPopupId());
                        break;
                    case 2: // Sort by name
                        adapter.sortByName();
                        pvl.dismissPopup(p.getPopupId());
                        break;
                    case 3:
                        finish();
                        break;
                }
            }
        });

        pm.addItem(this, 1, -1, StringIds.sortByDate, true);
        pm.addItem(this, 2, -1, StringIds.sortByName, true);
        pm.addItem(this, 3, DrawableIds.closeIcon, StringIds.close, true);

        Rect anchorRect = ViewUtils.getScreenRect(view);
        pvl.showPopup(pm, anchorRect.centerX(), anchorRect.bottom, true);
    }
}
