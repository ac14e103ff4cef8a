/*
 * Confirms a restore, load-empty, append or delete of one backup file or group file, then hands
 * the confirmed choice back to the caller. onCreate takes the file name from the last path segment
 * of a data Uri and falls back to the extras. For group files it relabels the screen. Each action
 * button opens AlertAct with its own request code (2 load, 3 append, 4 load empty, 5 delete). When
 * that alert returns OK, onActivityResult finishes with the request code as this screen's result
 * and returns the launch intent.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.common.HelpButton;
import com.garvalio.data.BackupReader;
import com.garvalio.data.GroupAccess;
import com.garvalio.forms.SysAccess;
import com.garvalio.data.db.FormNames;

import java.util.List;

public class LoadDelBackupAct extends BaseActivity {
	/**
	 * True for group files and for any file opened by Uri. It switches every alert text and hides
	 * the backup-only sections.
	 */
	private boolean isGroup;
	/**
	 * Marks the file as a plain backup; the GroupAccess is what onCreate uses to look up the
	 * backup's form name.
	 */
	public static Intent createRestoreIntent( Activity activity, GroupAccess access, String backupFileName ) {
		Intent intent = new Intent( activity, LoadDelBackupAct.class);
		intent.putExtra( "groupAccess", access );
		intent.putExtra( "filename", backupFileName );
		intent.putExtra("group", false);
		return intent;
	}

	public static Intent createUriIntent(Activity activity, SysAccess access, Uri uri) {
		Intent intent = new Intent( activity, LoadDelBackupAct.class);
		intent.setData( uri );
		intent.putExtra("sysAccess", access );
		return intent;
	}

	public static Intent createGroupIntent( Activity activity, SysAccess access, String groupFileName ) {
		Intent intent = new Intent( activity, LoadDelBackupAct.class);
		intent.putExtra("sysAccess", access );
		intent.putExtra( "filename", groupFileName );
		intent.putExtra( "group", true );
		return intent;
	}

	private String fileName;

	private String formName;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is the request code, e.g. 5 when delete was confirmed, so the caller can
		// tell the actions apart. The returned intent carries "formGuid" when onCreate found one.
		// A declined alert leaves this screen open.
		if( resultCode == RESULT_OK ) {
			setResult(requestCode, getIntent());
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onAppend(View view) {
		Intent intent = new Intent(this, AlertAct.class);
		intent.putExtra("title", getString(StringIds.appendTitle));
		// The message is formatted with the file name and with the form name that onCreate looked
		// up.
		intent.putExtra("message", getString(StringIds.appendMessage, fileName, formName));
		startActivityForResult(intent, 3);
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(LayoutIds.loadBackupLayout);
		
		Intent intent = getIntent();
		SysAccess sysAccess = intent.getParcelableExtra("sysAccess");
		GroupAccess groupAccess = intent.getParcelableExtra("groupAccess");
		Uri uri = intent.getData();
		if ( uri != null ) {
			List<String> segments = uri.getPathSegments();
			// A Uri with no path segments leaves fileName unset, so the extras are tried next.
			if ( segments != null && segments.size() > 0 ) {
				fileName = segments.get( segments.size() - 1 );
				isGroup = true;
				findViewById(ResourceIds.deleteSection).setVisibility( View.GONE );
			}
		}
		
		if (TextUtils.isEmpty(fileName)) {
			fileName = intent.getStringExtra("filename");
			isGroup = intent.getBooleanExtra("group", false);
		}
		// With no name from either source the screen cancels before any file is opened.
		if (TextUtils.isEmpty(fileName)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		if ( ! isGroup ) {
			BackupReader reader = new BackupReader();
			// The reader is closed on both paths: after a failed existence check and after the
			// form guid is read.
			if ( ! reader.exists( fileName )) {
				reader.close();
				((GarvalioApp) getApplication()).showResource( StringIds.backupReadError, 1 );
				finish();
				return;
			}

			String formGuid = reader.readFormGuid( this );
			reader.close();


			((TextView) findViewById( ResourceIds.titlebarTitle )).setText( "Restore Backup" );
			((TextView) findViewById( ResourceIds.fileLabel )).setText( getString( StringIds.backupFileLabel, fileName ) );

			Button b = (Button) findViewById( ResourceIds.appendButton);
			// Append stays disabled without a form guid. When the guid maps to a known form name,
			// the button is enabled and the guid is stored in the launch intent, which
			// onActivityResult hands back. An unknown name leaves the button as the layout set it.
			if (TextUtils.isEmpty(formGuid)) {
				b.setEnabled(false);
			}
			else {
				formName = FormNames.formNameFor(groupAccess, formGuid);
				if (!TextUtils.isEmpty(formName)) {
					intent.putExtra("formGuid", formGuid);
					b.setEnabled(true);
				}
			}
		} else {
			// Group files have no append option, and the load, load-empty and delete controls get
			// group labels and help texts.
			findViewById( ResourceIds.appendSection ).setVisibility( View.GONE );
			((TextView) findViewById( ResourceIds.titlebarTitle )).setText( "Restore Group" );
			((TextView) findViewById( ResourceIds.fileLabel )).setText( getString( StringIds.groupFileLabel, fileName ) );
			((HelpButton) findViewById( ResourceIds.loadHelp )).setHelp( StringIds.groupHelp1 );
			((Button) findViewById( ResourceIds.loadButton )).setText( StringIds.groupButton1 );
			((HelpButton) findViewById( ResourceIds.loadEmptyHelp )).setHelp( StringIds.groupHelp2 );
			((Button) findViewById( ResourceIds.loadEmptyButton )).setText( StringIds.groupButton2 );
			((HelpButton) findViewById( ResourceIds.deleteHelp )).setHelp( StringIds.groupHelp3 );
			((Button) findViewById( ResourceIds.deleteButton )).setText( StringIds.groupButton3 );
		}
	}
	
	public void onDelete(View view) {
		Intent intent = new Intent(this, AlertAct.class);
		if ( isGroup ) {
			intent.putExtra("title", getString(StringIds.deleteGroupTitle));
			intent.putExtra("message", getString(StringIds.deleteGroupMessage, fileName));
		} else {
			intent.putExtra("title", getString(StringIds.deleteTitle));
			intent.putExtra("message", getString(StringIds.deleteMessage, fileName));
		}
		startActivityForResult(intent, 5);
	}
	
	public void onLoad(View view) {
		Intent intent = new Intent(this, AlertAct.class);
		if (isGroup) {
			intent.putExtra("title", getString(StringIds.loadGroupTitle));
			intent.putExtra("message", getString(StringIds.loadGroupMessage, fileName));
		} else {
			intent.putExtra("title", getString(StringIds.loadTitle));
			intent.putExtra("message", getString(StringIds.loadMessage, fileName));
		}
		startActivityForResult(intent, 2);
	}

	public void onLoadEmpty(View view) {
		Intent intent = new Intent(this, AlertAct.class);
		if (isGroup) {
			intent.putExtra("title", getString(StringIds.loadEmptyGroupTitle));
			intent.putExtra("message", getString(StringIds.loadEmptyGroupMessage, fileName));
		} else {
			intent.putExtra("title", getString(StringIds.loadEmptyTitle));
			intent.putExtra("message", getString(StringIds.loadEmptyMessage, fileName));
		}
		startActivityForResult(intent, 4);
	}

}
