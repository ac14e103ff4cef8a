/*
 * Completion handler for consuming the pro purchase found by OwnershipCheck: whatever the consume
 * result, it stores NOT_OWNED as the GoogleBilling's cached ownership and reports that value to
 * the OwnershipCheck's listener.
 */
package com.garvalio.plus.google;

import com.garvalio.license.UpgradeManager;
import com.garvalio.plus.store.google.billing.BillingHelper;
import com.garvalio.plus.store.google.billing.HelperResult;
import com.garvalio.plus.billing.Purchase;

class ConsumeCallback implements BillingHelper.OnConsumeFinishedListener {
    final OwnershipCheck ownershipCheck;

    ConsumeCallback(OwnershipCheck ownershipCheck) {
        this.ownershipCheck = ownershipCheck;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, HelperResult billingResult) {
        this.ownershipCheck.billing.ownership = UpgradeManager.BillingResult.NOT_OWNED;
        this.ownershipCheck.listener.onBillingResult(this.ownershipCheck.billing.ownership);
    }
}
