/*
 * Reads the file named in the intent into rows and previews the header with up to 20 data rows.
 * The import settings are kept in an Intent that goes to ImportSettingsAct and comes back with
 * request 1. onImport then opens StartImportAct (request 2), which names a new form or offers a
 * backup. importRows then runs on an io thread: it makes the backup if asked, rewrites the rows as
 * quoted CSV with the currency symbols taken off, and passes them to GroupImporter. The import
 * button is enabled only after onCreate has read a header and at least one row.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.activities.ImportSettingsAct.ImportMode;
import com.garvalio.common.ViewUtils;
import com.garvalio.core.GroupImporter;
import com.garvalio.data.FormContext;
import com.garvalio.entry.NumberFormat.CurrencyPosition;
import com.garvalio.enums.EntryKind;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipOutputStream;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows the rows of a CSV or text file, lets the user choose the import settings and, once
 * confirmed, adds the rows to a form as records.
 */
public class ImportAct extends BaseActivity {
    /**
     * The most data rows shown under the header.
     */
    private static final int PREVIEW_ROWS = 20;

    private FormContext session;
    private String fileTitle;
    /**
     * Where numbers carry their currency symbol. NONE strips nothing, though plainValue still
     * trims numeric cells.
     */
    private CurrencyPosition numberFormat;
    /**
     * The first row holds the column names; the rest become records. It stays null if the file
     * could not be read.
     */
    private List<List<String>> rows;
    /**
     * Holds the ImportSettingsAct extras; a result from that screen replaces it whole.
     */
    private Intent settings;

    /**
     * numberFormat and separator must be CurrencyPosition and EntryKind constant names, or empty.
     */
    public static Intent createImportIntent(FormContext session, String path, String fileTitle, String numberFormat, String separator) {
        Intent intent = session.intentFor(ImportAct.class);
        intent.putExtra("file", path);
        intent.putExtra("fileTitle", fileTitle);
        intent.putExtra("numberFmt", numberFormat);
        intent.putExtra("separator", separator);
        return intent;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.setContentView(LayoutIds.importLayout);
        Intent i = this.getIntent();
        this.session = new FormContext(this, i);
        this.fileTitle = i.getStringExtra("fileTitle");
        String separator = i.getStringExtra("separator");
        String numberFmt = i.getStringExtra("numberFmt");
        // A missing or empty separator means Comma; any other name must match a constant, or
        // valueOf throws.
        EntryKind kind = TextUtils.isEmpty(separator) ? EntryKind.Comma : EntryKind.valueOf(separator);
        this.numberFormat = TextUtils.isEmpty(numberFmt) ? CurrencyPosition.NONE : CurrencyPosition.valueOf(numberFmt);
        this.settings = this.session.intentFor(ImportSettingsAct.class);
        this.settings.putExtra("ImportSettingsAct.mode", ImportMode.CREATE_NEW.name());
        ((TextView)this.findViewById(ResourceIds.importTitle)).setText(this.fileTitle);
        this.showSettings();

        TextView preview = (TextView)this.findViewById(ResourceIds.importPreview);
        // The file is read as UTF-8. A read error shows its message and disables the import.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(i.getStringExtra("file")), StandardCharsets.UTF_8))) {
            this.rows = GroupImporter.readRows(reader, kind.getSeparator());
        } catch (IOException e) {
            preview.setText(this.getString(StringIds.import_failed_error) + ": " + e.getMessage());
            this.findViewById(ResourceIds.importButton).setEnabled(false);
            return;
        }

        // The first row names the columns; a file without it has nothing to import.
        StringBuilder sb = new StringBuilder();
        // The count leaves out the header: a file of 5 rows shows 4. An empty file shows 0 and no
        // columns.
        sb.append(this.getString(StringIds.importPreview, Math.max(this.rows.size() - 1, 0),
                this.rows.isEmpty() ? "" : TextUtils.join(", ", this.rows.get(0))));
        // Shows rows 1 to 20 at most: a file of 30 rows previews 20.
        for (int n = 1; n < this.rows.size() && n <= PREVIEW_ROWS; n++) {
            sb.append('\n').append(TextUtils.join(" | ", this.rows.get(n)));
        }
        preview.setText(sb);
        // Importing needs a header plus at least one row.
        this.findViewById(ResourceIds.importButton).setEnabled(this.rows.size() > 1);
    }

    private ImportMode mode() {
        String mode = this.settings.getStringExtra("ImportSettingsAct.mode");
        return TextUtils.isEmpty(mode) ? ImportMode.CREATE_NEW : ImportMode.valueOf(mode);
    }

    private void showSettings() {
        ((TextView)this.findViewById(ResourceIds.importMode)).setText(this.mode().describeHtml(
                this.settings.getStringExtra("ImportSettingsAct.formName"), this.settings.getStringExtra("ImportSettingsAct.fieldName")));
    }

    public void onSettings(View v) {
        // Sends a copy, so the settings stay unchanged if that screen is cancelled.
        this.startActivityForResult(new Intent(this.settings).setClass(this, ImportSettingsAct.class), 1);
    }

    /** A new form is named in StartImportAct; an import into a form offers a backup first. */
    public void onImport(View v) {
        ImportMode mode = this.mode();
        Intent intent = new Intent(this, StartImportAct.class);
        intent.putExtra("com.garvalio.message", mode.describe(this.settings.getStringExtra("ImportSettingsAct.formName"),
                this.settings.getStringExtra("ImportSettingsAct.fieldName")));
        // CREATE_NEW and COPY_FROM make a new form, whose name can be edited; it starts as the
        // file name without its extension.
        boolean newForm = mode == ImportMode.CREATE_NEW || mode == ImportMode.COPY_FROM;
        intent.putExtra("com.garvalio.editname", newForm);
        if (newForm) {
            intent.putExtra("com.garvalio.form_name", this.baseName());
        }
        this.startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or one with no data changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 1) {
            this.settings = data;
            this.showSettings();
        } else if (requestCode == 2) {
            boolean editName = data.getBooleanExtra("com.garvalio.editname", false);
            // A backup is made only when the rows go into an existing form.
            boolean backup = !editName && data.getBooleanExtra("com.garvalio.backup", false);
            String newTitle = editName ? data.getStringExtra("com.garvalio.form_name") : null;
            // The import runs off the main thread and its result comes back on it; the reported
            // count again leaves out the header.
            this.addSubscription(Observable.fromCallable(() -> this.importRows(backup, newTitle))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(form -> {
                        AlertAct.showMessage(this, StringIds.importDoneTitle,
                                this.getString(StringIds.importResult, this.rows.size() - 1, form));
                        this.setResult(RESULT_OK);
                        this.finish();
                    }, e -> AlertAct.showError(this, StringIds.import_failed_error, e)));
        }
    }

    /** Backs the group up when asked, imports the rows and returns the title of the form they went to. */
    private String importRows(boolean backup, String newTitle) throws Exception {
        if (backup) {
            // A null file means storage is unavailable, and the import fails before anything is
            // written.
            File file = ViewUtils.getBackupFile(this.session.groupAccess.name, false);
            if (file == null) {
                throw new IOException(this.getString(StringIds.storageUnavailableMessage));
            }
            // A nonzero result is shown through getString, as a string resource id.
            int error = ZipHelper.backupGroup(this.session, new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file))));
            if (error != 0) {
                throw new IOException(this.getString(error));
            }
        }

        // The rows go on as CSV, whatever the file's separator, with the currency symbols taken off.
        StringBuilder csv = new StringBuilder();
        // The header row is copied as it is, and the other cells go through plainValue. Every cell
        // is quoted, with its quotes doubled: a"b becomes "a""b".
        for (int n = 0; n < this.rows.size(); n++) {
            List<String> row = this.rows.get(n);
            for (int c = 0; c < row.size(); c++) {
                String value = n == 0 ? row.get(c) : this.plainValue(row.get(c));
                csv.append(c > 0 ? "," : "").append('"').append(value.replace("\"", "\"\"")).append('"');
            }
            csv.append('\n');
        }
        // The item name is the field's name; fieldName is its label when the two differ.
        String matchField = this.settings.getStringExtra("ImportSettingsAct.fieldItemName");
        // When fieldItemName is missing, the match uses fieldName.
        if (TextUtils.isEmpty(matchField)) {
            matchField = this.settings.getStringExtra("ImportSettingsAct.fieldName");
        }
        // The source is named after the file, with .csv added.
        GroupImporter.importRecords(this.session.groupAccess, new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8)),
                this.baseName() + ".csv", this.mode(), this.settings.getStringExtra("formGuid"), matchField, newTitle);
        return newTitle != null ? newTitle : this.settings.getStringExtra("ImportSettingsAct.formName");
    }

    private String baseName() {
        // Drops only the last extension: "sales.v2.csv" becomes "sales.v2"; a null title gives "".
        return this.fileTitle == null ? "" : this.fileTitle.replaceFirst("\\.[^.]*$", "");
    }

    /** A number written with the currency symbol where the number format puts it, without the symbol. */
    private String plainValue(String value) {
        // With BEFORE, "-$ 12.50" becomes "-12.50"; with AFTER, "12,5 €" becomes "12,5".
        String number = value.trim();
        if (this.numberFormat == CurrencyPosition.BEFORE) {
            number = number.replaceFirst("^([-+]?)\\p{Sc}\\s*", "$1");
        } else if (this.numberFormat == CurrencyPosition.AFTER) {
            number = number.replaceFirst("\\s*\\p{Sc}$", "");
        }
        // The stripped text is used only if it is a number; otherwise the original cell is kept,
        // so "$abc" stays "$abc".
        return number.matches("[-+]?[\\d.,]*\\d[\\d.,]*") ? number : value;
    }
}
