// Stand-in for the Amazon in-app purchasing SDK: what the app reports of a receipt it handled.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
