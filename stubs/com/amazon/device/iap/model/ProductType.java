// Stand-in for the Amazon in-app purchasing SDK: the kinds of product.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
