/*
 * Lets the user choose how imported entries are applied to forms: make a new form, append to an
 * existing one, replace entries matched on a field, clear and refill, or copy another form's
 * layout. onCreate reads the mode, form name and guid, match field and item name from the
 * launching intent and shows them in radio buttons and labelled buttons. The "add to" radio gates
 * the form picker and the four sub-options, and the key button works only under Replace with a
 * known form guid. The titlebar action checks what the chosen mode needs, then writes the choices
 * back into the same intent and returns it with RESULT_OK.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.garvalio.LayoutIds;
import com.garvalio.R;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.adapters.selection.EntryItem;
import com.garvalio.adapters.selection.EntryPicker;
import com.garvalio.adapters.selection.FormData;
import com.garvalio.dialogs.ChoiceDialog2;
import com.garvalio.data.Form;
import com.garvalio.data.GroupAccess;
import com.garvalio.model.appprefs.AppContext;

public class ImportSettingsAct extends BaseActivity {

	/**
	 * Modes travel as strings through toString and valueOf in the intent extras, so a renamed
	 * constant no longer matches values the caller sends or reads.
	 */
	public static enum ImportMode
	{
		CREATE_NEW,
		APPEND_TO,
		REPLACE_TO,
		TRUNCATE_TO,
		COPY_FROM;

		public Spanned describeHtml(String formName, String fieldName)
		{
			return Html.fromHtml(describe(formName, fieldName));
		}

		/**
		 * CREATE_NEW ignores both arguments, REPLACE_TO uses both, and the others use only
		 * formName; for example APPEND_TO with "Stock" gives "Add entries to <b>Stock</b>.". Every
		 * constant returns inside the switch, so no constant reaches the trailing string.
		 */
		public String describe(String formName, String fieldName)
		{
			switch (this)
			{
				case CREATE_NEW:
					return "Create a <b>New</b> form from list.";
				case APPEND_TO:
					return "Add entries to <b>" + formName + "</b>.";
				case REPLACE_TO:
					return "Add or Replace matching entries in <b>" + formName + "</b> that match <b>" + fieldName + "</b>.";
				case TRUNCATE_TO:
					return "Clear all and add entries to <b>" + formName + "</b>.";
				case COPY_FROM:
					return "Create new form using <b>" + formName + "</b> layout.";
			}

			return "Something is broken";
		}
	}

	/**
	 * Kept when the intent carries no mode extra or an empty one.
	 */
	private ImportMode mode = ImportMode.CREATE_NEW;

	private String formName;
	private String formGuid;
	private String fieldName;
	/**
	 * Item name of the chosen match field; it is shown in brackets beside fieldName when the two
	 * differ and is reset when another form is picked.
	 */
	private String fieldItemName; // optional
	private GroupAccess groupAccess;

	/**
	 * Unchecks a radio as it is disabled, so a greyed-out option is never left as the selected
	 * sub-option.
	 */
	private void setOptionEnabled(int id, boolean enabled)
	{
		RadioButton rb = (RadioButton) findViewById(id);
		rb.setEnabled(enabled);
		if (!enabled)
			rb.setChecked(false);
	}

	/**
	 * Also sets fieldName as a side effect, so callers must set fieldItemName first. With value
	 * "Code" and item name "SKU" the label reads "Matching on Code (SKU)", and the brackets are
	 * left out when both are equal. Null or empty clears fieldName and shows the prompt text.
	 */
	private void showMatchField(String fieldItemValue)
	{
		if (!TextUtils.isEmpty(fieldItemValue))
		{
			fieldName = fieldItemValue;

			if (fieldItemValue.equals(fieldItemName))
			{
				Button b = (Button)findViewById(R.id.importKey);
				b.setText(Html.fromHtml("Matching on <b>" + fieldName + "</b>"));
			}
			else {
				Button b = (Button)findViewById(R.id.importKey);
				b.setText(Html.fromHtml("Matching on <b>" + fieldName + "</b> (" + fieldItemName + ")"));
			}
		}
		else
		{
			fieldName = null;
			Button b = (Button)findViewById(R.id.importKey);
			b.setText(StringIds.chooseMatchField);
		}
	}

	private void showFormName(String formName)
	{
		this.formName = formName;
		Button b = (Button)findViewById(R.id.importForm);
		b.setText(Html.fromHtml("Using Form <b>" + this.formName + "</b>"));
	}

	/**
	 * Enabled only when Replace is enabled and checked and formGuid is non-empty, since onPickKey
	 * looks up the form by formGuid.
	 */
	private void updateKeyButton()
	{
		RadioButton replaceToMode = (RadioButton)findViewById(R.id.importReplace);
		Button b = (Button)findViewById(R.id.importKey);
		b.setEnabled(replaceToMode.isEnabled() && replaceToMode.isChecked() && !TextUtils.isEmpty(formGuid));
	}

	/**
	 * Ends with updateKeyButton so the key button always follows the Replace radio's state.
	 */
	private void setReplaceEnabled(boolean enabled)
	{
		RadioButton replaceToMode = (RadioButton)findViewById(R.id.importReplace);
		replaceToMode.setEnabled(enabled);
		if (!enabled)
			replaceToMode.setChecked(false);
		updateKeyButton();
	}

	/**
	 * Choosing "new" disables and unchecks every sub-option and disables the form picker; choosing
	 * "add to" enables them.
	 */
	private void updateModeViews()
	{
		RadioButton addToExistingMode = (RadioButton)findViewById(R.id.importAddTo);

		boolean enable = addToExistingMode.isChecked();

		((Button)findViewById(R.id.importForm)).setEnabled(enable);
		setOptionEnabled(R.id.importAppend, enable);
		setReplaceEnabled(enable);
		setOptionEnabled(R.id.importCopyFrom, enable);
		setOptionEnabled(R.id.importTruncate, enable);
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.importSettings);

		Intent i = getIntent();

		// A non-empty value must equal a constant name, or valueOf throws
		// IllegalArgumentException.
		String sMode = i.getStringExtra("ImportSettingsAct.mode");
		if(!TextUtils.isEmpty(sMode))
			mode = ImportMode.valueOf(sMode);
		formName = i.getStringExtra("ImportSettingsAct.formName");
		formGuid = i.getStringExtra("formGuid");
		fieldName = i.getStringExtra("ImportSettingsAct.fieldName");
		fieldItemName = i.getStringExtra("ImportSettingsAct.fieldItemName");
		groupAccess = i.getParcelableExtra("groupAccess");

		// The form label is shown only when both name and guid arrived; otherwise the button keeps
		// its layout text even though formName may hold a value.
		if (!TextUtils.isEmpty(formName) && !TextUtils.isEmpty(formGuid))
		{
			showFormName(formName);
		}

		if (!TextUtils.isEmpty(fieldName) && !TextUtils.isEmpty(fieldItemName))
		{
			showMatchField(fieldName);
		}

        // Checks the outer "add to" radio as well as the sub-option, because updateModeViews below
        // enables the sub-options only when "add to" is checked.
        switch (mode)
        {
            case CREATE_NEW:
                ((RadioButton)findViewById(R.id.importNew)).setChecked(true);
                break;
            case APPEND_TO:
                ((RadioButton)findViewById(R.id.importAddTo)).setChecked(true);
                ((RadioButton)findViewById(R.id.importAppend)).setChecked(true);
                break;
            case REPLACE_TO:
                ((RadioButton)findViewById(R.id.importAddTo)).setChecked(true);
                ((RadioButton)findViewById(R.id.importReplace)).setChecked(true);
                break;
            case TRUNCATE_TO:
                ((RadioButton)findViewById(R.id.importAddTo)).setChecked(true);
                ((RadioButton)findViewById(R.id.importTruncate)).setChecked(true);
                break;
            case COPY_FROM:
                ((RadioButton)findViewById(R.id.importAddTo)).setChecked(true);
                ((RadioButton)findViewById(R.id.importCopyFrom)).setChecked(true);
                break;
        }

		// Has to follow the switch, since it reads the checked state that the switch sets.
		updateModeViews();
	}

	public void onPickForm(View button)
	{
		ChoiceDialog2.showPicker(this, AppContext.getInstance().getForms(), new ChoiceDialog2.ResultCallback() {
			@Override
			public void onResult(boolean ok, Form form, String formName, String description) {
				if (ok)
				{
					String guid = form.guid;

					// Compares against the old formGuid before it is replaced below; a null
					// formGuid never equals, so the first pick always clears the match field,
					// which belongs to one form.
					if (!guid.equals(formGuid))
					{
						// reset the update field
						fieldItemName = null;
						showMatchField(fieldItemName);
					}

					showFormName(formName);
					formGuid = guid;
					updateKeyButton();
				}
			}
		});
	}

	/**
	 * Does nothing when no form is found for formGuid. Otherwise the user picks an entry, then
	 * chooses one of its fields in a dialog, and that field's item name and value become the match
	 * field.
	 */
	public void onPickKey(View button)
	{
		Form f = groupAccess.getKey(formGuid);
		if (f != null)
		{
			EntryPicker.pick(this, f, null, true, false, null, new EntryItem.EntryCallback() {
				@Override
				public void onLoaded(EntryItem entry, int index) {
					new ChoiceDialog2(ImportSettingsAct.this, StringIds.matchFieldTitle, -1, entry, new ChoiceDialog2.ChoiceCallback() {
						@Override
						public void onChoice(boolean ok, FormData formData) {
							if (ok)
							{
								fieldItemName = formData.getItemName();
								showMatchField(formData.getValue().toString());
							}
						}
					}).show();
				}
			});
		}
	}

	/**
	 * updateModeViews runs first so the enabled states follow the radio just tapped. Tapping "add
	 * to" then checks Append so a sub-option is always selected, and refreshes again so the key
	 * button sees Replace unchecked.
	 */
	public void onRadioButton(View button)
	{
		updateModeViews();

		int id = button.getId();
		if (id == R.id.importNew)
		{
			updateModeViews();
			mode = ImportMode.CREATE_NEW;
		}
		else if (id == R.id.importAddTo)
		{
			((RadioButton)findViewById(R.id.importAppend)).setChecked(true);
			updateModeViews();
			mode = ImportMode.APPEND_TO;
		}
		else if (id == R.id.importAppend)
		{
			mode = ImportMode.APPEND_TO;
		}
		else if (id == R.id.importReplace)
		{
			mode = ImportMode.REPLACE_TO;
		}
		else if (id == R.id.importCopyFrom)
		{
			mode = ImportMode.COPY_FROM;
		}
		else if (id == R.id.importTruncate)
		{
			mode = ImportMode.TRUNCATE_TO;
		}
	}

	/**
	 * Every mode except CREATE_NEW needs a form name, and REPLACE_TO also needs a match field. A
	 * failed check shows a message and leaves the screen open.
	 */
	public void onTitlebarActionClick(View view)
	{
		boolean ok = true;

		switch (mode)
		{
			case APPEND_TO:
				if (TextUtils.isEmpty(formName))
				{
					((GarvalioApp)getApplication()).showResource(StringIds.selectFormFirst, 0);
					ok = false;
				}
				break;
			case REPLACE_TO:
				if (TextUtils.isEmpty(formName))
				{
					((GarvalioApp)getApplication()).showResource(StringIds.selectFormFirst, 0);
					ok = false;
				}
				else if (TextUtils.isEmpty(fieldName))
				{
					((GarvalioApp)getApplication()).showResource(StringIds.selectMatchFieldFirst, 0);
					ok = false;
				}
				break;
			case TRUNCATE_TO:
				if (TextUtils.isEmpty(formName))
				{
					((GarvalioApp)getApplication()).showResource(StringIds.selectFormFirst, 0);
					ok = false;
				}
				break;
			case COPY_FROM:
				if (TextUtils.isEmpty(formName))
				{
					((GarvalioApp)getApplication()).showResource(StringIds.selectFormFirst, 0);
					ok = false;
				}
				break;
		}

		if (ok)
		{
			// The launching intent is returned with these extras overwritten, so extras not set
			// here, such as groupAccess, go back unchanged. The keys match those onCreate reads,
			// so the result can be passed back in to reopen these settings.
			Intent i = this.getIntent();
			i.putExtra("ImportSettingsAct.mode", mode.toString());
			i.putExtra("ImportSettingsAct.formName", formName);
			i.putExtra("formGuid", formGuid);
			i.putExtra("ImportSettingsAct.fieldName", fieldName);
			i.putExtra("ImportSettingsAct.fieldItemName", fieldItemName);
			setResult(RESULT_OK, i);
			finish();
		}
	}
}
