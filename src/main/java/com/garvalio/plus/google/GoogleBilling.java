/*
 * Upgrade manager for Google Play in-app billing, built on a BillingHelper that is created anew
 * for each inventory query. connectBilling, checkOwnedSku and launchPurchase each store a callback
 * and call queryInventory. queryInventory sets up the helper and then queries the inventory
 * asynchronously, and the chosen InventoryListener decides the outcome. The result is cached in
 * ownership, which checkOwnedSku returns directly once it is no longer UNKNOWN. The purchasing
 * flag tells inventoryListener whether to continue into a purchase flow when the pro SKU is not
 * owned, and onActivityResult must be forwarded so the helper can finish that flow.
 */
package com.garvalio.plus.google;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;

import com.garvalio.license.UpgradeManager;
import com.garvalio.plus.R;
import com.garvalio.plus.store.google.billing.BillingHelper;
import com.garvalio.plus.store.google.billing.HelperResult;
import com.garvalio.plus.billing.Inventory;
import com.garvalio.plus.billing.Purchase;

import java.util.List;

public class GoogleBilling extends UpgradeManager  {
    /**
     * Set true by connectBilling and false by checkOwnedSku; when the inventory shows no pro
     * purchase, true makes inventoryListener start the purchase flow.
     */
    boolean purchasing;
    /**
     * Replaced by every queryInventory call and set to null by disconnect; the setup and purchase
     * callbacks return early when it is null.
     */
    BillingHelper helper;
    /**
     * Cached ownership: UNKNOWN until a query succeeds, a purchase completes or a consume
     * finishes, and reported unchanged when a query fails.
     */
    BillingResult ownership = BillingResult.UNKNOWN;
    private BillingListener callback;
    /**
     * Value of the pro_value string resource; isProPurchase compares each purchase's SKU with it,
     * and it is passed as the last argument to launchPurchaseFlow.
     */
    private String proSku;
    private int requestCode;

    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(HelperResult billingResult, Inventory inventory) {
            // On a failed query the cached ownership is reported, which is still UNKNOWN if no
            // earlier query succeeded, and the callback is dropped.
            if (billingResult.isFailure()) {
                if (callback != null) {

                    callback.onBillingResult(ownership);
                    callback = null;
                }
            } else {
                // The inventory is looked up under the literal "pro_upgrade", and the purchase's
                // own SKU must also equal proSku; otherwise the result is NOT_OWNED.
                final Purchase purchase = inventory.getPurchase("pro_upgrade");
                ownership = BillingResult.NOT_OWNED;
                if (purchase != null && isProPurchase(purchase)) {
                    ownership = BillingResult.OWNED;
                    if (callback != null) {
                        callback.onBillingResult(ownership);
                    }
                    callback = null;
                } else {
                    // NOT_OWNED is delivered before the purchase flow starts, so in connectBilling
                    // mode the callback hears NOT_OWNED first and the purchase outcome later
                    // through purchaseListener; that is why the callback is kept on this path.
                    if (callback != null) {
                        callback.onBillingResult( ownership );
                    }
                    if (purchasing) {
                        try {
                            helper.launchPurchaseFlow(activity, "pro_upgrade", requestCode, purchaseListener, proSku);
                        } catch (BillingHelper.AsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        callback = null;
                    }
                }
            }
        }
    };

    /**
     * Listener that's called when a purchase flow finishes
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(HelperResult billingResult, Purchase purchase) {
            // Results that arrive after disconnect are discarded.
            if (helper == null) {
                return;
            }
            // A failed flow reports FAILED but keeps the callback and leaves ownership unchanged.
            if (billingResult.isFailure()) {
                if (callback != null) {
                    callback.onBillingResult( BillingResult.FAILED );
                }
                return;
            }
            if (purchase != null) {
                if (!isProPurchase(purchase)) {
                    callback.onBillingResult( BillingResult.FAILED );
                    callback = null;

                } else if (purchase.getSku().equals("pro_upgrade")) {
                    ownership = BillingResult.OWNED;
                    callback.onBillingResult( ownership );
                }
            }
        }
    };
    private Activity activity;

    public GoogleBilling(Activity activity, int requestCode) {
        super( activity );
        this.activity = activity;
        this.proSku = activity.getString( R.string.pro_value );
        this.requestCode = requestCode;
    }

    private void queryInventory(BillingHelper.InventoryListener listener) {
        // Joins, in array order, the strings referenced by the k_strings resource array; the
        // result is the second argument to the BillingHelper constructor.
        final StringBuilder k = new StringBuilder();
        TypedArray strings = activity.getResources().obtainTypedArray(R.array.k_strings);
        final int M = strings.length();
        for (int i = 0; i < M; i++) {
            k.append(activity.getString(strings.getResourceId(i, 0)));
        }
        // The TypedArray is recycled once the loop has read every entry.
        strings.recycle();

        // Each query builds a new helper and stores it in helper, where the listeners and
        // onActivityResult read it.
        helper = new BillingHelper(activity, k.toString());
        helper.enableDebugLogging(false);

        helper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(HelperResult result) {
                // A setup failure reports FAILED directly, and the InventoryListener is not called
                // in that case.
                if (!result.isSuccess()) {
                    // Oh no, there was a problem.
                    if (callback != null) {
                        callback.onBillingResult( BillingResult.FAILED );
                    }
                } else {
                    // helper is checked again because disconnect may have cleared it while setup
                    // was running.
                    if (helper != null) {
                        try {
                            helper.queryInventoryAsync(listener);
                        } catch (BillingHelper.AsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Compares with proSku from resources, not with the literal "pro_upgrade"; a null SKU gives
     * false.
     */
    boolean isProPurchase(Purchase purchase) {
        final String sku = purchase.getSku();
        return proSku.equals(sku);
    }

    @Override
    public void connectBilling(BillingListener callback) {
        this.purchasing = true;
        this.callback = callback;

        queryInventory(inventoryListener);
    }

    @Override
    public void launchPurchase(final BillingListener listener) {
        // purchaseListener and the setup failure path report to this forwarding callback, while
        // the inventory result goes to OwnershipCheck, which calls listener itself.
        this.callback = new BillingListener() {
            @Override
            public void onBillingResult(BillingResult result) {
                listener.onBillingResult( result );
            }
        };
        // OwnershipCheck takes the place of inventoryListener: instead of starting a purchase, it
        // consumes an owned pro purchase, after which ConsumeCallback reports NOT_OWNED.
        queryInventory(new OwnershipCheck(this, listener));
    }

    @Override
    public void disconnect() {
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }


        @Override
    public boolean isReady() {
            // Ready only when an installed service answers the Play Store in-app billing bind
            // intent; this check does not create the helper.
            final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            final PackageManager manager = activity.getPackageManager();
            final List<ResolveInfo> list = manager.queryIntentServices(intent, 0);
            return list.isEmpty() == false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // helper must be set, meaning a query has run and disconnect has not been called since,
        // before a result is forwarded here.
        helper.handleActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void checkOwnedSku(BillingListener callback) {
        this.purchasing = false;
        this.callback = callback;

        // A cached OWNED or NOT_OWNED is returned synchronously without a query, and the callback
        // is cleared first so no later inventory result reaches it.
        if (ownership != BillingResult.UNKNOWN) {
            final BillingResult result = ownership;
            this.callback = null;
            callback.onBillingResult( result );
            return;
        }
        // With purchasing false, inventoryListener only reports and never starts a purchase flow.
        queryInventory(inventoryListener);
    }
}
