/*
 * Shows the saved report entries for one form, loaded through FileHelper into a ReportEntryAdapter
 * that starts with every entry selected. On create, a logged-out session gates the load on
 * FileHelper.checkPermission, while a logged-in one goes through loadReportsByForm, which asks for
 * write storage first; a refusal or error shows a message and closes the screen. Tapping an entry
 * opens the detail screen, and a result code of 4 from it removes that entry from the list,
 * deletes its file and drops its database record. The title bar menu selects or clears all
 * entries, deletes every listed entry after confirmation, or closes the screen.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.async.PermissionCallback;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;
import com.garvalio.core.storage.FileHelper;
import com.garvalio.core.storage.SessionManager;
import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.model.ReportEntry;
import com.garvalio.reports.ReportEntryAdapter;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.popup.PopupPlacement.PopupItemListener;
import com.garvalio.views.popup.PopupPlacement.PopupPosition;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.List;

public class PickReportFileAct extends BaseActivity
{
    private ListView listView;
    /**
     * Built in onCreate from this activity and its launch intent, and used to build the detail
     * screen intent in onLVItemClick.
     */
    private FormContext intentFactory;
    /**
     * Handed to every adapter that createAdapter builds. It is set to null once an entry is
     * opened, so any adapter built after that gets null.
     */
    private String fileName;
    /**
     * Taken from the launch intent and passed on to both the send screen and the detail screen.
     */
    private String title;

    /**
     * Static and false, so the Log.d calls in deleteEntry only run if this is changed in code.
     */
    private static boolean debugLogging = false;

    private void showDeleteConfirm()
    {
        // The dialog emits an Integer choice. Only -1 starts the deletion, and an error is
        // swallowed, leaving the list as it was.
        ConfirmDialog2.Companion.show(this, DrawableIds.deleteIcon, getString(StringIds.deleteAll), getString(StringIds.deleteAllMessage))
                .subscribeWith(new DisposableSingleObserver<Integer>()
                {
                    @Override
                    public void onSuccess(Integer integer)
                    {
                        if (integer == -1)
                            deleteAllEntries();
                    }

                    @Override
                    public void onError(Throwable throwable)
                    {

                    }
                });
    }

    /**
     * Goes over every item the adapter holds, whether or not it is selected. The count is read
     * once and the list is cleared only after the loop, so the indexes stay valid while deleting.
     */
    private void deleteAllEntries()
    {
        ReportEntryAdapter adapter = (ReportEntryAdapter) listView.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++)
        {
            ReportEntry entry = adapter.getItem(i);
            deleteEntry(entry);
        }
        adapter.clearAll();
    }

    /**
     * Removes the file only if it exists and ignores the result of delete, so the database record
     * is removed even when the file could not be deleted.
     */
    private void deleteEntry(ReportEntry entry)
    {
        if (debugLogging)
            Log.d("SF", "Delete File " + entry.filePath);
        File file = new File(entry.filePath);
        if (file.exists())
        {
            if (debugLogging)
                Log.d("SF", "Delete File FILE EXISTS");
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        if (debugLogging)
            Log.d("SF", "Delete DB Entry " + entry.entryId);
        FileHelper.removeDbEntry(entry.entryId);
    }

    private ReportEntryAdapter createAdapter(List<ReportEntry> files)
    {
        return new ReportEntryAdapter(files, fileName);
    }


    /**
     * Stores the extras under the keys "filename", "formname" and "title", which onCreate reads
     * back by the same names.
     */
    public static Intent createReportIntent(FormContext result, String fileName, String formName, String title)
    {
        Intent intent = result.intentFor(PickReportFileAct.class);
        intent.putExtra("filename", fileName);
        intent.putExtra("formname", formName);
        intent.putExtra("title", title);
        return intent;
    }

    /**
     * Used on the logged-in path. The storage result is observed on the main thread: true fills
     * the list, false shows the storage-denied text, and an error shows its message. The last two
     * close the screen.
     */
    public void loadReportsByForm(String formName)
    {
        requestWriteStorage(StringIds.checkingStorage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Boolean>()
        {
            @Override
            public void onError(Throwable throwable)
            {
                showErrorAndFinish(throwable.getMessage());
            }

            @Override
            public void onSuccess(Boolean aBoolean)
            {
                if (aBoolean)
                {
                    populateList(formName);
                }
                else
                    showErrorAndFinish(getString(StringIds.storageDenied));
            }
        });
    }

    /**
     * The adapter is built in the map step before the switch to the main thread, so only selectAll
     * and setAdapter run there. PermissionCallback receives the adapter through onResult.
     */
    public void populateList(String formName)
    {
        FileHelper.loadReports(formName)
                .map(reports -> createAdapter(reports))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new PermissionCallback<ReportEntryAdapter>()
        {
            @Override
            public void onResult(ReportEntryAdapter result)
            {
                // Every entry starts selected, so a later delete-all acts on the whole list unless
                // the user deselects.
                result.selectAll();
                listView.setAdapter(result);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This switches on the result code, not the request code, so a 4 from any launched screen
        // takes this branch.
        switch (resultCode)
        {
            // The detail screen reports a deleted entry with result code 4
            case 4:
                ReportEntry entry = data.getParcelableExtra("fileEntry");
                ReportEntryAdapter adapter = (ReportEntryAdapter) listView.getAdapter();
                // The row is taken out of the adapter by its path before the file and database
                // record are deleted.
                adapter.removeByPath(entry.filePath);
                deleteEntry(entry);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void onBackClick(View view)
    {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.pickReportLayout);

        listView = findViewById(ResourceIds.listView);
        Intent intent = getIntent();
        intentFactory = new FormContext(this, intent);
        fileName = intent.getStringExtra("filename");
        title = intent.getStringExtra("title");

        ((ImageView) findViewById(ResourceIds.titlebarIcon)).setImageResource(DrawableIds.titleIcon);
        View titleText = findViewById(ResourceIds.titlebarTitle);
        titleText.setVisibility(View.VISIBLE);
        ((TextView)titleText).setText("Saved Reports");

        // A logged-out session checks permission through FileHelper. A logged-in one goes through
        // the storage request in loadReportsByForm.
        if (!SessionManager.getInstance().isLoggedIn())
        {
            FileHelper.checkPermission(this)
                .subscribeWith(new DisposableSingleObserver<Boolean>()
            {
                @Override
                public void onError(Throwable throwable)
                {
                    showErrorAndFinish(throwable.getMessage());
                }

                @Override
                public void onSuccess(Boolean aBoolean)
                {
                    if (aBoolean)
                    {
                        // The form name is read again from the launch intent, because it is not
                        // kept in a field.
                        populateList(intent.getStringExtra("formname"));
                    }
                    else
                        showErrorAndFinish(getString(StringIds.permissionDenied));
                }
            });
        }
        else
        {
            loadReportsByForm(intent.getStringExtra("formname"));
        }
    }

    public void onLVItemAdd(View view)
    {
        // The row view's tag must hold a ReportEntry. Its path and form name are passed with the
        // screen title to the send screen.
        String filePath = ((ReportEntry) view.getTag()).filePath;
        String formna = ((ReportEntry) view.getTag()).formName;
        SendFileAct.Companion.start(this, filePath, formna, title);
    }

    public void onLVItemClick(View view)
    {
        ReportEntry parentView = (ReportEntry) view.getTag();
        // Request code 1. onActivityResult ignores it and branches on the result code alone.
        startActivityForResult(SendDelReportAct.buildIntent(intentFactory, parentView, title), 1);
        fileName = null;
    }

    public void onTitlebarMenuClick(View view)
    {
        PopupViewLayout popupLayout = findViewById(ResourceIds.popupLayout);
        PopupItemListener listener = new PopupItemListener()
        {
            @Override
            public void onItemSelected(PopupItem item, int id, boolean isChecked)
            {
                // These ids match the ones given to addItem below: 1 select all, 2 deselect all, 3
                // delete all, 4 close.
                switch (id)
                {
                    case 1:
                    {
                        ((ReportEntryAdapter) listView.getAdapter()).selectAll();
                        popupLayout.hidePopup(item.getPopupId());
                        break;
                    }
                    case 2:
                    {
                        ((ReportEntryAdapter) listView.getAdapter()).deselectAll();
                        popupLayout.hidePopup(item.getPopupId());
                        break;
                    }
                    case 3:
                    {
                        // The popup is hidden before the confirm dialog opens. Deletion happens
                        // only once the dialog returns -1.
                        popupLayout.hidePopup(item.getPopupId());
                        showDeleteConfirm();
                        break;
                    }
                    // Closing the screen does not hide the popup first.
                    case 4: finish(); break;
                }
            }
        };
        PopupMenu popup = new PopupMenu(this, "Menu", PopupPosition.TOP, listener);

        popup.addItem(this, 1, -1, StringIds.selectAll, true);
        popup.addItem(this, 2, -1, StringIds.deselectAll, true);
        popup.addItem(this, 3, -1, StringIds.deleteAll, true);
        popup.addItem(this, 4, DrawableIds.menuIcon, StringIds.closeLabel, true);

        // The popup is anchored at the horizontal centre and bottom edge of the tapped view in
        // screen coordinates. For a view spanning x 100 to 300 with bottom 80, it opens at (200,
        // 80).
        Rect b = ViewUtils.getScreenRect(view);
        popupLayout.showPopup(popup, b.centerX(), b.bottom, true);
    }
}
