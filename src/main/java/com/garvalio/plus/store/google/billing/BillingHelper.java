/*
 * Talks to the store's billing service over raw binder transactions: startSetup binds it and keeps
 * the IBinder, and the query, purchase and consume calls each build a parcel through request and
 * read an int or a Bundle back. startAsync and endAsync share the asyncOperation field so that one
 * query, purchase or consume runs at a time, and a second start throws AsyncInProgressException
 * until the first ends. Queries and consumes run on a new thread and post their listener call to
 * the main looper, while the purchase flow ends in handleActivityResult, which the host activity
 * must call with its results. dispose unbinds and drops the service.
 */
package com.garvalio.plus.store.google.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.garvalio.plus.billing.Inventory;
import com.garvalio.plus.billing.Purchase;
import com.garvalio.plus.billing.ResponseCodes;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * The app's wrapper of the store's in-app billing service: it binds the service, queries the owned
 * items, starts a purchase and consumes one. Every outcome comes back as a HelperResult on the
 * main thread. Purchases count only when their signature verifies against the app's public key.
 */
public class BillingHelper {
	private static final String TAG = "BillingHelper";
	private static final String SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String SERVICE_PACKAGE = "com.android.vending";
	private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	// Transaction codes of the service's interface, in the order of its methods.
	private static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
	/**
	 * The offsets must follow the method order of the service interface, since transact picks the
	 * remote method by this number alone.
	 */
	private static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
	private static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
	private static final int CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;

	public interface OnSetupFinishedListener {
		void onSetupFinished(HelperResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(HelperResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(HelperResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, HelperResult result);
	}

	public static class AsyncInProgressException extends Exception {
		public AsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context context;
	private final String publicKey;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	/**
	 * Null until onServiceConnected and again after a disconnect or dispose; request throws
	 * RemoteException while it is null.
	 */
	private IBinder service;
	private ServiceConnection connection;
	/**
	 * Name of the running operation, or null when none; the purchase flow keeps it set until
	 * handleActivityResult.
	 */
	private String asyncOperation;
	/**
	 * Set together with purchaseListener when a buy intent is launched, so handleActivityResult
	 * can tell its own result from others.
	 */
	private int purchaseRequestCode;
	private PurchaseListener purchaseListener;

	public BillingHelper(Context context, String publicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = publicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnSetupFinishedListener listener) {
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		// Checks first that some installed service answers the bind intent, so a device without
		// the store reports BILLING_UNAVAILABLE at once instead of binding to nothing.
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onSetupFinished(new HelperResult(ResponseCodes.BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = binder;
				int response;
				try {
					// The listener gets the int that the IS_BILLING_SUPPORTED call returns for
					// "inapp"; a binder failure becomes REMOTE_EXCEPTION.
					response = callForInt(IS_BILLING_SUPPORTED, ITEM_TYPE);
				} catch (RemoteException e) {
					response = ResponseCodes.REMOTE_EXCEPTION;
				}
				listener.onSetupFinished(new HelperResult(response, null));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound.
			connection = null;
			listener.onSetupFinished(new HelperResult(ResponseCodes.BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (connection != null) {
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		// Dropping the listener makes a later handleActivityResult return false instead of calling
		// back.
		purchaseListener = null;
	}

	public void queryInventoryAsync(final InventoryListener listener) throws AsyncInProgressException {
		startAsync("queryInventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				HelperResult result;
				try {
					// The inventory is handed to the listener even on failure, holding whatever
					// verified purchases earlier pages added.
					result = queryPurchases(inventory);
				} catch (RemoteException e) {
					result = new HelperResult(ResponseCodes.REMOTE_EXCEPTION, null);
				}
				final HelperResult outcome = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// endAsync runs before the listener so the listener may start the next
						// operation without AsyncInProgressException.
						endAsync();
						listener.onQueryInventoryFinished(outcome, inventory);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
								   PurchaseListener listener, String extraData) throws AsyncInProgressException {
		startAsync("launchPurchaseFlow");
		try {
			// The binder call runs on the caller's thread; the response code and pending intent
			// come back in the Bundle, and a null Bundle gives BAD_RESPONSE.
			Bundle buyIntent = callForBundle(GET_BUY_INTENT, sku, ITEM_TYPE, extraData);
			int response = responseCode(buyIntent);
			if (response != ResponseCodes.OK) {
				endAsync();
				listener.onPurchaseFinished(new HelperResult(response, null), null);
				return;
			}
			PendingIntent pending = buyIntent.getParcelable("BUY_INTENT");
			// Stored before launching so the result can be matched; the operation stays in
			// progress until handleActivityResult ends it.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			endAsync();
			listener.onPurchaseFinished(new HelperResult(ResponseCodes.SEND_INTENT_FAILED, null), null);
		}
	}

	/**
	 * Returns false when the result is not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		// The listener is taken and cleared and the operation ended before any callback, so each
		// purchase result is delivered once and the listener can start a new operation.
		PurchaseListener listener = purchaseListener;
		purchaseListener = null;
		endAsync();
		if (data == null) {
			listener.onPurchaseFinished(new HelperResult(ResponseCodes.BAD_RESPONSE, null), null);
			return true;
		}
		int response = responseCode(data.getExtras());
		if (resultCode != Activity.RESULT_OK || response != ResponseCodes.OK) {
			// A cancelled activity result maps to USER_CANCELED whatever the bundle says;
			// otherwise the bundle's code is passed on, e.g. ITEM_ALREADY_OWNED (7).
			int code = resultCode == Activity.RESULT_CANCELED ? ResponseCodes.USER_CANCELED : response;
			listener.onPurchaseFinished(new HelperResult(code, null), null);
			return true;
		}
		String json = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		try {
			// The Purchase is created only after the signature verifies, and JSON it cannot parse
			// then gives BAD_RESPONSE.
			if (json == null || signature == null || !verify(json, signature)) {
				listener.onPurchaseFinished(new HelperResult(ResponseCodes.VERIFICATION_FAILED, null), null);
			} else {
				listener.onPurchaseFinished(new HelperResult(ResponseCodes.OK, null), new Purchase(json, signature));
			}
		} catch (JSONException e) {
			listener.onPurchaseFinished(new HelperResult(ResponseCodes.BAD_RESPONSE, null), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws AsyncInProgressException {
		startAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					response = callForInt(CONSUME_PURCHASE, purchase.getToken());
				} catch (RemoteException e) {
					response = ResponseCodes.REMOTE_EXCEPTION;
				}
				final HelperResult result = new HelperResult(response, null);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						endAsync();
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through the owned items: each reply may carry INAPP_CONTINUATION_TOKEN, which is sent
	 * with the next request until it is null or empty; the first request sends a null token.
	 */
	private HelperResult queryPurchases(Inventory inventory) throws RemoteException {
		String continuation = null;
		do {
			Bundle owned = callForBundle(GET_PURCHASES, ITEM_TYPE, continuation);
			int response = responseCode(owned);
			if (response != ResponseCodes.OK) {
				// An error on a later page returns that code while purchases from earlier pages
				// stay in the inventory.
				return new HelperResult(response, null);
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null) {
				return new HelperResult(ResponseCodes.BAD_RESPONSE, null);
			}
			for (int i = 0; i < data.size(); i++) {
				// A purchase whose signature fails is left out of the inventory rather than
				// reported as an error, and is logged only when debug logging is on.
				if (verify(data.get(i), signatures.get(i))) {
					try {
						inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
					} catch (JSONException e) {
						return new HelperResult(ResponseCodes.BAD_RESPONSE, null);
					}
				} else if (debugLogging) {
					Log.w(TAG, "Purchase signature does not verify: " + data.get(i));
				}
			}
			continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuation != null && !continuation.isEmpty());
		return new HelperResult(ResponseCodes.OK, null);
	}

	/**
	 * Checks the store's SHA1withRSA signature of the data against the app's base64 public key;
	 * an empty or unreadable key verifies nothing.
	 */
	private boolean verify(String data, String signature) {
		try {
			// The key is decoded and parsed on every call; the data is checked as its UTF-8 bytes
			// and the signature is read as base64.
			byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			check.update(data.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	private void startAsync(String operation) throws AsyncInProgressException {
		if (asyncOperation != null) {
			throw new AsyncInProgressException("Can't start " + operation + " because "
					+ asyncOperation + " is in progress.");
		}
		asyncOperation = operation;
	}

	private void endAsync() {
		asyncOperation = null;
	}

	private static int responseCode(Bundle bundle) {
		if (bundle == null) {
			return ResponseCodes.BAD_RESPONSE;
		}
		Object code = bundle.get("RESPONSE_CODE");
		// A reply without RESPONSE_CODE counts as OK; a value that is not a Number, such as a
		// String, gives BAD_RESPONSE, and an Integer or Long is narrowed to int.
		if (code == null) {
			return ResponseCodes.OK;
		}
		return code instanceof Number ? ((Number) code).intValue() : ResponseCodes.BAD_RESPONSE;
	}

	private Parcel request(int code, String... args) throws RemoteException {
		if (service == null) {
			throw new RemoteException("Billing service not connected");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// Every transaction starts with the interface token, API version 3 and the package
			// name, then the args in order; a null arg, like the first page's continuation token,
			// is written as a null string.
			data.writeInterfaceToken(DESCRIPTOR);
			data.writeInt(API_VERSION);
			data.writeString(context.getPackageName());
			for (String arg : args) {
				data.writeString(arg);
			}
			service.transact(code, data, reply, 0);
			// readException rethrows an exception the remote side wrote; on success the caller
			// owns reply and must recycle it, while on failure it is recycled here.
			reply.readException();
			return reply;
		} catch (RemoteException | RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
	}

	private int callForInt(int code, String... args) throws RemoteException {
		Parcel reply = request(code, args);
		try {
			return reply.readInt();
		} finally {
			reply.recycle();
		}
	}

	private Bundle callForBundle(int code, String... args) throws RemoteException {
		Parcel reply = request(code, args);
		try {
			// The int is a presence flag: zero means the service returned no Bundle, which
			// responseCode turns into BAD_RESPONSE.
			return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
		} finally {
			reply.recycle();
		}
	}
}
