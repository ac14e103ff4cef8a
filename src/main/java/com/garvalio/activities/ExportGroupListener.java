/*
 * Runs on a confirmation result: only a positive answer makes the popup listener's activity export
 * the popup listener's group.
 */
package com.garvalio.activities;

import com.garvalio.dialogs.ConfirmDialog;

class ExportGroupListener implements ConfirmDialog.ConfirmCallback {

	final GroupPopupListener popupListener;

	ExportGroupListener (GroupPopupListener popupListener) {
		this.popupListener = popupListener;
	}

	@Override
	public void onConfirmed (boolean confirmed) {
		if (confirmed)
			popupListener.activity.exportGroup (popupListener.group);
	}
}
