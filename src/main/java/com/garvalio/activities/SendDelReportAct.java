/*
 * Screen for one report file that lets the user send it, delete it or open it in a viewer.
 * buildIntent packs the report entry and the form database name into the intent, and onCreate
 * reads them back; the view button is shown only for paths ending in csv, pdf or txt. Deleting
 * goes through a confirmation activity started with request 4. Any OK result from a child activity
 * finishes this screen and hands the request id back as its result code. The static shareBackup
 * helper sends a backup file with an explanatory message.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.common.FileIntentHelper;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.entry.NumberFormat.CurrencyPosition;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.data.FormContext;
import com.garvalio.enums.EntryKind;
import com.garvalio.model.ReportEntry;

import java.io.File;

public class SendDelReportAct extends BaseActivity {
    /**
     * Shares a backup file kept under the garvalio/ folder on the sd card. When mainFormName is
     * null or empty, the message leaves out the form name. If sendFile returns false, a toast is
     * shown.
     */
    public static void shareBackup(Activity activity, String path, String mainFormName) {
            String msg = "Attached is a Garvalio Backup.\n" + "Copy to your sdcard/garvalio/ directory so it can be loaded.";
            if (!TextUtils.isEmpty(mainFormName)) {
                msg = "Attached is a Garvalio Backup for the form " + mainFormName + ".\nCopy to your sdcard/garvalio/ directory so it can be loaded.";
            }
            // The file is looked up under the garvalio folder of sd storage and sent with the
            // "application/sfg" type; the subject line includes the relative path.
            if (!FileIntentHelper.INSTANCE.sendFile(activity, ViewUtils.getSdFile("garvalio/" + path), "application/sfg", "Garvalio Backup:" + path, msg, null, StringIds.sendBackupTitle)) {
                Toast.makeText(activity, StringIds.sendBackupFailed, Toast.LENGTH_LONG).show();
            }
        }

    /**
     * Built from the launching intent; onViewReport also uses it to create the import intent for
     * csv files.
     */
    private FormContext frmNav;
    private ReportEntry fileEntry;
    /**
     * Passed on to the send screen and used in the title of the csv view.
     */
    private String formDbName;

    /**
     * The extras keys "fileEntry" and "formDbName" are the ones onCreate reads back.
     */
    public static Intent buildIntent(FormContext nav, ReportEntry report, String formDbName) {
        Intent intent = nav.createIntent(SendDelReportAct.class);
        intent.putExtra("fileEntry", report);
        intent.putExtra("formDbName", formDbName);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestId, int resultCode, Intent data) {
        // The request id becomes this screen's result code, so a confirmed delete
        // (request 4) reports 4 to the caller. The original intent, still holding fileEntry, is
        // returned with it.
        if (resultCode == RESULT_OK) {
            this.setResult(requestId, this.getIntent());
            this.finish();
        }

        // The base handling still runs after finish, for every result.
        super.onActivityResult(requestId, resultCode, data);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.setContentView(LayoutIds.sendDelReport);
        Intent i = this.getIntent();
        this.frmNav = new FormContext(this, i);
        // The "fileEntry" extra must be present, because its name and path are read straight away
        // below.
        this.fileEntry = (ReportEntry)i.getParcelableExtra("fileEntry");
        this.formDbName = i.getStringExtra("formDbName");
        ((TextView)this.findViewById(ResourceIds.titleText)).setText("Send or Delete Report");
        ((TextView)this.findViewById(ResourceIds.messageText)).setText(Html.fromHtml(this.getString(StringIds.sendDelReportMessage, this.fileEntry.name)));
        String path = this.fileEntry.path;
        // The check lowercases the path and looks only at its end, so "Report.PDF" also shows the
        // view button.
        if (!path.toLowerCase().endsWith("csv") && !path.toLowerCase().endsWith("pdf") && !path.toLowerCase().endsWith("txt")) {
            this.findViewById(ResourceIds.viewReportButton).setVisibility(View.GONE);
        } else {
            this.findViewById(ResourceIds.viewReportButton).setVisibility(View.VISIBLE);
        }

    }

    public void onDelete(View v) {
        Intent i = new Intent(this, AlertAct.class);
        i.putExtra("fileEntry", this.fileEntry);
        i.putExtra("title", this.getString(StringIds.deleteReportTitle));
        i.putExtra("message", this.getString(StringIds.deleteReportMessage, this.fileEntry.name));
        // Request 4 comes back through onActivityResult; when the alert returns RESULT_OK, this
        // screen reports 4 to its caller and finishes.
        this.startActivityForResult(i, 4);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An open popup is dismissed first, and only a back press with no popup
        // reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (((PopupViewLayout)this.findViewById(ResourceIds.popupLayout)).dismissPopup()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onSend(View v) {
        // The send screen receives the file path, the display name and the form database name.
        SendFileAct.Companion.start(this, this.fileEntry.path, this.fileEntry.name, this.formDbName);
    }

    public void onViewReport(View v) {
        // Each type check runs independently. A csv path opens the import screen titled with the
        // form database name, passing the BEFORE currency position and the Comma entry kind by
        // name.
        if (this.fileEntry.path.toLowerCase().endsWith("csv")) {
            this.startActivity(ImportAct.createImportIntent(this.frmNav, this.fileEntry.path, this.getString(StringIds.viewReportTitle, this.formDbName), CurrencyPosition.BEFORE.name(), EntryKind.Comma.name()));
        }

        Intent intent;
        File f;
        // pdf and txt files open in an external viewer only when the file exists; a missing file
        // or no matching app leaves the screen as it was.
        if (this.fileEntry.path.toLowerCase().endsWith("pdf")) {
            f = new File(this.fileEntry.path);
            if (f.exists()) {
                intent = FileIntentHelper.INSTANCE.openFile(this, f, "application/pdf");

                try {
                    this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no viewer installed for this type
                }
            }
        }

        if (this.fileEntry.path.toLowerCase().endsWith("txt")) {
            f = new File(this.fileEntry.path);
            if (f.exists()) {
                intent = FileIntentHelper.INSTANCE.openFile(this, f, "text/plain");

                try {
                    this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no viewer installed for this type
                }
            }
        }

    }
}
