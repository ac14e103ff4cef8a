package com.garvalio.plus.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON data and the store's signature of that data.
 */
public class Purchase {
	private final String json;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String token;

	/**
	 * Malformed JSON throws JSONException.
	 */
	public Purchase(String json, String signature) throws JSONException {
		this.json = json;
		this.signature = signature;
		JSONObject o = new JSONObject(json);
		this.orderId = o.optString("orderId");
		this.sku = o.optString("productId");
		this.token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getSignature() {
		return signature;
	}

	public String toString() {
		return "PurchaseInfo:" + this.json;
	}
}
