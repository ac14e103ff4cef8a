/*
 * Edits the equation of one form field and returns it in the "garvalio.math.equation" extra.
 * onCreate lists the form's fields, sorts them and passes them to MathView with the table name and
 * value type. MathView restores the equation once the popup layout is ready. Saving succeeds only
 * when MathView accepts the equation, clearing returns OK with a null equation, and back first
 * closes any open popup.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.common.FormField;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.FormContext;
import com.garvalio.data.db.FormNames;
import com.garvalio.equation.EntryView;
import com.garvalio.fields.Lookup;
import com.garvalio.views.MathView;

import java.util.Collections;
import java.util.List;

public class MathAct extends BaseActivity implements PopupViewLayout.PopupListener {
	private FormContext access;
	private MathView mathView;
	
	/**
	 * Returns false when it just closed an open popup, so one back press only dismisses that
	 * popup. Otherwise it refreshes the editor visibility and allows closing.
	 */
	private boolean canClose() {
		if (((PopupViewLayout) findViewById( ResourceIds.popupLayout )).closePopup()) {
			return false;
		}
		mathView.updateEditorVisibility();
		return true;
	}

	public static Intent createIntent( FormContext access, String formDbName, String equation, String fieldName, EntryView valueType ) {
		Intent intent = access.newIntent(MathAct.class);
		intent.putExtra("formDbName", formDbName);
		intent.putExtra( "garvalio.math.equation", equation );
		intent.putExtra( "math.fieldname", fieldName );
		intent.putExtra( "math.valueType", valueType.name() );
		return intent;
	}
	
	@Override
	public void onLayoutReady( PopupViewLayout popup ) {
		mathView.restoreEquation();
	}
	
	@Override
	public void onBackPressed() {
		if ( canClose() ) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( LayoutIds.mathLayout);
		
		Intent intent = getIntent();
		access = new FormContext(this, intent);
		String fieldName = intent.getStringExtra("math.fieldname");
		((TextView) findViewById( ResourceIds.fieldNameText)).setText(fieldName);
		String equation = intent.getStringExtra("garvalio.math.equation");

		EntryView valueType = EntryView.valueOf(intent.getStringExtra("math.valueType"));
		String formDbName = intent.getStringExtra("formDbName");
		// The table name comes from the context's group and the form's db name, and MathView
		// receives it together with the fields.
		String tableName = FormNames.tableName(access.context.group, formDbName);
		List<FormField> fields = Lookup.listFields(access, true, formDbName);
		// Fields are sorted by EntryType.ORDER before being handed to the view.
		Collections.sort( fields, com.garvalio.common.EntryType.ORDER );

		mathView = (MathView) findViewById( ResourceIds.mathView );
		mathView.setup(access, equation, fields, tableName, valueType);
	}
	
	public void onTitlebarActionClick(View view) {
		// If submitEquation rejects the equation, the screen stays open and nothing is returned.
		if (mathView.submitEquation(this)) {
			Intent intent = getIntent();
			intent.putExtra("garvalio.math.equation", mathView.getEquation());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	public void onTitlebarOnBack(View view) {
		if ( canClose() ) {
			// Finishes without setting a result, so the caller receives RESULT_CANCELED.
			finish();
		}
	}
	
	public void onTitlebarOnClear(View view) {
		Intent intent = getIntent();
		intent.putExtra("garvalio.math.equation", (String) null);
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
