/*
 * Handles the reply to an owned-SKU query. An OWNED result marks the static upgrade state ENABLED,
 * saves the unlock and runs the task's callback on the UI thread, and the manager is disconnected
 * whatever the result.
 */
package com.garvalio.license;

import android.util.Log;

class OwnershipListener implements UpgradeManager.BillingListener {
	final UpgradeCheckTask task;
	final UpgradeManager manager;

	OwnershipListener(UpgradeCheckTask upgradeCheckTask, UpgradeManager manager) {
		this.task = upgradeCheckTask;
		this.manager = manager;
	}

	@Override
	public void onBillingResult(final UpgradeManager.BillingResult lenum) {
		if (UpgradeManager.debugLogging) {
			Log.d(UpgradeManager.logTag, "ownsSKU RESULT - FINISHED getInAppBilling > " + lenum);
		}
		if (lenum == UpgradeManager.BillingResult.OWNED) {
			UpgradeManager.state = UpgradeManager.UpgradeState.ENABLED;
			UpgradeManager.saveUnlockState(task.activity, true);
			task.activity.runOnUiThread(task.runnable);

		}
		manager.disconnect();
	}
}
