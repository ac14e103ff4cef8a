/*
 * Exercises the Pro upgrade offer screen against each store setup: no billing service, a billing
 * service that never answers, and the Amazon purchasing library, with and without a purchase. To
 * play the store's part, a test reaches PurchasingService's registered listener through reflection
 * and hands it a successful receipt. buyProAsTheStore is public and static so other test classes
 * can buy Pro the same way. The upgrade state lives in a static field, so forgetUpgrade resets it
 * after each test.
 */
package com.garvalio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.garvalio.activities.AlertAct;
import com.garvalio.common.Edition;
import com.garvalio.plus.R;
import com.garvalio.plus.SailformApp;
import com.garvalio.plus.activities.ProUpgrade;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProUpgradeTest {
    /** The app as built for the Amazon store. */
    public static class AmazonApp extends SailformApp {
        /**
         * Only the store changes; everything else is SailformApp's.
         */
        @Override
        public Edition.Vendor getStore() {
            return Edition.Vendor.AMAZON;
        }
    }

    @After
    public void forgetUpgrade() {
        // UpgradeManager.state is static and outlives a test, so a purchase made in one test would
        // unlock Pro in the next.
        UpgradeManager.state = UpgradeManager.UpgradeState.UNKNOWN;
    }

    private static ProUpgrade openOffer() {
        // The offer screen shows these title and message extras, as the first test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProUpgrade.class)
                .putExtra("title", "Upgrade").putExtra("message", "Get Pro");
        return Robolectric.buildActivity(ProUpgrade.class, intent).setup().get();
    }

    /**
     * Buys Pro as a user does, on an app whose store is Amazon's stand-in (@Config(application = AmazonApp.class)):
     * only test code plays the store's part, handing the registered listener a bought receipt.
     */
    public static ProUpgrade buyProAsTheStore() throws Exception {
        ProUpgrade screen = openOffer();
        screen.findViewById(R.id.ok).performClick();
        idle();
        // Removes whatever the Ok press started from the queue, so callers see only activities
        // started later.
        shadowOf(screen).getNextStartedActivity();
        // Reflection reads PurchasingService's private static listener, so the response goes to
        // exactly the listener the screen registered.
        Field registered = PurchasingService.class.getDeclaredField("listener");
        registered.setAccessible(true);
        PurchasingListener store = (PurchasingListener) registered.get(null);
        // A SUCCESSFUL response carrying an entitled receipt for pro_upgrade is handed over as a
        // completed purchase.
        store.onPurchaseResponse(new PurchaseResponse(new RequestId(), new UserData("tester", "US"),
                PurchaseResponse.RequestStatus.SUCCESSFUL,
                new Receipt("receipt-1", "pro_upgrade", ProductType.ENTITLED, false)));
        // Seven seconds of main-looper time let any delayed work after the purchase run before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both the edition status and UpgradeManager must report that Pro is not unlocked.
     */
    private static void assertUnpaid(ProUpgrade screen) {
        assertFalse(Edition.getStatus(screen).isPro());
        assertFalse(UpgradeManager.isProUnlocked(screen));
    }

    @Test
    public void googleWithoutTheStoreOffersNoPurchase() {
        ProUpgrade screen = openOffer();
        assertEquals("Upgrade", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        // With nothing resolving the billing bind intent, the message shows the noIAB text and Ok
        // is disabled.
        assertEquals(screen.getString(R.string.noIAB), ((TextView) screen.findViewById(R.id.message)).getText().toString());
        assertFalse(screen.findViewById(R.id.ok).isEnabled());
        assertUnpaid(screen);

        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void googleStoreThatDoesNotAnswerLeavesTheAppUnpaid() {
        // Registers a service that resolves the billing bind intent, so the offer finds a billing
        // service and enables Ok; nothing answers once Ok is pressed.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "BillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, store);

        ProUpgrade screen = openOffer();
        Button ok = screen.findViewById(R.id.ok);
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();

        // The press ends in AlertAct rather than a purchase.
        Intent alert = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), alert.getComponent().getClassName());
        assertUnpaid(screen);
    }

    @Test
    @Config(application = AmazonApp.class)
    public void amazonAnswersUnpaid() {
        ProUpgrade screen = openOffer();
        // With no purchase response handed in, the press also ends in AlertAct and Pro stays
        // locked.
        screen.findViewById(R.id.ok).performClick();
        idle();

        Intent alert = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), alert.getComponent().getClassName());
        assertUnpaid(screen);
    }

    @Test
    @Config(application = AmazonApp.class)
    public void amazonReceiptSetByTheTestUnlocksPro() throws Exception {
        ProUpgrade screen = buyProAsTheStore();
        assertTrue(Edition.getStatus(screen).isPro());
        assertTrue(UpgradeManager.isProUnlocked(screen));
        // After the purchase, the Ok button reads the Ok string.
        assertEquals(screen.getString(R.string.Ok), ((Button) screen.findViewById(R.id.ok)).getText().toString());
    }
}
