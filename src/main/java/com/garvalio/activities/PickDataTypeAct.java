/*
 * Shows the entry types from ListBoxes, populated with the current "entryType" extra. The chosen
 * type is returned as a string in that same extra with RESULT_OK.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.adapters.ListBoxes;
import com.garvalio.common.EntryType;
import com.garvalio.views.listBox.ListItem;

public class PickDataTypeAct extends BaseActivity
{
	@Override public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (LayoutIds.titledList);
		
		((TextView) findViewById (ResourceIds.titleText)).setText ("Pick Data Type");
		ListBoxes adapter = new ListBoxes ();
		Intent intent = getIntent ();
		String tS = intent.getStringExtra ("entryType");
		// A missing or empty extra passes null to populate. EntryType.valueOf throws for a name
		// that is not a constant.
		EntryType type = !TextUtils.isEmpty (tS) ? EntryType.valueOf (tS) : null;
		adapter.populate (this, type);
		
		ListView listView = findViewById (ResourceIds.listView);
		listView.setAdapter (adapter);	
		listView.setOnItemClickListener (new AdapterView.OnItemClickListener ()
		{
			@Override public void onItemClick (AdapterView<?> adapterView,View parent, int position, long id)
			{
				ListBoxes adapter = ((ListBoxes) adapterView.getAdapter ());
				ListItem item = adapter.getItem (position);
				Intent intent = getIntent ();
				// Each item's value must be an EntryType, or this cast fails.
				intent.putExtra ("entryType", ((EntryType) item.getValue ()).toString ());
				setResult (RESULT_OK, intent);
				finish ();
			}
		});
	}
	
	public void onTitlebarActionBack (View v)
	{
		// Finishes without setResult, so the caller receives RESULT_CANCELED.
		finish ();
	}	
}
