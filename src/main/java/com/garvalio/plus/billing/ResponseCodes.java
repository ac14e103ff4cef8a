/*
 * Names the integer results the billing code passes around, and turns any of them into a readable
 * message.
 */
package com.garvalio.plus.billing;

/**
 * Response codes of the store's billing service, and of the helper that wraps it.
 */
public final class ResponseCodes {
	/**
	 * Codes 0 to 8 are the ones the store service puts in its replies.
	 */
	public static final int OK = 0;
	public static final int USER_CANCELED = 1;
	public static final int SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int ITEM_UNAVAILABLE = 4;
	public static final int DEVELOPER_ERROR = 5;
	public static final int ERROR = 6;
	public static final int ITEM_ALREADY_OWNED = 7;
	public static final int ITEM_NOT_OWNED = 8;
	/**
	 * BillingHelper sets negative codes itself, for example REMOTE_EXCEPTION when a binder call
	 * throws and BAD_RESPONSE when a reply bundle is missing.
	 */
	public static final int REMOTE_EXCEPTION = -1001;
	public static final int BAD_RESPONSE = -1002;
	public static final int VERIFICATION_FAILED = -1003;
	public static final int SEND_INTENT_FAILED = -1004;
	public static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Holds only constants and a static method, so it is never instantiated.
	 */
	private ResponseCodes() {
	}

	/**
	 * Any code without a case falls to the default text, so describe(9) gives "Unknown error 9".
	 */
	public static String describe(int code) {
		switch (code) {
			case OK: return "OK";
			case USER_CANCELED: return "User canceled";
			case SERVICE_UNAVAILABLE: return "Service unavailable";
			case BILLING_UNAVAILABLE: return "Billing unavailable";
			case ITEM_UNAVAILABLE: return "Item unavailable";
			case DEVELOPER_ERROR: return "Developer error";
			case ERROR: return "Error";
			case ITEM_ALREADY_OWNED: return "Item already owned";
			case ITEM_NOT_OWNED: return "Item not owned";
			case REMOTE_EXCEPTION: return "Remote exception during initialization";
			case BAD_RESPONSE: return "Bad response received";
			case VERIFICATION_FAILED: return "Purchase signature verification failed";
			case SEND_INTENT_FAILED: return "Send intent failed";
			case UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
			default: return "Unknown error " + code;
		}
	}
}
