/*
 * Inventory listener used by GoogleBilling.launchPurchase. When the query fails, it reports the
 * billing's cached ownership. When the inventory holds the pro purchase, it asks the billing's
 * helper to consume it, and ConsumeCallback then reports NOT_OWNED. If the query succeeds but no
 * matching purchase exists, no result is reported.
 */
package com.garvalio.plus.google;

import com.garvalio.license.UpgradeManager;
import com.garvalio.plus.store.google.billing.BillingHelper;
import com.garvalio.plus.store.google.billing.HelperResult;
import com.garvalio.plus.billing.Inventory;
import com.garvalio.plus.billing.Purchase;

class OwnershipCheck implements BillingHelper.InventoryListener {
    final GoogleBilling billing;
    final UpgradeManager.BillingListener listener;

    OwnershipCheck(GoogleBilling billing, UpgradeManager.BillingListener listener) {
        this.billing = billing;
        this.listener = listener;
    }

    @Override
    public void onQueryInventoryFinished(HelperResult billingResult, Inventory inventory) {
        if (billingResult.isFailure()) {
            if (listener != null) {
                // ownership is read at the moment of failure, so it reflects whatever earlier
                // queries or purchases cached, or UNKNOWN.
                listener.onBillingResult(this.billing.ownership);
            }
        } else {
            final Purchase purchase = inventory.getPurchase("pro_upgrade");
            if (purchase != null && billing.isProPurchase(purchase)) {
                try {
                    // Consumption runs on the helper created by the current queryInventory call;
                    // if that helper is busy it throws, and listener then receives nothing.
                    this.billing.helper.consumeAsync(purchase, new ConsumeCallback(this));
                } catch (BillingHelper.AsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
