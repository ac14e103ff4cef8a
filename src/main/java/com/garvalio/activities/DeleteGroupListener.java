/*
 * Runs on a confirmation result: only a positive answer makes the popup listener's activity ask to
 * confirm deleting its group.
 */
package com.garvalio.activities;

import com.garvalio.dialogs.ConfirmDialog;

class DeleteGroupListener implements ConfirmDialog.ConfirmCallback {

	final GroupPopupListener popupListener;

	DeleteGroupListener(GroupPopupListener popupListener) {
		this.popupListener = popupListener;
	}

	@Override
	public void onConfirmed(boolean confirmed) {

		if (confirmed) {
			popupListener.activity.confirmDeleteGroup (popupListener.group);
		}
	}
}
