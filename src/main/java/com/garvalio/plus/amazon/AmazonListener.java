/*
 * PurchasingListener that turns Amazon IAP responses into calls on the AmazonBilling that created
 * it. Product data, purchase and purchase-update responses are each switched on their request
 * status. Successful receipts go to onReceipt, request failures go to onError or onFailure, and
 * some purchase statuses are reported directly as a BillingResult for "pro_upgrade". User data
 * responses are ignored.
 */
package com.garvalio.plus.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.garvalio.license.UpgradeManager;

public class AmazonListener implements PurchasingListener {
    /**
     * Receiver of every translated response; AmazonBilling.isReady creates a new listener, and so
     * a new binding, on each call.
     */
    private final AmazonBilling billing;

    public AmazonListener(AmazonBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response ) {
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response ) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                response.getUnavailableSkus();
                billing.onProducts( response.getProductData() );
                break;

            // Both failure statuses collapse to onError, which reports FAILED with no SKU.
            case FAILED:
            case NOT_SUPPORTED:
                billing.onError();
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response ) {

        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        switch( status )
        {
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                // Receipt processing, including the SKU check and the fulfillment notice, happens
                // in AmazonBilling.onReceipt.
                billing.onReceipt( response.getRequestId().toString(), receipt, response.getUserData() );
                break;

            // An earlier purchase of the entitlement counts as ownership, so the caller gets OWNED
            // without a receipt.
            case ALREADY_PURCHASED:
                billing.reportStatus("pro_upgrade", UpgradeManager.BillingResult.OWNED);
                break;

            // INVALID_SKU and NOT_SUPPORTED both end as FAILED, the first reported directly and
            // the second through onFailure.
            case INVALID_SKU:
                billing.reportStatus("pro_upgrade", UpgradeManager.BillingResult.FAILED);
                break;

            case FAILED:
                break;

            case NOT_SUPPORTED:
                billing.onFailure("pro_upgrade");
                break;

        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response )
    {
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            // Each receipt in this page goes to onReceipt with the same request id and user data,
            // so one page can produce several callback results.
            case SUCCESSFUL:
                // Loop through receipts contained within response
                for (final Receipt receipt : response.getReceipts()) {
                    billing.onReceipt( response.getRequestId().toString(), receipt, response.getUserData() );
                }
                // The next page is requested with false so it continues from this one instead of
                // restarting, and its response returns to this method.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates( false );
                }
                break;

            case FAILED:
            case NOT_SUPPORTED:
                billing.onError();
                break;
        }
    }
}
