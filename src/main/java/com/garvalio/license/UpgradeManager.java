/*
 * Combines an abstract billing connection with static helpers that decide and record whether the
 * pro upgrade is unlocked. checkUpgrade first asks isProUnlocked, which reads the shared static
 * state and then the sailform_prefs preferences; only if that fails does it queue an
 * UpgradeCheckTask, whose OwnershipListener reports back. saveUnlockState and setState write the
 * preference entry that isProUnlocked later derives again from the device id. switchLauncherIcon
 * swaps which of two launcher components is enabled.
 */
package com.garvalio.license;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.App;
import com.garvalio.ExtraResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.common.BackgroundExecutor;
import com.garvalio.common.Edition;

import java.util.Map;

public abstract class UpgradeManager {
	static String logTag = "SF";
	/**
	 * Defaults to false, so every Log.d call in this package is skipped until it is set.
	 */
	static boolean debugLogging;

	/**
	 * Only isUpgraded and setUpgraded use this per-instance flag; the static checks never read it.
	 */
	private boolean upgraded;
	/**
	 * Shared by the static helpers and OwnershipListener; once it is ENABLED, isProUnlocked
	 * returns true without reading storage.
	 */
	static UpgradeState state = UpgradeState.UNKNOWN;

	public UpgradeManager(Activity activity) {
	}

	public abstract boolean isReady();

	public abstract void connectBilling(BillingListener listener);

	public abstract void launchPurchase(BillingListener listener);

	public abstract void checkOwnedSku(BillingListener listener);

	public abstract void disconnect();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public enum BillingResult {
		UNKNOWN, FAILED, PURCHASE_FAILED, UNKNOWN_SKU, OWNED, NOT_OWNED;
	}

	public interface BillingListener {
		void onBillingResult(BillingResult lenum);
	}

	/**
	 * The purchase starts only when createBilling returns a ready manager. The listener logs the
	 * result, runs the callback on the UI thread and disconnects for every outcome, so the
	 * callback is not told whether the purchase succeeded.
	 */
	public static void purchaseUpgrade(final Activity activity, final Runnable runnable) {
		final GarvalioApp app = (GarvalioApp) App.getInstance();
		final UpgradeManager manager = app.createBilling(activity);
		if (manager != null && manager.isReady()) {
			manager.launchPurchase(new BillingListener() {
				@Override
				public void onBillingResult(BillingResult lenum) {
					if (debugLogging) {
						Log.d(logTag, "OnBillingResultListener cancelUpgrade " + lenum);
					}
					activity.runOnUiThread(runnable);
					manager.disconnect();
				}

			});
		}
	}

	/**
	 * If an unlock is already stored, state becomes ENABLED and the method returns without running
	 * the callback. Otherwise ownership is checked off the UI thread, and the callback runs only
	 * on OWNED.
	 */
	public static void checkUpgrade(final Activity activity, final Runnable runnable) {
		if (isProUnlocked(activity)) {
			state = UpgradeState.ENABLED;
			return;
		}
		BackgroundExecutor exec = BackgroundExecutor.getInstance();
		exec.execute(new UpgradeCheckTask(activity, runnable));
	}

	public enum UpgradeState {
		UNKNOWN, ENABLED, DISABLED
	}

	/**
	 * There are three checks in order: the static state, the single entry written by
	 * saveUnlockState, and a scan of every string preference. A true result from the second check
	 * leaves state unchanged.
	 */
	public static boolean isProUnlocked(Activity activity) {
		if (state == UpgradeState.ENABLED) {
			return true;
		}
		String id = getDeviceId(activity);
		// saveUnlockState uses the same resource integer, so both derive the same preference key
		// for a given device id.
		int obfrand1 = activity.getResources().getInteger(ExtraResourceIds.extraResIdA);
		String key = deriveKey(id, obfrand1);
		if (debugLogging) {
			Log.d(logTag, "ID=" + id + " key=" + key);
		}

		SharedPreferences prefs = activity.getSharedPreferences(
				"sailform_prefs", Context.MODE_PRIVATE);
		String savedValue = prefs.getString(key, null);
		if (!TextUtils.isEmpty(savedValue)) {
			int obfrand2 = activity.getResources().getInteger(ExtraResourceIds.extraResIdB);
            String value = deriveKey(id, obfrand2);
			if (debugLogging) {
				Log.d(logTag, "Is Pro " + value + " == " + savedValue);
			}

			if (value.equals(savedValue)) {
				return true;
			}
		}
		// Any string preference whose value equals its own key, passed through deriveKey with 0xAA
		// and then 0x16, counts as an unlock. The first match is saved, so later calls succeed at
		// the second check.
		Map<String, ?> testvalues = prefs.getAll();
		for (String k : testvalues.keySet()) {
			Object val = testvalues.get(k);
			if (val instanceof String) {
				k = deriveKey(k, 0xAA);
                k = deriveKey(k, 0x16);
				if (((String) val).equals(k)) {
					if (debugLogging) {
						Log.d(logTag, "Found Pro Match in values");
					}
					saveUnlockState(activity, true);
					return true;
				}
			}
		}
		return false;
	}

	// Non-hex characters are replaced by a digit derived from their position
	private static char normalizeChar(char c, int pos) {
		// Digits and a to f come back lowercased. Any other character becomes '0' plus pos modulo
		// 9, so 'g' at position 10 gives '1'.
		char lc = Character.toLowerCase(c);
		if (!Character.isDigit(lc)) {
			if (lc >= 'a' && lc <= 'f') {
				return lc;
			} else {
				return (char) ((((pos) % 9)) + 48);
			}
		}
		return lc;
	}

	// XORs each two-character hex pair of the id with the given value
	private static String deriveKey(String id, int obfrand1) {
		// Reads the id two characters at a time. A trailing odd character is dropped, and an id
		// shorter than two characters gives an empty string.
		StringBuilder temp = new StringBuilder();
		StringBuilder key = new StringBuilder();
		char normC;
		for (int len = id.length(), i = 0; i < (len - 1); i += 2) {
			temp.setLength(0);
			// Both characters of a pair are normalized with the pair's start index i, so a
			// replaced character becomes the same digit in either slot.
			normC = normalizeChar(id.charAt(i), 0 + i);
			temp.append(normC);
			normC = normalizeChar(id.charAt(i + 1), 0 + i);
			temp.append(normC);
			// toHexString does not pad: "3c" ^ 0x16 = 0x2a gives "2a", but "1f" ^ 0x16 = 0x09
			// gives only "9".
			int code = Integer.parseInt(temp.toString(), 16) ^ obfrand1;
			String hx = Integer.toHexString(code);
			key.append(hx);
		}
		return key.toString();
	}

	public boolean isUpgraded() {
		return upgraded;
	}

	public void setUpgraded(boolean upgraded) {
		this.upgraded = upgraded;
	}

	/**
	 * Starts the upgrade activity by its explicit class name. The title and the edition-specific
	 * message are sent as text, but the ok extra carries the string resource id as an int.
	 */
	public static void openUpgradeActivity(Context context) {
		Intent intent = new Intent();
		intent.setClassName("com.garvalio.plus", "com.garvalio.plus.activities.ProUpgrade");
		intent.putExtra("title", context.getString(StringIds.upgradeTitle));
		intent.putExtra("message", context.getString(Edition.getStatus(context).getUpgradeMessageRes()));
		intent.putExtra("ok", StringIds.upgradeOk);
		context.startActivity(intent);

	}

	/**
	 * Always returns 16 characters. When ANDROID_ID is null, empty or shorter than 16, it returns
	 * a fixed fallback, so all such devices derive the same key.
	 */
	public static String getDeviceId(Context context) {
		String deviceID = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(deviceID) && deviceID.length() >= 16) {
			return deviceID.length() > 16 ? deviceID.substring(0, 16) : deviceID;
		}
		if (debugLogging) {
			Log.d(logTag, "No Id. Using Default");
		}
		return "5bcd37cfc97d0bfa";
	}

	public static UpgradeState getState() {
		return UpgradeManager.state;
	}

	/**
	 * The write is posted with runOnUiThread, so a call from a background thread returns before it
	 * is done. True stores the value derived with the second resource integer under the key
	 * derived with the first; false removes that key.
	 */
	public static void saveUnlockState(final Activity activity, final boolean b) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String id = getDeviceId(activity);
				int obfrand1 = activity.getResources().getInteger(
						ExtraResourceIds.extraResIdA);
				String key = deriveKey(id, obfrand1);
				if (debugLogging) {
					Log.d(logTag, "ID=" + id + " key=" + key);
				}
				SharedPreferences prefs = activity.getSharedPreferences(
						"sailform_prefs", Context.MODE_PRIVATE);

				SharedPreferences.Editor editer = prefs.edit();
				if (b) {
					int obfrand2 = activity.getResources().getInteger(
							ExtraResourceIds.extraResIdB);
					String encval = deriveKey(id, obfrand2);

					if (debugLogging) {
						Log.d(logTag, "Value=" + encval);
					}
					editer.putString(key, encval);
				} else {
					editer.remove(key);
					if (debugLogging) {
						Log.d(logTag, "Remove Key");
					}
				}
				editer.commit();
			}

		});
	}

	/**
	 * UNKNOWN changes only the in-memory state. ENABLED saves the unlock, and DISABLED removes the
	 * stored entry.
	 */
	public static void setState(final Activity activity, final UpgradeState newState) {
		if (debugLogging) {
			Log.d(logTag, "OnBillingResultListener setState from "
					+ UpgradeManager.state
					+ " to " + newState);
		}
		UpgradeManager.state = newState;
		if (newState != UpgradeState.UNKNOWN) {
			saveUnlockState(activity, newState == UpgradeState.ENABLED);
		}
	}

	/**
	 * When upgraded, the swap and the alert happen only while the plus component is enabled or in
	 * its default state, so a repeat call does nothing. When not upgraded, plus is enabled and pro
	 * disabled on every call.
	 */
	public static void switchLauncherIcon(Activity activity, boolean isPlusUpgraded) {
		ComponentName componentNameProEdition = new ComponentName(
				"com.garvalio.plus",
				"com.garvalio.plus.MainAct_pro");
		ComponentName componentNamePlusEdition = new ComponentName(
				"com.garvalio.plus",
				"com.garvalio.plus.MainAct_plus");

		final PackageManager packageManager = activity.getPackageManager();

		if (isPlusUpgraded) {
			if (debugLogging) {
				Log.d(logTag, "isPlusUpgraded true");
			}
			int plusState = packageManager
					.getComponentEnabledSetting(componentNamePlusEdition);
			if (debugLogging) {
				Log.d(logTag, "getComponentEnabledSetting=" + plusState);
			}
			if (plusState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
					plusState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
				if (debugLogging) {
					Log.d(logTag, "Switching Icon COMPONENT_ENABLED_STATE_DISABLED");
				}
				packageManager.setComponentEnabledSetting(componentNameProEdition,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				packageManager.setComponentEnabledSetting(componentNamePlusEdition,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);

				Intent alertActivity = AlertAct.createIntent(activity,
						activity.getString(StringIds.upgradeCompleteTitle),
						activity.getString(Edition.getStatus(activity).getUpgradedMessageRes()),
						AlertAct.CancelMode.NONE);
				activity.startActivity(alertActivity);

			} else {
				if (debugLogging) {
					Log.d(logTag, "Icon ALready Switched");
				}
			}
		} else {
			if (debugLogging) {
				Log.d(logTag, "isPlusUpgraded false");
			}
			packageManager.setComponentEnabledSetting(componentNameProEdition,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			packageManager.setComponentEnabledSetting(componentNamePlusEdition,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);

		}

	}

}
