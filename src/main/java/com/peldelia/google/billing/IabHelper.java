/*
 * Wraps the billing AIDL service for one-time in-app items. Every later method reads the service
 * field, which is only set once startSetup's connection callback has run. Queries and consumption
 * run on a new thread, while the purchase flow starts a buy intent and completes in
 * handleActivityResult. A single asyncOperation slot makes a second async call throw until the
 * first one ends. disposeWhenFinished unbinds and drops all state.
 */
package com.peldelia.google.billing;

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
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.peldelia.google.MLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Talks to Google Play's in-app billing service (API 3): setup, owned purchases, the purchase
 * flow and consumption. Every purchase is checked against the app's public key; listeners are
 * called on the main thread.
 */
public class IabHelper {
	/**
	 * BILLING_RESPONSE_RESULT_OK is the service's success code; the negative codes below are set
	 * only by this class when its own steps fail.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final String TAG = "IabHelper";
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Thrown when an asynchronous operation is started while another one is running. */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private Context context;
	/**
	 * Base64 of the X.509-encoded RSA public key that verify decodes on each check; if it is empty
	 * or null, every verification fails.
	 */
	private final String signatureBase64;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;
	/**
	 * Name of the running async operation, or null when idle; it is read and written only inside
	 * the synchronized startAsync and endAsync.
	 */
	private String asyncOperation;
	/**
	 * Request code and listener of the pending purchase flow; handleActivityResult matches results
	 * against the code and clears the listener.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	private void log(String msg) {
		if (debugLog) {
			MLog.d(TAG, msg);
		}
	}

	/** Binds the billing service and checks that it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup completes in onServiceConnected, not when startSetup returns.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// 3 is the billing API version used in every service call here; a call that
					// throws is reported as IABHELPER_REMOTE_EXCEPTION.
					response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				log("Setup finished, response " + response);
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clears the field so that later calls cannot use a dead binder; a reconnect runs
				// onServiceConnected again, which calls the setup listener again.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// Setup fails at once when no service answers the bind intent or binding is refused; the
		// listener is then called synchronously with code 3.
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = null;
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
		// Allows one operation at a time: for example, consumeAsync during a running inventory
		// query throws, and the message names both operations.
		if (asyncOperation != null) {
			throw new IabAsyncInProgressException(
					"Can't start " + operation + " because " + asyncOperation + " is in progress.");
		}
		asyncOperation = operation;
	}

	private synchronized void endAsync() {
		asyncOperation = null;
	}

	/** Runs work off the main thread and hands its outcome to the main thread. */
	private void background(final String operation, final Callable<Runnable> work)
			throws IabAsyncInProgressException {
		// The slot is claimed on the caller's thread, so a conflict throws to the caller before
		// any thread starts.
		startAsync(operation);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable answer;
				try {
					answer = work.call();
				} catch (Exception e) {
					// A failed task posts nothing: its listener is never called, and the error is
					// only logged.
					answer = null;
					MLog.e(TAG, operation + " failed", e);
				}
				final Runnable done = answer;
				// The slot is freed before the result is posted, so a listener can start the next
				// operation immediately.
				endAsync();
				if (done != null) {
					mainHandler.post(done);
				}
			}
		}).start();
	}

	/** Reads the owned in-app purchases whose signatures check out. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		background("refresh inventory", new Callable<Runnable>() {
			@Override
			public Runnable call() throws Exception {
				final Inventory inventory = new Inventory();
				int response = BILLING_RESPONSE_RESULT_OK;
				String continuation = null;
				// Owned items come in pages; each response's continuation token is sent back to
				// fetch the next page, until an empty or missing token ends the loop.
				do {
					Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continuation);
					response = owned.getInt("RESPONSE_CODE");
					// A non-OK page stops the loop and its code becomes the result, while
					// purchases from earlier pages stay in the inventory.
					if (response != BILLING_RESPONSE_RESULT_OK) {
						break;
					}
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The two lists are parallel: entry i of the signatures signs entry i of the
					// data.
					for (int i = 0; i < data.size(); i++) {
						// A purchase with a bad signature is logged and left out, rather than
						// failing the whole query.
						if (verify(data.get(i), signatures.get(i))) {
							inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
						} else {
							log("Purchase signature verification failed: " + data.get(i));
						}
					}
					continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
				} while (!TextUtils.isEmpty(continuation));
				final IabResult result = new IabResult(response, "Inventory refresh");
				return new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				};
			}
		});
	}

	/**
	 * Asks the billing service for a buy intent and starts it; the outcome arrives through
	 * handleActivityResult with requestCode.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) throws IabAsyncInProgressException {
		// Claims the slot synchronously. Every failure path below releases it, while success keeps
		// it held until handleActivityResult.
		startAsync("launchPurchaseFlow");
		try {
			Bundle buyIntent = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntent.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				endAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			// Stored before the intent starts, so that the activity's onActivityResult can be
			// routed back through handleActivityResult.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			endAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (Exception e) {
			endAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e), null);
		}
	}

	/** Handles the purchase flow's result; false when requestCode is not the flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or arriving when no flow is pending, are left for the
		// caller to handle.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared and the slot freed before any callback, so each flow reports
		// once and a new flow can start from inside the callback.
		purchaseListener = null;
		endAsync();
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra is read as OK, so only the activity result code decides.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Outcome order: an OK result and code with a valid signature is success; an OK result
		// with another code passes the service's code on; RESULT_CANCELED is a user cancel; any
		// other result code is unknown.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			if (!verify(purchaseData, signature)) {
				listener.onIabPurchaseFinished(
						new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for purchase"), null);
				return true;
			}
			// Parsing the purchase data can throw; that case is reported as IABHELPER_BAD_RESPONSE
			// with no purchase.
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
						new Purchase(purchaseData, signature));
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."),
						null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(
					new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/** Consumes an owned purchase so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		background("consume", new Callable<Runnable>() {
			@Override
			public Runnable call() throws Exception {
				// Consumption identifies the purchase by its token; the result message names the
				// SKU either way.
				int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
				final IabResult result = new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
								: "Error consuming sku " + purchase.getSku());
				return new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				};
			}
		});
	}

	/** Unbinds the billing service. */
	public void disposeWhenFinished() {
		// Unbinds only while a connection is held and context is still set, so calling this twice
		// unbinds only once.
		if (serviceConnection != null && context != null) {
			context.unbindService(serviceConnection);
		}
		serviceConnection = null;
		service = null;
		purchaseListener = null;
		context = null;
	}

	/** True when signature is the app key's SHA1withRSA signature of signedData. */
	private boolean verify(String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(signatureBase64)) {
			return false;
		}
		try {
			// The key is decoded and parsed again on every call, and any decoding or crypto
			// exception counts as a failed check.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the purchase data string exactly as it was
			// received.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			log("Signature check failed: " + e);
			return false;
		}
	}
}
