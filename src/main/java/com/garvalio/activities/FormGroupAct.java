/*
 * Creates or edits a form group's name, password and icon in the store opened from a SysAccess.
 * The SysAccess arrives as a Parcelable extra together with an optional group guid. onCreate loads
 * the existing group when the guid resolves, and hides the password field behind a change button
 * if a password is already set. The icon picker only updates iconKey and the preview. Nothing is
 * written until onTitlebarActionClick inserts or updates the row, sets the icon and closes the
 * database in a finally block.
 */
package com.garvalio.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.common.ViewUtils;
import com.garvalio.dialogs.IconPickerDialog;
import com.garvalio.data.GroupAccess;
import com.garvalio.forms.SysAccess;
import com.garvalio.forms.db.SysDbHelper;
import com.garvalio.adapters.IconAdapter;

public class FormGroupAct extends BaseActivity {
private SysAccess groupAccess;
private String groupGuid;
/**
 * Stays null for a new group. Whenever getIconResId yields -1 the default group image is shown.
 */
private String iconKey;

public static Intent createIntent(Context context, SysAccess groupAccess, String groupGuid) {
	Intent intent = new Intent(context, FormGroupAct.class);
	intent.putExtra("groupAccess", groupAccess);
	intent.putExtra("groupGuid", groupGuid);
	return intent;
}

/**
 * Reveals the password field so a saved password can be replaced. While the field stays hidden,
 * save leaves the stored password untouched.
 */
public void changePassword(View view) {
	findViewById(ResourceIds.passwordEdit).setVisibility(View.VISIBLE); // password
	findViewById(ResourceIds.changePasswordButton).setVisibility(View.GONE); // change
	findViewById(ResourceIds.passwordControls).setVisibility(View.VISIBLE);
}

public void onBackClick(View view) {
	finish();
}

public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(LayoutIds.formGroupAct);

	Intent intent = getIntent();
	groupAccess = intent.getParcelableExtra("groupAccess");
	groupGuid = intent.getStringExtra("groupGuid");
	// An empty guid means a new group. A guid that does not resolve also keeps the default title
	// and no icon key.
	if (!TextUtils.isEmpty(groupGuid)) {
		GroupAccess group = groupAccess.getGroup(groupGuid);
		if (group != null) {
			String title = SysDbHelper.getTitle(group);
			((EditText) findViewById(ResourceIds.groupNameEdit)).setText(title);
			((TextView) findViewById(ResourceIds.titlebarTitle)).setText("Edit Group");
			// With a password already set, the edit box is hidden and only the change button is
			// offered.
			if (!TextUtils.isEmpty(SysDbHelper.getPassword(group))) {
				findViewById(ResourceIds.passwordEdit).setVisibility(View.GONE); // password
				findViewById(ResourceIds.changePasswordButton).setVisibility(View.VISIBLE); // change
				findViewById(ResourceIds.passwordControls).setVisibility(View.GONE);
			}
			iconKey = SysDbHelper.getIconKey(group);
		}
	}
	final int iconResId = IconAdapter.getIconResId(iconKey);
	final ImageView iconView = (ImageView) findViewById(ResourceIds.groupIcon);
	if (iconResId == -1) {
		iconView.setImageResource(DrawableIds.icGroupDefault);
	}
	else {
		iconView.setImageResource(iconResId);
	}

	findViewById(ResourceIds.groupIconButton).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			new IconPickerDialog(FormGroupAct.this, new IconPickerDialog.SelectionListener() {
				public void onIconSelected(boolean confirmed, String iconKey, int imageId) {
					if (confirmed) {
						// Stored only on confirm. The database is not touched until save.
						FormGroupAct.this.iconKey = iconKey;
						iconView.setImageResource(imageId);
					}
				}
			}).show();
		}
	});
}

/**
 * save the group name, password and icon when the user clicks on the save image then dismiss
 */
public void onTitlebarActionClick(View view) {
	GarvalioApp app = (GarvalioApp) getApplication();

	final String groupName = ((EditText) findViewById(ResourceIds.groupNameEdit)).getText().toString().trim();
	// An empty name aborts before the database is opened.
	if (TextUtils.isEmpty(groupName)) {
		app.showText("Enter a Group Name then press Save", Toast.LENGTH_SHORT);
		return;
	}

	SysDbHelper db = SysDbHelper.open(groupAccess);
	try {
		ContentValues values = new ContentValues();
		values.put("title", groupName);

		// check the password
		EditText passField = (EditText) findViewById(ResourceIds.passwordEdit);
		// Only a visible password field is written. When it is hidden, the password key is left
		// out of values so the update keeps the existing one.
		if (passField.getVisibility() == View.VISIBLE) {
			String password = passField.getText().toString().trim();
			// A visible but empty field clears the password by storing null.
			if (!TextUtils.isEmpty(password)) {
				// store an MD5 hash of the password
				String noentropypwd = ViewUtils.md5Hash(password);
				// An empty hash result saves the group without a password and warns the user.
				if (TextUtils.isEmpty(noentropypwd)) {
					app.showText("MD5 Encryption not available. Cannot save password.", Toast.LENGTH_LONG);
					values.putNull("password");
				}
				else {
					values.put("password", noentropypwd);
				}
			}
			else {
				values.putNull("password");
			}
		}

		// A new group gets its guid from insertGroup, and setGroupIcon below then uses that guid.
		if (!TextUtils.isEmpty(groupGuid)) {
			db.updateGroup(groupGuid, values);
		}
		else {
			groupGuid = db.insertGroup(values, null);
		}
		db.setGroupIcon(groupGuid, iconKey);
	} finally {
		// Closed even if the insert or update throws, in which case finish is skipped.
		db.close();
	}
	finish();
}

}
