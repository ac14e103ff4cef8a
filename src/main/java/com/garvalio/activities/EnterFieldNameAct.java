/*
 * Edits a single field name: the "com.garvalio.field_name" extra fills the text box, and the
 * titlebar action returns the trimmed name under the same key in the launching intent.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;

public class EnterFieldNameAct extends Activity {
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(LayoutIds.enterFieldNameAct);

	Intent intent = getIntent();
	String fieldName = intent.getStringExtra("com.garvalio.field_name");
	((EditText) findViewById(ResourceIds.fieldNameEdit)).setText(fieldName);
}

public void onTitlebarActionClick(View view) {
	String fieldName = ((EditText) findViewById(ResourceIds.fieldNameEdit)).getText().toString().trim();
	// Blank or whitespace-only input is ignored, and the screen stays open.
	if (!TextUtils.isEmpty(fieldName)) {
		Intent intent = getIntent();
		intent.putExtra("com.garvalio.field_name", fieldName);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}

}
