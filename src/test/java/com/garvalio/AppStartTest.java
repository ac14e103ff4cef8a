/*
 * Starts the app as the manifest declares it under Robolectric and checks its startup state. It
 * covers the application class and singleton, the screen width in the settings, and how the
 * settings and trial flags read and write the preferences file. It also checks that the main
 * screen leaves a Play Store build with a stray stored flag as an upgradable, non-pro edition.
 */
package com.garvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garvalio.activities.MainAct;
import com.garvalio.common.AppSettings;
import com.garvalio.common.Edition;
import com.garvalio.license.UpgradeManager;
import com.garvalio.plus.SailformApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsFromTheManifestWithItsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SailformApp);
        assertSame(app, App.getInstance());
        // The settings hold the display width read at startup.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, AppSettings.getInstance().getScreenWidth());

        SharedPreferences prefs = app.getSharedPreferences("sailform_settings", 0);
        // A stored false is expected here, since the default passed is true.
        assertFalse(prefs.getBoolean("settings.enabled", true));
        assertTrue(AppSettings.getTrialSettings().isEnabled());
        AppSettings.getSettings().setEnabled(true);
        // setEnabled writes through to the same preferences file.
        assertTrue(prefs.getBoolean("settings.enabled", false));
        prefs.edit().putBoolean("trial.enabled", false).commit();
        // The trial flag is expected to be read from the file on each call, so a direct write
        // shows at once.
        assertFalse(AppSettings.getTrialSettings().isEnabled());
    }

    @Test
    public void editionIsTheBoughtStoreBuildAndTheUpgradeCheckHolds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Edition.Vendor.GOOGLE, Edition.getVendor());
        assertEquals("Google Play Store", Edition.getStoreName());
        // The cast requires the manifest's application to be a GarvalioApp.
        assertFalse(((GarvalioApp) app).isTrial());

        // Settings switched on and a stray stored value unlock nothing: the main screen's check runs.
        AppSettings.getSettings().setEnabled(true);
        app.getSharedPreferences("sailform_prefs", 0).edit().putString("pro", "true").commit();
        MainAct main = Robolectric.buildActivity(MainAct.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Ten rounds of a real 50 ms sleep followed by draining the main looper give background
        // work about half a second to post its results.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stored pro string must not bring the upgrade state to ENABLED.
        assertNotEquals(UpgradeManager.UpgradeState.ENABLED, UpgradeManager.getState());
        assertEquals(Edition.EditionStatus.GarvalioPlus, Edition.getStatus(main));
        assertTrue(Edition.getStatus(main).canUpgrade());
        assertFalse(Edition.getStatus(main).isPro());
    }
}
