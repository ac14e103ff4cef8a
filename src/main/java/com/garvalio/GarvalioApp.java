package com.garvalio;

import android.app.Activity;
import android.app.ActivityManager;
import android.location.Location;

import com.garvalio.common.Edition;
import com.garvalio.license.UpgradeManager;

/**
 * What the screens ask of the Application: its build, its store, the last known location, short
 * messages, and the billing for the upgrade.
 */
public interface GarvalioApp {

    /** Told when the stored forms changed, while a screen has set itself as the listener. */
    interface AppListener {
        void onDataChanged();
    }

    boolean isDevBuild();

    boolean isTrial();

    String getAppPackageName();

    Edition.Vendor getStore();

    Location getLocation();

    void setLocation(Location location);

    void showText(CharSequence text, int duration);

    void showTopText(CharSequence text, int duration);

    void showResource(int text, int duration);

    void showTopResource(int text, int duration);

    /** Tells the listener, if any, that the data changed. */
    void onReady();

    void setListener(AppListener listener);

    UpgradeManager createBilling(Activity activity);

    /** True when the app runs in an automated test harness. */
    default boolean isTestMode() {
        return ActivityManager.isRunningInUserTestHarness();
    }
}
