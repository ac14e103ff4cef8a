/*
 * Pairs a billing response code with a readable message for display. Code 0 alone counts as
 * success, and any other code, negative ones included, counts as failure.
 */
package com.garvalio.plus.billing;

public class BillingResult {
	int responseCode;
	String message;

	public BillingResult(int responseCode, String message) {
		super();
		this.responseCode = responseCode;
		// fall back to the standard description when no message is given
		if (message == null || "".equals(message.trim())) {
			this.message = ResponseCodes.describe(responseCode);
		} else {
			this.message = message;
		}
	}

	public String getMessage() {
		return this.message;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
	public boolean isSuccess() {
		return responseCode == 0;
	}
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
