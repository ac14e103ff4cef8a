/*
 * Hosts the property editor for one form item as three tab pages, edit, link and content. Each
 * page is backed by a page object created the first time its tab is shown. activePage tracks the
 * page of the most recently selected tab, and the display name is carried across tab switches so a
 * rename on one page appears on the next. Finishing validates through activePage.fillIntent and
 * returns the type code, the replace flag and the hide or delete choice. Unsaved changes raise an
 * AlertAct prompt, and its answer comes back through onActivityResult under request 1.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.Edition;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

public class FieldPropertiesAct extends BaseActivity implements TabView.TabChangeListener {
/**
 * Pages are created on first visit and kept afterwards, so switching back preserves their state.
 */
private FieldEditAct editPage;
private LinkFieldControl linkPage;
private ContentControl contentPage;
private FormItemControl activePage;
/**
 * True when editing an existing item. It labels save as update, enables hide and delete in the
 * menu, and disables the page tabs.
 */
private boolean replace;
private String displayName;
/**
 * Type code returned to the caller. Tab ids and type codes differ: tab 1 (link) is type 2 and tab
 * 2 (content) is type 1.
 */
private int fieldType;
private TabView pageTabs;
private TabView generalTabs;
private TabView layoutTabs;
/**
 * Read from the launch extras and passed unchanged to each page constructor.
 */
private boolean saved;
private FormContext helper;

/**
 * populate results intent for finish()
 */
private boolean isValidIntent(Intent results) {
	// fillIntent both fills the results and reports validity. When it returns false,
	// finishWithResult does nothing and the screen stays open.
	return activePage.fillIntent(results);
}

private boolean hasUnsavedChanges() {
	// While no page exists there is nothing to lose.
	return (activePage != null) ? activePage.isModified() : false;
}

private void finishWithResult(boolean deleteField, boolean hide) {
	Intent results = new Intent();
	if (isValidIntent(results)) {
		results.putExtra("com.sailform.type", fieldType);
		results.putExtra("com.sailform.replace", replace);
		results.putExtra("hide", hide);
		results.putExtra("garvalio.deleteField", deleteField);
		setResult(Activity.RESULT_OK, results);
		finish();
	}
}

private boolean confirmDiscardChanges() {
	if (hasUnsavedChanges()) {
		// Returning true tells the caller that the prompt has taken over. The answer is handled in
		// onActivityResult under request code 1, the same number passed here.
		AlertAct.startWithNotify(this, StringIds.unsavedChangesTitle, StringIds.unsavedChangesMessage,
				1, true);
		return true;
	}
	return false;
}

@Override
public void onTabChanged(TabViewPage tab, TabViewPage prevTab) {
	// The name on the page being left is captured first, so the next page starts with it.
	if (prevTab != null) {
		switch (prevTab.getPageId()) {
		case 0: // edit
			displayName = editPage.getItemName();
			break;

		case 1: // link
			displayName = linkPage.getItemName();
			break;

		case 2: // content
			displayName = contentPage.getItemName();
			break;
		}
	}

	if (pageTabs != null && prevTab != null)
		prevTab.deselect();

	// A first visit builds the page from the launch intent and applies displayName through
	// setItemDisplayName. Later visits only update the name.
	switch (tab.getPageId()) {
	case 0: // edit
		fieldType = 0;
		if (editPage == null) {
			editPage = new FieldEditAct(helper, pageTabs, tab, generalTabs, getIntent(), replace, saved);
			editPage.setItemDisplayName(getIntent(), displayName);
		}
		else {
			editPage.setItemName(displayName);
		}
		activePage = editPage;
		break;

	case 1: // link
		fieldType = 2;
		if (linkPage == null) {
			// The link page is given layoutTabs, while the edit page gets generalTabs.
			linkPage = new LinkFieldControl(helper, pageTabs, tab, layoutTabs, getIntent(), replace, saved);
			linkPage.setItemDisplayName(getIntent(), displayName);
		}
		else {
			linkPage.setItemName(displayName);
		}
		activePage = linkPage;
		break;

	case 2: // content
		fieldType = 1;
		if (contentPage == null) {
			contentPage = new ContentControl(helper, pageTabs, tab, getIntent(), replace, saved);
			contentPage.setItemDisplayName(getIntent(), displayName);
		}
		else {
			contentPage.setItemName(displayName);
		}
		activePage = contentPage;
		break;
	}

    // Runs on every switch, including a return to an existing page.
    activePage.initControls();
}

/**
 * handle callback from vaious child menus.
 */
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Any other request code belongs to a child screen of the active page and is forwarded to it.
	if (requestCode != 1) {
		activePage.onResult(requestCode, resultCode, data);
	} else {
		// From the unsaved-changes prompt, OK saves, but only finishes if the page validates.
		// Cancel discards and finishes. Any other result code leaves the screen open.
		if (resultCode == Activity.RESULT_OK) {
			finishWithResult(false, false);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
	}
}

/**
 * back button routing
 */
@Override
public void onBackPressed() {
    PopupViewLayout popupView = (PopupViewLayout) findViewById(ResourceIds.popupLayout);
	// The order is: close an open popup, else prompt about unsaved changes, and only then the
	// default back handling.
	if (!popupView.closePopup()) {
		if (confirmDiscardChanges()) {
			return;
		}
		super.onBackPressed();
	}
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
	pageTabs.requestLayout();
	super.onConfigurationChanged(newConfig);
}

/**
 * init the activity, sets up tabs for edit/link/content
 */
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(LayoutIds.fieldPropertiesAct);
	Intent intent = getIntent();
    helper = new FormContext(this, intent);

	displayName = intent.getStringExtra("item.displayName");
	fieldType = intent.getIntExtra("com.sailform.type", 0);
	replace = intent.getBooleanExtra("com.sailform.replace", false);
	saved = intent.getBooleanExtra("com.sailform.saved", false);
	boolean noLayout = intent.getBooleanExtra("noLayout", false);
	
	// tabs used by the edit page
	generalTabs = (TabView) findViewById(ResourceIds.generalTabs);
	// noLayout hides tab 1 in both the general and layout sub-tab views.
	if (noLayout) {
		generalTabs.hideTab(1);
	}
	generalTabs.setCurrentTab(0, new TabView.TabChangeListener() {
		public void onTabChanged(TabViewPage tab, TabViewPage prevTab) {
			// pageTabs is still null until it is assigned further down in onCreate, so earlier
			// callbacks skip the relayout.
			if (pageTabs != null) {
				if (prevTab != null)
					prevTab.deselect();
				pageTabs.updateLayout();
			}
		}
	});

	// tabs used by the link page
	layoutTabs = (TabView) findViewById(ResourceIds.layoutTabs);
	if (noLayout) {
		layoutTabs.hideTab(1);
	}
	layoutTabs.setCurrentTab(0, new TabView.TabChangeListener() {
		public void onTabChanged(TabViewPage tab, TabViewPage prevTab) {
			if (pageTabs != null) {
				if (prevTab != null)
					prevTab.deselect();
				pageTabs.updateLayout();
			}
		}
	});

	// set up the tabview & get references to pages
	pageTabs = (TabView) findViewById(ResourceIds.pageTabs);
	// The pro tab stays visible only with the showPro extra or a pro edition.
	if (!(intent.getBooleanExtra("com.garvalio.showPro", false) || Edition.getStatus(this).isPro())) {
		pageTabs.findViewById(ResourceIds.proTab).setVisibility(View.GONE);
	}

	// Maps the incoming type code to its tab. Any other value selects no tab here.
	switch (fieldType) {
	case 0:
		pageTabs.setCurrentTab(0, this);
		break;

	case 1:
		pageTabs.setCurrentTab(2, this);
		break;

	case 2:
		pageTabs.setCurrentTab(1, this);
		break;
	}

	pageTabs.setEnabled(!replace);
}

/**
 * Finish - validate the active page and finish.
 */
public void onTitlebarActionClick(View view) {
	// Same path as the menu's save item.
	finishWithResult(false, false);
}

/**
 * show the menu /button
 */
public void onTitlebarMenuClick(View view) {
	final PopupViewLayout popup = (PopupViewLayout) findViewById(ResourceIds.popupLayout);
	PopupMenu popupMenu = new PopupMenu(this, "Menu", PopupPlacement.PopupPosition.TOP, new PopupPlacement.PopupItemListener() {
		public void onItemSelected(PopupItem popupItem, int id, boolean value) {
			switch (id) {
				case 1: // save item
					finishWithResult(false, false);
					break;

				case 2: // hide item
					finishWithResult(false, true);
					break;

				case 3: // delete item
					finishWithResult(true, false);
					break;

				case 4: {// cancel
					// Cancel dismisses the menu first, then either prompts about changes or
					// finishes directly.
					popup.dismissPopup(popupItem.getPopupId());
					if (!confirmDiscardChanges())
						finish();
				}
				break;
			}
		}
	});

	// Hide and delete are enabled only when replacing an existing item.
	popupMenu.addItem(this, 1, DrawableIds.icSave, (replace) ? StringIds.menuUpdate : StringIds.menuAdd, true);
	popupMenu.addItem(this, 2, DrawableIds.icHide, StringIds.menuHide, replace);
	popupMenu.addItem(this, 3, DrawableIds.icDelete, StringIds.menuDelete, replace);
	popupMenu.addItem(this, 4, DrawableIds.icCancel, StringIds.menuCancel, true);
	// The menu is anchored below the center of the tapped titlebar button.
	Rect rc = ViewUtils.getScreenRect(view);
	popup.showPopup(popupMenu, rc.centerX(), rc.bottom, true);
}

}
