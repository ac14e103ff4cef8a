/*
 * Lets the user pick a file, or a directory when showFiles is false, from a DirectoryView rooted
 * at the app's external files directory, and returns the chosen path to the caller as an activity
 * result. onCreate reads the launch extras and sets up the view and the show-all checkbox.
 * DirectoryView then calls back into onFileSelected. In import mode a ChoiceDialog first asks for
 * a separator and number format before returnFile runs. Otherwise the file goes straight to
 * returnFile, which saves its parent directory in shared preferences so the next launch reopens
 * there.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.dialogs.ChoiceDialog;
import com.garvalio.entry.NumberFormat;
import com.garvalio.enums.EntryKind;
import com.garvalio.util.UriKt;
import com.garvalio.views.DirectoryView;

import java.io.File;

/*
 * list the files in the current directory
 */

public class DirectoryActivity extends Activity implements DirectoryView.SelectionListener {

    /**
     * Set from the "import" extra. When true, a selection must be confirmed in a ChoiceDialog
     * before anything is returned.
     */
    private boolean importMode;
	/**
	 * Root passed to every showDirectory call, derived in onCreate from getExternalFilesDir(null)
	 * through UriKt.getRootPath.
	 */
	private String rootPath;
	/**
	 * False switches to directory-picking mode: the show-all row is hidden, a select button
	 * appears, and returnFile does not record lastDirectory. Defaults to true when the extra is
	 * absent.
	 */
	private boolean showFiles;

@Override
public ChoiceDialog onFileSelected(final File file) {
	// Returns the dialog it shows in import mode, or null when the file was returned immediately.
	if (importMode) {
		final ChoiceDialog choiceDlg = new ChoiceDialog(this, new ChoiceDialog.ChoiceListener() {
			public void onChoose(boolean confirmed, EntryKind separatorType, NumberFormat.CurrencyPosition numberFmt) {
				if (confirmed) {
					final Intent results = new Intent();
					// Both choices travel back as enum constant names in string extras.
					results.putExtra("separator", separatorType.name());
					results.putExtra("numberFmt", numberFmt.name());
					// If the dialog is not confirmed, nothing is returned and the picker stays
					// open.
					returnFile(file, results);
				}
			}
		});
		choiceDlg.showHtmlMessage(file.getName());
		choiceDlg.show();
		return choiceDlg;
	}
	// Outside import mode the launching intent is reused as the result, so its original extras go
	// back alongside file and fileTitle.
	returnFile(file, getIntent());
	return null;
}

public void returnFile(File file, Intent results) {
	String path = file.getAbsolutePath();
	if (showFiles) {
		// The parent directory is the path up to the last separator; for example, /a/b/x.csv gives
		// /a/b. With no separator the whole path is kept.
		int nPos = path.lastIndexOf(File.separatorChar);
		String dir = (nPos > -1) ? path.substring(0, nPos) : path;
		SharedPreferences prefs = getSharedPreferences("sailform_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastDirectory", dir);
		// commit writes synchronously, so the directory is stored before finish below.
		editor.commit();
	}

	// The caller receives the absolute path plus the bare file name.
	results.putExtra("file", path);
	results.putExtra("fileTitle", file.getName());
	setResult(Activity.RESULT_OK, results);
	finish();
}

public void showNoCsvAlert() {
    Intent intent = new Intent(this, AlertAct.class);
    intent.putExtra("title", "File Lookup");
    intent.putExtra("message", "No CSV files found in external Memory.<br>Connect to your PC or use Dropbox to transfer CSV data files to your device.");
    intent.putExtra("cancel", -2);
    startActivity(intent);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Request code 1 closes this picker as well, whatever the result code.
	if (requestCode == 1) {
		finish();
	}
	super.onActivityResult(requestCode, resultCode, data);
}

/*
 * get the current directory, and highlight the files that match the extension
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.directoryActivity);

    final DirectoryView directoryView = (DirectoryView) findViewById(ResourceIds.directoryView);
    final CheckBox showAllBox = (CheckBox) findViewById(ResourceIds.showAllCheckbox);
    final Intent intent = getIntent();
    File file = getExternalFilesDir(null);
	rootPath = UriKt.getRootPath(Uri.fromFile(file));

    final String ext = intent.getStringExtra("ext");
	importMode = intent.getBooleanExtra("import", false);
	showFiles = intent.getBooleanExtra("showFiles", true);
	String title = intent.getStringExtra("title");
	if (!TextUtils.isEmpty(title)) {
		((TextView) findViewById(ResourceIds.titlebarTitle)).setText(title);
	} else {
		((TextView) findViewById(ResourceIds.titlebarTitle)).setText("CSV File Selector");
	}

	findViewById(ResourceIds.backButton).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	});

	// In directory mode ext and lastDirectory are ignored, the view opens at rootPath with
	// show-all on, and a directory is returned only through the select button.
	if (!showFiles) {
		findViewById(ResourceIds.showAllRow).setVisibility(View.GONE);
		directoryView.showDirectory(rootPath, null, null, this, true, false);
        View okBtn = findViewById(ResourceIds.selectButton);
		okBtn.setVisibility(View.VISIBLE);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When getSelectedDir is null the click does nothing.
				File dir = directoryView.getSelectedDir();
				if (dir != null)
					onFileSelected(dir);
			}
		});
	}
	else {
		final SharedPreferences prefs = getSharedPreferences("sailform_prefs", Context.MODE_PRIVATE);
		// Read once here; the checkbox listener reuses this same value on every redisplay.
		final String lastDir = prefs.getString("lastDirectory", null);
		boolean showAll = prefs.getBoolean("directoryShowAll", false);

		if (intent.getBooleanExtra("hideCheckbox", false)) {
			findViewById(ResourceIds.showAllRow).setVisibility(View.GONE);
		} else {
			// The saved state is restored before the listener is attached, so this does not
			// trigger a redisplay or a preference write.
			showAllBox.setChecked(showAll);
			showAllBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					directoryView.setShowAll(isChecked);
					// Toggling redraws the listing with the new flag and stores it for the next
					// launch.
					directoryView.showDirectory(rootPath, ext, lastDir, DirectoryActivity.this, isChecked, showFiles);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("directoryShowAll", isChecked);
					editor.commit();
				}
			});
		}

		// The first listing uses the saved show-all flag even when the checkbox row is hidden.
		directoryView.showDirectory(rootPath, ext, lastDir, this, showAll, showFiles);
	}
}

}
