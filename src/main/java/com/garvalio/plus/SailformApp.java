/*
 * Application subclass that acts as the app-wide GarvalioApp. It gives fixed build answers: not a
 * dev build, not a trial, and the Google store. It holds the last location and a single listener,
 * shows toasts, and picks the billing implementation for an Activity. onCreate hands this instance
 * to App.init and toggles the two settings objects before the framework's own onCreate runs. All
 * four show methods share one Toast field, so a new message cancels the one still on screen
 * instead of queueing behind it.
 */
package com.garvalio.plus;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.view.Gravity;
import android.widget.Toast;

import com.garvalio.App;
import com.garvalio.GarvalioApp;
import com.garvalio.common.AppSettings;
import com.garvalio.common.Edition;
import com.garvalio.license.UpgradeManager;
import com.garvalio.plus.amazon.AmazonBilling;
import com.garvalio.plus.google.GoogleBilling;

public class SailformApp extends Application implements GarvalioApp {
    /**
     * Most recent toast from any show method, kept only so the next show call can cancel it.
     */
    private Toast   toast;
    /**
     * Last value passed to setLocation; it is null until then, and getLocation returns it
     * unchanged.
     */
    private Location location;
    /**
     * Single listener: setListener replaces the previous one, and onReady notifies only the
     * current one.
     */
    private AppListener listener;


    @Override
    public boolean isDevBuild() {
        return false;
    }

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String getAppPackageName() {
        return "com.garvalio.plus";
    }

    @Override
    public Edition.Vendor getStore() {
        return Edition.Vendor.GOOGLE;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void showTopText(CharSequence text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getBaseContext(), text, duration);
        // Top gravity with a y offset of 20 pixels; showText and showResource leave the toast at
        // the system default position.
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public void showResource(int text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getBaseContext(), text, duration);
        toast.show();
    }

    @Override
    public void showTopResource(int text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getBaseContext(), text, duration);
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
    }

    @Override
    public void onReady() {
        // onReady does nothing when no listener has been set.
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    @Override
    public UpgradeManager createBilling(Activity activity) {
        // The choice follows Edition.getVendor(), not getStore(), which here always returns
        // GOOGLE.
        switch (Edition.getVendor()) {
            case AMAZON:
                return new AmazonBilling(activity);
            case GOOGLE:
                // 1 is the request code that GoogleBilling hands to launchPurchaseFlow.
                return new GoogleBilling(activity, 1);
        }
        // Reached for any vendor other than the two handled cases.
        throw new IllegalStateException("getInAppBilling invalid Vendor");
    }

    @Override
    public void setListener(AppListener listener) {
        this.listener = listener;
    }

    @Override
    public void showText(CharSequence text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getBaseContext(), text, duration);
        toast.show();
    }

    @Override
    public void onCreate() {
        // App.init receives this instance before anything else; AmazonBilling.isReady later reads
        // the application context through App.getInstance().
        App.init(this);
        AppSettings.getSettings().setEnabled(false);
        AppSettings.getTrialSettings().setEnabled(true);
        super.onCreate();
    }
}
