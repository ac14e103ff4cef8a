// Stand-in for the Amazon in-app purchasing SDK's PurchasingService. No Amazon store runs on this
// machine, so it answers unpaid, on the main looper as the store would: nothing is owned, no
// product is offered, and a purchase is not supported.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final UserData USER = new UserData("local-user", "US");

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        post(() -> listener.onPurchaseResponse(
                new PurchaseResponse(id, USER, PurchaseResponse.RequestStatus.NOT_SUPPORTED, null)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        post(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, USER,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                Collections.<Receipt>emptyList(), false)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        // No product is ever found: every SKU asked for comes back as unavailable, in the caller's
        // own set.
        post(() -> listener.onProductDataResponse(new ProductDataResponse(id,
                ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<>(), skus)));
        return id;
    }

    /**
     * Does nothing here, where the real service reports the fulfillment to the Amazon store.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void post(Runnable answer) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
