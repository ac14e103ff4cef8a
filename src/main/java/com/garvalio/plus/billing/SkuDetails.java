/*
 * Wraps one SKU details JSON record, keeping the raw text for toString and its productId, which
 * Inventory uses as the key of its details map.
 */
package com.garvalio.plus.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String json;
	private final String productId;

	/**
	 * Malformed json makes the constructor throw JSONException; a missing productId becomes an
	 * empty string.
	 */
	public SkuDetails(String jsonSkuDetails, String json) throws JSONException {
		this.json = json;
		JSONObject o = new JSONObject(this.json);
		this.productId = o.optString("productId");
		o.optString("type");
		o.optString("price");
		o.optLong("price_amount_micros");
		o.optString("price_currency_code");
		o.optString("title");
		o.optString("description");
	}

	public String getProductId() {
		return productId;
	}
	public String toString() {   	
		return "SkuDetails:" + this.json;
	}
}
