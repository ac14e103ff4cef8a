/*
 * Runs on a confirmation result: only a positive answer makes the popup listener's activity open
 * the editor for its group.
 */
package com.garvalio.activities;

import com.garvalio.dialogs.ConfirmDialog;

class OpenGroupListener implements ConfirmDialog.ConfirmCallback {

	final GroupPopupListener popupListener;

	OpenGroupListener (GroupPopupListener popupListener) {
		this.popupListener = popupListener;
	}

	@Override
	public void onConfirmed (boolean confirmed) {
		if (confirmed)
			popupListener.activity.openGroupEditor (popupListener.group);
	}
}
