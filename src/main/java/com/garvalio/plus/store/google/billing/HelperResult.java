package com.garvalio.plus.store.google.billing;

import com.garvalio.plus.billing.BillingResult;

/**
 * The outcome of one BillingHelper call: a store response code and its message.
 */
public class HelperResult extends BillingResult {
	public HelperResult(int responseCode, String message) {
		super(responseCode, message);
	}
}
