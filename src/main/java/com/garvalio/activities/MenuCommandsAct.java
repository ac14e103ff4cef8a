/*
 * Edits the command lists of one menu group. Each ButtonKind available in the runtime mode gets
 * its own RecordListAdapter, and one CommandAdapter shown in a ScrollingCommandsView holds all of
 * them. onCreate parses the incoming JSON array and builds each kind's list from its matching
 * entry. A tap on a row either adds a command, toggles the row, or opens an editor through
 * CommandBuilder.dispatch, with the edited command kept in pendingItem. Editor results on request
 * codes 2–7 refresh whichever list holds pendingItem. Request code 1 answers the unsaved-changes
 * alert: OK saves and finishes, and cancel finishes with RESULT_CANCELED.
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
import com.garvalio.adapters.CommandAdapter;
import com.garvalio.adapters.CommandAdapter.Item;
import com.garvalio.adapters.RecordListAdapter;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.ButtonKind;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.RuntimeMode;
import com.garvalio.common.LocalRemoteMapping;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.FormContext;
import com.garvalio.views.ScrollingCommandsView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the command lists of one menu group, one list per ButtonKind. The result goes back as a
 * JSON array in "garvalio.link", with each entry tagged by "menuItem".
 */
public class MenuCommandsAct extends BaseActivity implements PopupViewLayout.PopupListener, RecordListAdapter.Listener
{
	private String formDbName;
	private String formName;
	private String link;
	/**
	 * Null when the "local_remote" extra is absent. It is used only when a kind's default command
	 * set is built.
	 */
	private HashMap<String, String> localRemote;
	private FormContext formSession;
	/**
	 * Decides which ButtonKinds get a list and is passed to every command created here. It is
	 * never null after onCreate.
	 */
	private RuntimeMode menuGroup;
	//
	private CommandAdapter adapter;
	private ScrollingCommandsView commandsView;
	//
	private Command pendingItem;
	
	/**
	 * Refreshes only the list that currently contains pendingItem. If pendingItem is null or no
	 * longer in any list, findHandlerFor returns null and nothing happens. The same task is handed
	 * to CommandBuilder.dispatch.
	 */
	private Runnable refreshTask = new Runnable ()
	{
		@Override public void run ()
		{
			RecordListAdapter ab = findHandlerFor (pendingItem);
			if (ab != null)
				ab.refresh ();
		}
	};	
	
	@Override protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
	    case 1:
			switch (resultCode)
			{
			case RESULT_CANCELED :
				finishCancelled ();
				break;
			case RESULT_OK :
				saveAndFinish ();
				break;
			}
			break;
					
	    case 2:
	    case 3:
	    case 4:
	    case 5:
	    case 6:
	    case 7:
	        // launchItemEditor dispatches with base 2, so request codes 2–7 map back to indexes
	        // 0–5 (for example, 4 becomes 2). The list is refreshed only when the result was OK
	        // and dispatchResult reports a change.
	        if (resultCode == RESULT_OK && CommandBuilder.dispatchResult(formSession, pendingItem, requestCode - 2, data))
	    		refreshTask.run ();
	        break;
		}
	}
	
	@Override public void onBackPressed ()
	{
		// An open popup takes the back press first. Next, unsaved changes raise the alert, and
		// only a clean editor exits at once.
		PopupViewLayout activePopup = findViewById (ResourceIds.popupLayout);
		if (activePopup.handleBackPressed ())
			return;
		
		if (blockIfUnsaved ())
			return;
		
		finishCancelled ();
	}

	@Override public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (LayoutIds.menuCommands);
		
		Intent intent = getIntent ();
		formSession = new FormContext (this, intent);
		formName = intent.getStringExtra ("formname");
		formDbName = intent.getStringExtra ("formDbName");
		LocalRemoteMapping rrd = intent.getParcelableExtra ("local_remote");
		if (rrd != null)
			localRemote = rrd.getMapping ();
		
		String menuGroupS = intent.getStringExtra ("menuGroup");
		// A null here means the extra was missing or named no mode that fromString matched,
		// because null is the fallback it is given.
		menuGroup = RuntimeMode.fromString (menuGroupS, null);
		if (menuGroup == null)
		{
			menuGroup = RuntimeMode.FORM_RUNTIME;
			/* SET TEXT VIEW */
			TextView stv = findViewById (ResourceIds.menuGroupLabel);
			stv.setText ("DEFAULT " + menuGroup.getDisplayName (this) + " for:");
		}
		else
		{
			TextView stv = findViewById (ResourceIds.menuGroupLabel);
			stv.setText (menuGroup.getDisplayName (this) + " for:");
		}
		
		if (!TextUtils.isEmpty (formName))
		{
		  TextView stv = findViewById (ResourceIds.formNameLabel);
			stv.setText (formName);
		}
			
		link = intent.getStringExtra ("garvalio.link");
		JSONArray menuArray = null;
		
		commandsView = findViewById (ResourceIds.commandsView);
		
		ArrayList <Item> items = new ArrayList <Item> ();
		if (!TextUtils.isEmpty (link))
		{
			// Malformed JSON is ignored and leaves menuArray null, so every kind is then built
			// from its defaults as if nothing had been saved.
			try
			{
				menuArray = new JSONArray (link);
			}
			catch (JSONException e)
			{
			}
		}
		// Rows appear in ButtonKind.values() order, and serializeCommands writes entries in the
		// same order.
		for (ButtonKind kind : ButtonKind.values ())
		{
			if (kind.isAvailableIn (menuGroup))
			{
				JSONObject json = findCommandJson (menuArray, kind);
				// isNew is true only when no array was parsed. A kind missing from an existing
				// array therefore gets just a single command, not its default set.
				items.add (new Item (kind, createCommandsHandler (json, (menuArray == null), kind, localRemote)));
			}
		}
		adapter = new CommandAdapter (items);
		commandsView.setAdapter (adapter);
	}

	/**
	 * A saved entry for the kind wins, after the root row that adds commands. With no saved array,
	 * the kind's default set is built. If an array exists but has no entry for this kind, the list
	 * gets a single command.
	 */
	private RecordListAdapter createCommandsHandler(JSONObject json, boolean isNew, ButtonKind kind, HashMap <String, String> subRemappings)
	{
		RecordListAdapter abr = new RecordListAdapter (this);
		if (json != null)
		{
			abr.addItem(ButtonKind.createCommand(formSession, formDbName, formName, Command.DEFAULT_MAP, abr, menuGroup));
			abr.loadFromJson(formSession, abr, json, formDbName, formName, menuGroup);
		}
		else if (isNew)
		{
			for (Command item : kind.createCommands(formSession, formDbName, formName, Command.DEFAULT_MAP, subRemappings, abr, menuGroup))
				abr.addItem(item);
		}
		else
			abr.addItem(ButtonKind.createCommand(formSession, formDbName, formName, Command.DEFAULT_MAP, abr, menuGroup));
		return abr;
	}
	
	/**
	 * The outer adapter is notified so that each kind's row can resize. A change that is only a
	 * selection does not open the editor.
	 */
	@Override public void onItemChanged (RecordListAdapter abr, Command item, int itemIndex, boolean justSelection)
	{
		if (adapter != null)
			adapter.notifyDataSetChanged ();
		if (!justSelection)
			launchItemEditor (item, itemIndex);
		commandsView.requestLayout ();
	}
	
	private void launchItemEditor (Command item, int itemIndex)
	{
		// Must be set before dispatch, because both refreshTask and onActivityResult find the
		// edited command through this field.
		pendingItem = item;
		CommandBuilder.dispatch(formSession, item, itemIndex, 2, formName, formDbName, refreshTask, null);
	}

	@Override public boolean validateItemOption (RecordListAdapter abr, Command item, boolean isEdit,  Object option)
	{
		// rule: only 1 goto one return
		if (option instanceof ButtonCommand)
		{
			// Only types 1 and 2 are refused on a conflict. A conflicting option of any other type
			// still returns true.
			int type = ((ButtonCommand) option).getType ();
			if (abr.hasConflict(item, type))
			{ // clash
				if (type == 1)
				{
					startActivity (AlertAct.createIntent (this, "Not Allowed",
							 "You can only have 1 goto value", AlertAct.CancelMode.NONE));
					return  false;
				}
				if (type == 2)
				{
					startActivity (AlertAct.createIntent (this, "Not Allowed",
							"You can only have 1 return value", AlertAct.CancelMode.NONE));
					return  false;
				}
			}
		}
		return true;
	}
	
	public void onLVItemButton (View v)
	{
		// Each row's button is tagged with that row's Command.
		Command item = (Command) v.getTag ();
		RecordListAdapter abr = findHandlerFor (item);
		if (abr != null)
		{
			Command root = abr.getRoot ();
			// The root row adds a new command when canAddItem allows it and then clears its own
			// selection. Any other row toggles instead.
			if (root == item)
			{ // add item
				if (item.canAddItem ())
				{
					// The new command's boolean flag is true only in the LIST_PROCESS mode.
					abr.addItem (new Command (formSession, formDbName, formName, Command.ROOT, (menuGroup == RuntimeMode.LIST_PROCESS),
							Command.DEFAULT_MAP, true, ButtonCommand.createDefault(this, menuGroup), abr));
					adapter.notifyDataSetChanged ();
				}
				if (item.isSelected ())
				{	// toggle
					item.setSelected (false);
					adapter.notifyDataSetChanged ();
				}
			}
			else
			{ // toggle
				abr.toggleItem (item);
				adapter.notifyDataSetChanged ();
			}
		}
	}

	public void onTitlebarActionClick (View v)
	{
		saveAndFinish ();
	}
	
	public void onTitlebarOnBack (View v)
	{
		if (blockIfUnsaved ())
			return;
		finishCancelled ();
	}
	
	public void onTitlebarOnClear (View v)
	{
		Intent intent = getIntent ();
		// Clear returns OK with a null link and changed set to true. It skips the unsaved-changes
		// alert and drops every list.
		intent.putExtra ("garvalio.link", (String) null);
		intent.putExtra ("changed", true);
		setResult (RESULT_OK, intent);
		finish ();
	}
	
	/*
	 * Internal helper
	 */
	
	private void finishCancelled ()
	{
		setResult (RESULT_CANCELED);
		finish ();
	}

	/**
	 * Returns the first entry whose "menuItem" resolves to this kind, or null. Entries that are
	 * not objects, or that lack "menuItem", are skipped.
	 */
	private JSONObject findCommandJson (JSONArray arr, ButtonKind kind)
	{
		if (arr != null)
		{
			int e = arr.length ();
			for (int a = 0; a < e; a++)
			{
				try
				{
					JSONObject cjson = arr.getJSONObject (a);
					if (ButtonKind.fromString (cjson.getString ("menuItem"), null) == kind)
						return cjson;
				}
				catch (JSONException e1)
				{
				}
			}
		}
		return null;
	}

	/**
	 * Searches the lists of all kinds in adapter order and returns null when none contains c.
	 */
	private RecordListAdapter findHandlerFor (Command c)
	{
		int count = adapter.getCount ();
		for (int a = 0; a < count; a++)
		{
			CommandAdapter.Item item  = adapter.getItem (a);
			if (item.getCommands().contains (c))
				return  item.getCommands();
		}
		return null;
	}

	/**
	 * Lists whose toJson returns null are left out, so if every list returns null the result is
	 * "[]". Each entry is tagged with the kind's toString(), which findCommandJson reads back
	 * through ButtonKind.fromString.
	 */
	private String serializeCommands ()
	{
		int count = adapter.getCount ();
		JSONArray mArray = new JSONArray ();
		for (int a = 0; a < count; a++)
		{
			Item item  = adapter.getItem (a);
			JSONObject type = item.getCommands().toJson ("command");
			if (type != null)
			{
				try
				{
					type.put ("menuItem", item.getKind().toString ());
				}
				catch (JSONException e)
				{
				}
				mArray.put (type);
			}
		}
		return mArray.toString ();
	}

	/**
	 * Returns true after starting the alert, and the caller must then stop. The answer comes back
	 * to onActivityResult under code 1.
	 */
	private boolean blockIfUnsaved ()
	{
		if (!adapter.isUnmodified ())
		{
			AlertAct.startWithNotify (this,
					StringIds.discardChangesTitle,
					StringIds.discardChangesMessage, 1, true);
			return true;
		}
		return false;
	}

	private void saveAndFinish ()
	{
		Intent intent = getIntent ();
		intent.putExtra ("garvalio.link", serializeCommands ());
		// The link is always rewritten, but "changed" is true only when some list was modified.
		intent.putExtra ("changed", !adapter.isUnmodified ());
		setResult (RESULT_OK, intent);
		finish ();
	}

	@Override public void onLayoutReady (PopupViewLayout pva)
	{
	}
}
