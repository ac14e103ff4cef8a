/*
 * Lets the user choose how a form list is exported and reports the choice to the caller as an
 * integer reportFormat plus option extras on the launching intent. createIntent builds the launch
 * intent. onCreate fills the encoding list, and the selection is kept in the encoding field until
 * text or CSV export reads it. Each export button either finishes at once or goes through a dialog
 * or PDFPageSizeAct first. CSV and XML export are gated by Edition.getStatus and show an AlertAct
 * when disabled. Both PDF exports refuse to run while the clipboard box is ticked.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.common.Edition;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.dialogs.ExportOptionsDialog;
import com.garvalio.dialogs.LayoutPickerDialog;
import com.garvalio.data.FormContext;
import com.garvalio.data.db.FormNames;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.enums.EntryKind;
import com.garvalio.types.TextEncoding;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;

public class ExportReportAct extends BaseActivity {
private FormContext helper;
private String formName;
/**
 * Starts at DEFAULT and changes only when a list row is selected. onExportText and the CSV options
 * callback both read it.
 */
private TextEncoding encoding = TextEncoding.DEFAULT;
private String formGuid;

/**
 * Stores the format code, returns RESULT_OK with the given intent and closes the screen.
 */
private void finishWithFormat(Intent results, int reportFormat) {
	results.putExtra("reportFormat", reportFormat);
	setResult(Activity.RESULT_OK, results);
	finish();
}

public static Intent createIntent(FormContext helper, String formName, String formGuid) {
	// Built through FormContext.newIntent, then tagged with the form name and guid that onCreate
	// reads back.
	Intent intent = helper.newIntent(ExportReportAct.class);
	intent.putExtra("form", formName);
	intent.putExtra("formGuid", formGuid);
	return intent;
}

private void populateFormatList() {
	ListBox listBox = (ListBox) findViewById(ResourceIds.encodingList);

	listBox.setEnabled(true);
	ArrayList<ListItem<TextEncoding>> values = new ArrayList<ListItem<TextEncoding>>();
	for (TextEncoding enc : TextEncoding.values()) {
		// Each encoding becomes one row. The third argument is true only for the current encoding,
		// which is DEFAULT on first display.
		ListItem<TextEncoding> listItem = new ListItem<TextEncoding>(enc, enc.getTitle(), enc == encoding, -1, enc.getDescription(), -1);
		values.add(listItem);
	}
	listBox.setValues(values);
	listBox.setOnItemSelectedListener(new ListBox.ItemListener<ListItem<TextEncoding>>() {
		public void onItemSelected(View v, int position, ListItem<TextEncoding> objItem) {
			encoding = objItem.getValue();
		}

		// Long clicks are consumed and change nothing.
		public boolean onItemLongClick(View v, int position, ListItem<TextEncoding> objItem) {
			return true;
		}
	});
}

private void showProDialog() {
    Intent proAlert = new Intent(this, AlertAct.class);
    proAlert.putExtra("title", "Export CSV");
    proAlert.putExtra("message", "Exporting this form as a CSV file is only avaliable in <b>GarvalioPlus</b> or <b>GarvalioPro</b>, available for download on the " + Edition.getStoreName()+ ".");
    proAlert.putExtra("cancel", AlertAct.CancelMode.GARVALIO_PRO);
    startActivity(proAlert);
}

protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Request 1 is the page-size screen started by onExportListPDF. Its width, height and
	// orientation are copied onto the launching intent and returned as format 7. Missing extras
	// fall back to -1, -1 and false.
	if (resultCode == Activity.RESULT_OK && requestCode == 1) {
		Intent results = getIntent();
		results.putExtra("pageWidth", data.getIntExtra("pageWidth", -1));
		results.putExtra("pageHeight", data.getIntExtra("pageHeight", -1));
		results.putExtra("landscape", data.getBooleanExtra("landscape", false));
		finishWithFormat(results, 7);
	}
	else {
		super.onActivityResult(requestCode, resultCode, data);
	}
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(LayoutIds.exportReportAct);

	Intent intent = getIntent();
    helper = new FormContext(this, intent);
	((TextView) findViewById(ResourceIds.titlebarTitle)).setText("Save List as Report");

	formName = getIntent().getStringExtra("form");
	formGuid = getIntent().getStringExtra("formGuid");
	((TextView) findViewById(ResourceIds.exportHeader)).setText(Html.fromHtml(getString(StringIds.exportReportHeader, formName)));
	populateFormatList();

	findViewById(ResourceIds.closeButton).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	});
}

public void onExportCSV(View v) {
	// exportEnabled decides between the options dialog and the upgrade alert.
	if (Edition.getStatus(this).exportEnabled) {
		new ExportOptionsDialog(this, new ExportOptionsDialog.ExportOptionsListener() {
			public void onChoose(boolean confirmed, EntryKind separatorType, boolean asXml) {
				if (confirmed) {
					// The launching intent is reused as the result, so form and formGuid go back
					// with the chosen options.
					final Intent results = getIntent();
					results.putExtra("encoding", encoding.name());
					results.putExtra("clipboard", ((CheckBox) findViewById(ResourceIds.clipboardCheckbox)).isChecked());
					results.putExtra("separatorType", separatorType.name());
					// asXml selects format 6, otherwise format 3. Both carry encoding, clipboard
					// and separator extras.
					if (asXml) {
						finishWithFormat(results, 6);
					}
					else {
						results.putExtra("reportFormat", 3);
						finishWithFormat(results, 3);
					}
				}
			}
		}).show();
	}
	else {
		showProDialog();
	}
}

public void onExportListPDF(View v) {
	CheckBox checkBox = (CheckBox) findViewById(ResourceIds.clipboardCheckbox);

	boolean asClipboard = checkBox.isChecked();
	// Clipboard output is refused with a message, and the screen stays open.
	if (asClipboard) {
		((GarvalioApp) getApplication()).showResource(StringIds.clipboardNotSupported, 0);
	}
	else {
		startActivityForResult(new Intent(this, PDFPageSizeAct.class), 1);
	}
}

public void onExportPDF(View v) {
	CheckBox checkBox = (CheckBox) findViewById(ResourceIds.clipboardCheckbox);

	boolean asClipboard = checkBox.isChecked();
	if (asClipboard) {
		((GarvalioApp) getApplication()).showResource(StringIds.clipboardNotSupported, 0);
	}
	else {
		// The picker opens on the form's default layout and offers only PDF layouts.
		new LayoutPickerDialog(helper, null, StringIds.selectPdfLayout, FormNames.getDefaultLayout(helper.db, formGuid), formGuid, null, null, LayoutPickerDialog.PickMode.PICK_ONLY_PDF, new LayoutPickerDialog.PickCallback() {
			public void onResult(boolean confirmed, CategoryItem layout, String nodeType, Boolean modifiedFlag) {
				if (confirmed) {
					Intent results = getIntent();
					// A confirmed pick with no layout still returns format 4, just without
					// layoutGuid.
					if (layout != null) {
						results.putExtra("layoutGuid", layout.getGuid());
					}
					results.putExtra("reportFormat", 4);
					setResult(Activity.RESULT_OK, results);
					finish();
				}
			}
		}).show();
	}
}

/**
 * Plain text export has no edition check and returns format 1 with encoding and clipboard extras.
 */
public void onExportText(View button) {
	Intent intent = getIntent();
	intent.putExtra("encoding", encoding.name());
	intent.putExtra("clipboard", ((CheckBox) findViewById(ResourceIds.clipboardCheckbox)).isChecked());
	finishWithFormat(intent, 1);
}

public void onExportXML(View button) {
	if (Edition.getStatus(this).exportEnabled) {
		Intent intent = getIntent();
		intent.putExtra("reportFormat", 5);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	else {
	    Intent xmlAlert = new Intent(this, AlertAct.class);
	    xmlAlert.putExtra("title", "Export Excel XML");
	    xmlAlert.putExtra("message", "Exporting this form as an Excel XML file is only avaliable in <b>GarvalioPlus</b> or <b>GarvalioPro</b>, available for download on the " + Edition.getStoreName()+ ".");
	    xmlAlert.putExtra("cancel", AlertAct.CancelMode.GARVALIO_PRO);
	    startActivity(xmlAlert);
	}
}

public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back first closes an open popup. Only when no popup was open does the default key handling
	// run.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && ((PopupViewLayout) findViewById(ResourceIds.popupLayout)).closePopup()) {
		return true;
	}
	else {
		return super.onKeyDown(keyCode, event);
	}
}

public void onViewExportList(View v) {
	// Format 8 returns the launching intent with no extra options.
	finishWithFormat(getIntent(), 8);
}

}
