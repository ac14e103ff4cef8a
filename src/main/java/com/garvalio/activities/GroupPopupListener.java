package com.garvalio.activities;

import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.GroupAccess;
import com.garvalio.dialogs.ConfirmDialog;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupPlacement;

/**
 * The long-press menu of a group on the main screen: 2 edits, 3 exports and 4 deletes the group,
 * each after its password, if any, has been given.
 */
class GroupPopupListener implements PopupPlacement.PopupItemListener {

	final MainAct activity;
	final PopupViewLayout picker;
	final GroupAccess group;

	GroupPopupListener(MainAct activity, PopupViewLayout picker, GroupAccess group) {
		this.activity = activity;
		this.picker = picker;
		this.group = group;
	}

	@Override
	public void onItemSelected(PopupItem item, int id, boolean checked) {
		picker.dismiss(item.getPopupId());
		switch (id) {
			case 2:
				ConfirmDialog.confirmGroupAccess(activity, group, new OpenGroupListener(this));
				break;
			case 3:
				ConfirmDialog.confirmGroupAccess(activity, group, new ExportGroupListener(this));
				break;
			case 4:
				ConfirmDialog.confirmGroupAccess(activity, group, new DeleteGroupListener(this));
				break;
		}
	}
}
