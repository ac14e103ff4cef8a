/*
 * Background job queued by checkUpgrade. It asks the application for a billing manager and queries
 * ownership through an OwnershipListener only when that manager exists and is ready; otherwise the
 * callback never runs.
 */
package com.garvalio.license;

import android.app.Activity;
import android.util.Log;

import com.garvalio.App;
import com.garvalio.GarvalioApp;

final class UpgradeCheckTask implements Runnable {
	final Activity activity;
	final Runnable runnable;

	UpgradeCheckTask(Activity activity, Runnable runnable) {
		this.activity = activity;
		this.runnable = runnable;
	}

	@Override
	public void run() {

		if (UpgradeManager.debugLogging) {
			Log.d(UpgradeManager.logTag, "checkAndSetUpgrade");
		}

		GarvalioApp app = (GarvalioApp) App.getInstance();
		final UpgradeManager manager = app.createBilling(activity);
		if (manager != null && manager.isReady()) {
			manager.checkOwnedSku(new OwnershipListener(this, manager));
		}

	}
}
