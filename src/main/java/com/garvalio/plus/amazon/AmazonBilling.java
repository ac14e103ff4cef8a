/*
 * Upgrade manager backed by the Amazon IAP PurchasingService for the single "pro_upgrade" SKU.
 * isReady registers an AmazonListener, resets the upgraded flag and requests product data. It
 * therefore has to run before connectBilling or checkOwnedSku, whose responses arrive only through
 * that listener. connectBilling starts a purchase and checkOwnedSku asks for purchase updates;
 * each stores the caller's BillingListener. The listener's callbacks come back into onReceipt,
 * onError, onFailure or reportStatus, and each of these forwards one BillingResult to the stored
 * callback.
 */
package com.garvalio.plus.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.garvalio.App;
import com.garvalio.license.UpgradeManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonBilling extends UpgradeManager {
    /**
     * Last listener handed to connectBilling or checkOwnedSku; a later call replaces it, and
     * reportStatus drops results that arrive before either call.
     */
    private BillingListener callback;

    public AmazonBilling(Activity activity) {
        super(activity);
    }

    @Override
    public void connectBilling(BillingListener callback) {
        this.callback = callback;

        // The outcome arrives asynchronously in AmazonListener.onPurchaseResponse, not in this
        // method.
        PurchasingService.purchase("pro_upgrade");

    }

    @Override
    public void launchPurchase(BillingListener callback) {
    }

    @Override
    public void checkOwnedSku(BillingListener callback) {
        this.callback = callback;

        // true asks for the full purchase history rather than only changes since the previous
        // request; AmazonListener fetches further pages while hasMore is set.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean isReady() {
        // Each call registers a fresh AmazonListener bound to this instance and resets the
        // upgraded flag to false.
        PurchasingListener purchasingListener = new AmazonListener(this);
        Log.d("SF", "onCreate: registering PurchasingListener");
        final Context context = App.getInstance().getApplicationContext();
        PurchasingService.registerListener(context, purchasingListener);
        setUpgraded(false);
        final Set<String> productSkus = new HashSet<>();
        productSkus.add("pro_upgrade");
        // The answer comes through onProductDataResponse, which forwards to onProducts on success
        // and to onError on failure.
        PurchasingService.getProductData(productSkus);
        // Always reports ready; the registration above is the setup step.
        return true;
    }

    public void onReceipt(String requestId, Receipt receipt, UserData userData) {
        // Only entitlement receipts are handled; receipts of other product types produce no
        // report.
        if (receipt.getProductType() == ProductType.ENTITLED) {
            try {
                // A canceled entitlement is reported as NOT_OWNED instead of being passed to
                // handleReceipt.
                if (receipt.isCanceled()) {
                    reportStatus(receipt.getSku(), BillingResult.NOT_OWNED);
                } else {
                    handleReceipt(receipt, userData);
                }
            }
            catch (Throwable throwable) {
            }
        }
    }

    public void onError() {
        // A request-level failure has no SKU, so null is passed; reportStatus does not use the
        // SKU.
        reportStatus(null, BillingResult.FAILED);
    }

    public void onProducts(Map<String, Product> map) {
    }

    public void onFailure(String productId) {
        reportStatus(productId, BillingResult.FAILED);
    }

    public void reportStatus(String productId, BillingResult status) {
        // productId is not used; only the status reaches the callback, and nothing happens while
        // no callback is stored.
        if (callback != null) {
            callback.onBillingResult(status);
        }
    }

    public void setSandbox(boolean enable) {
        // Sets the inherited upgraded flag directly to the given value.
        setUpgraded(enable);
    }

    private void handleReceipt(Receipt receipt, UserData userData) {
        // A receipt for any other SKU is reported as PURCHASE_FAILED, and the service is told its
        // fulfillment is UNAVAILABLE.
        if (!"pro_upgrade".equals(receipt.getSku())) {
            Log.w("SF", "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
            reportStatus(receipt.getSku(), BillingResult.PURCHASE_FAILED);
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
            return;
        }
        try {
            // OWNED is reported before fulfillment is confirmed, so if notifyFulfillment throws,
            // the same callback receives a second result, UNKNOWN.
            reportStatus(receipt.getSku(), BillingResult.OWNED);
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        }
        catch (Throwable throwable) {
            reportStatus(receipt.getSku(), BillingResult.UNKNOWN);
            Log.e("SF", "Failed to grant entitlement purchase, with error " + throwable.getMessage());
        }
    }
}
