/*
 * Edits one field's properties across three tabs, and each tab has its own page handler created
 * the first time it is shown. currentPageHandler is the handler of the visible tab. It fills and
 * validates the returned intent, reports unsaved changes, and receives every activity result
 * except request 1. pageType and tab ids do not match one-to-one: type 0 is tab 0, type 1 is tab 2
 * and type 2 is tab 1. Request 1 answers the discard-changes alert.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

public class PDFPropertyAct extends BaseActivity implements TabView.TabChangeListener
{
	/**
	 * Read from the intent and rewritten on every tab change. It is returned with the result.
	 */
	private int pageType;
	/**
	 * When true, the tabs are disabled, the menu offers update instead of add, and the delete
	 * entry is enabled.
	 */
	private boolean replaceExisting;
	private boolean savedField;
	/* item handlers */
	private BasicPageHandler basicPageHandler;
	private AdvancedPageHandler advancedPageHandler;
	private SecondPageHandler secondPageHandler;
	/**
	 * Null until the first onTabChanged. isPageDirty checks for null, but the other callers assume
	 * a tab has already been shown.
	 */
	private FormItemControl currentPageHandler;
	//
	private FormContext formSession;
	private TabView tabView;
	
	@Override protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
	    case 1:
			switch (resultCode)
			{
			// RESULT_FIRST_USER keeps the screen open. OK attempts a save, and any other code
			// finishes. Both returns skip the super call.
			case RESULT_FIRST_USER :
				return;
			case RESULT_OK :
				returnResult (false);
				return;
			}
			finish ();
			break;

	    default:
	        // Every other request code goes to the handler of the tab shown when the result
	        // arrives.
	        currentPageHandler.onResult(requestCode, resultCode, data);
	        break;
		}		
		
		super.onActivityResult (requestCode, resultCode, data);
	}
	
	@Override public void onBackPressed ()
	{
		PopupViewLayout activePopup = findViewById (ResourceIds.popupLayout);
		if (activePopup.handleBackPressed ())
			return;

		if (confirmDiscardChanges ())
			return;
		
		super.onBackPressed ();
	}
	
	@Override public void onConfigurationChanged (Configuration newConfig)
	{
		tabView.requestLayout ();
		super.onConfigurationChanged (newConfig);
	}
	
	@Override public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (LayoutIds.pdfProperty);
		
		Intent intent = getIntent ();
		formSession = new FormContext (this, intent);
		pageType = intent.getIntExtra ("com.sailform.type", 0);
		replaceExisting = intent.getBooleanExtra ("com.sailform.replace", false);
		savedField = intent.getBooleanExtra ("com.sailform.saved", false);
		tabView = findViewById (ResourceIds.tabView);
		// A pageType outside 0–2 selects no tab in this switch.
		switch (pageType)
		{
		case 0 :
			tabView.setCurrentTab(0, this);
			break;
			
		case 1 :
			tabView.setCurrentTab(2, this);
			break;
			
		case 2 :
			tabView.setCurrentTab(1, this);
			break;
		}
		// Tabs are disabled while replacing an existing field, so its type cannot be changed.
		tabView.setEnabled (!replaceExisting);
	}
	
	public void onTitlebarActionClick (View v)
	{
		returnResult (false);
	}
	
	public void onTitlebarMenuClick (View v)
	{
		final PopupViewLayout popupLayout = (PopupViewLayout) findViewById (ResourceIds.popupLayout);
		PopupMenu pm = new PopupMenu (this, "Menu", PopupPlacement.PopupPosition.TOP, new PopupPlacement.PopupItemListener ()
		{
			@Override public void onItemSelected (PopupItem source, int id, boolean equals)
			{
				switch (id)
				{
				// These ids match the three addItem calls below.
				case 1 :
					returnResult (false);
					break;
				case 2 :
					returnResult (true);
					break;
				case 3 :
					// The popup is closed first. If the page is dirty, the alert is shown and the
					// activity stays open.
					popupLayout.closePopup (source.getPopupId ());
					if (!confirmDiscardChanges ())
						finish ();
					break;
				}
			}
		});
		pm.addItem(this, 1, DrawableIds.iconSave, (replaceExisting ? StringIds.updateField : StringIds.addField),	true);
		// The last argument is true only when an existing field is being replaced.
		pm.addItem(this, 2, DrawableIds.iconDelete, StringIds.deleteField, replaceExisting);
		pm.addItem(this, 3, DrawableIds.iconClose, StringIds.close,	true);
		Rect r = ViewUtils.getScreenRect (v);
		popupLayout.showPopup (pm, r.centerX (), r.bottom, true);
	}
	
	/*
	 * Internal helpers
	 */
	
	private boolean isIntentValid (Intent intent)
	{	
		// fillIntent also acts as validation: when it returns false, returnResult neither sets a
		// result nor finishes.
		return currentPageHandler.fillIntent (intent);
	}

	private boolean isPageDirty ()
	{
		return currentPageHandler != null ? currentPageHandler.isModified() : false;
	}

	private void returnResult(boolean deleteField)
	{
		Intent intent = new Intent();
		// The handler's extras are followed by type, replace flag and delete flag. For example,
		// deleting a field edited on tab 1 returns type 2, replace true and deleteField true.
		if (isIntentValid(intent))
		{
			intent.putExtra("com.sailform.type", pageType);
			intent.putExtra("com.sailform.replace", replaceExisting);
			intent.putExtra("garvalio.deleteField", deleteField);
	
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private boolean confirmDiscardChanges ()
	{
		if (isPageDirty ())
		{
			AlertAct.startWithNotify (this,
					StringIds.discardChangesTitle,
					StringIds.discardChangesMessage, 1, true);
			return true;
		}
		return false;
	}

	@Override public void onTabChanged (TabViewPage newPage, TabViewPage oldPage)
	{
		// The item name from the outgoing page is carried to the new page, so a name typed on one
		// tab survives a switch.
		String df = null;
		if (currentPageHandler != null)
			df = currentPageHandler.getItemName ();
		
		switch (newPage.getPageId ())
		{
		case 0 :
			pageType = 0;
			// A handler is built only on the first visit to its tab. Later visits only receive the
			// carried name through setText2.
			if (basicPageHandler == null)
			{
				basicPageHandler = new BasicPageHandler (formSession, tabView, newPage,	getIntent (), replaceExisting, savedField);
				basicPageHandler.setItemDisplayName (getIntent (), df);
			}
			else
				basicPageHandler.setText2 (df);
			currentPageHandler = basicPageHandler;
			break;
			
		case 1 :
			// Tab 1 sets type 2, and tab 2 below sets type 1, mirroring the mapping used in
			// onCreate.
			pageType = 2;
			if (secondPageHandler == null)
			{
				secondPageHandler = new SecondPageHandler (formSession, tabView, newPage, getIntent (), replaceExisting, savedField);
				secondPageHandler.setItemDisplayName (getIntent (), df);
			}
			else
				secondPageHandler.setText2 (df);
			currentPageHandler = secondPageHandler;
			break;
			
		case 2 :
			pageType = 1;
			if (advancedPageHandler == null)
			{
				advancedPageHandler = new AdvancedPageHandler (formSession, tabView, newPage, getIntent (), replaceExisting,savedField);
				advancedPageHandler.setItemDisplayName (getIntent (), df);
			}
			else
				advancedPageHandler.setText2 (df);
			currentPageHandler = advancedPageHandler;
			break;
		}
		// Runs on every switch, including returns to a page whose handler already exists.
		currentPageHandler.initControls ();
	}
}
