/*
 * Wraps the store's in-app billing service. startSetup binds the service and checks that billing
 * is supported. After that, launchPurchaseFlow, queryInventoryAsync and consumeAsync each run as
 * the single operation allowed at a time, guarded by flagStartAsync and flagEndAsync. A purchase
 * starts in launchPurchaseFlow and ends in handleActivityResult, which the hosting activity has to
 * call with its activity results. Inventory and consume calls run on new threads and post their
 * listeners to the main looper. A purchase, whether from the purchase screen or from the
 * owned-items query, is kept only if verifyPurchase finds its signature valid under the key given
 * to the constructor.
 */
package jp.obririx.yugiohmobile.plugins;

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
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3). Setup binds the service; purchases,
 * inventory queries and consumption then run one at a time. Every purchase the store reports
 * must carry a signature that verifies against the app's public key.
 */
public class IabHelper {
	/**
	 * Store response codes that the helper tests for. 0 is the only value IabResult.isSuccess
	 * treats as success; any other store code is passed on unchanged.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// The helper's own failures.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Bundle keys and the API level exchanged with the service. A key the service does not use
	 * makes Bundle lookups return their defaults, such as 0 or null.
	 */
	static final int API_VERSION = 3;
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * Called at once when binding fails, otherwise from onServiceConnected. It is not called if
	 * dispose ran before the connection arrived.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * info is null on every failure. It is set only after the signature verified and the JSON
	 * parsed.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * On failure, inv is an empty Inventory rather than null.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * The purchase comes first here, unlike in the other listeners, and it is the same object that
	 * was passed to consumeAsync.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Thrown when an asynchronous call starts while another one is still running.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * Always the application context, so bindService and unbindService use the same context and no
	 * activity is kept alive.
	 */
	Context mContext;
	/**
	 * A Base64 X.509-encoded RSA public key; verifyPurchase decodes it again on every check.
	 */
	String mSignatureBase64;
	Logger mLogger;
	boolean mDebugLog = false;
	/**
	 * Set by dispose so that a service connection arriving later is ignored.
	 */
	boolean mDisposed = false;
	/**
	 * Set during setup by the subs support check; queryInventoryAsync skips subscriptions while it
	 * is false.
	 */
	boolean mSubscriptionsSupported = false;
	/**
	 * Set on connection and cleared on disconnect and by dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Listeners of the background operations are posted here so that they run on the main thread.
	 */
	final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Changed only in the synchronized flag methods. It stays true from an operation's start until
	 * its result is known.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";

	/**
	 * The request code and listener of the running purchase flow. handleActivityResult matches on
	 * the code and clears the listener.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey, Logger logger) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
		mLogger = logger;
	}

	/**
	 * Debug lines go to Log and into the logger.
	 */
	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Must run before the other calls, because they use mService, which only the connection
	 * callback sets.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// If the service reconnects, onServiceConnected runs again, repeats the checks and
				// calls the setup listener again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose must neither revive the helper nor reach
				// the listener.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				String packageName = mContext.getPackageName();
				try {
					// Support for inapp items is required. A non-zero code goes to the listener as
					// it is, for example 3 for billing unavailable.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscriptions are optional: any non-zero answer just leaves them off, and
					// setup still succeeds.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					logDebug("In-app billing v3 supported, subscriptions " + (mSubscriptionsSupported ? "supported." : "not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		// bindService rejects implicit service intents on current Android, so the store's package
		// is set explicitly.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		logDebug("Binding the billing service.");
		// false means nothing was bound, so the listener hears 3 at once and no connection
		// callback follows.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * A second call finds mServiceConn null and skips unbinding. Clearing mPurchaseListener makes
	 * a later activity result return false from handleActivityResult.
	 */
	public void dispose() {
		mDisposed = true;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/**
	 * Opens the store's purchase screen; its answer comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		// Taken first, so a call made while another operation runs throws before any service call.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// Bundle.getInt returns 0 for an absent key, so a bundle without RESPONSE_CODE takes
			// the success branch.
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// For a SKU the store does not list, the tests see 4 here.
				result = new IabResult(response, "Unable to buy item " + sku);
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Stored before the screen starts, because handleActivityResult matches on them.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// Returns with the async flag still set; handleActivityResult ends it.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Failure path: the listener is cleared and the flag ended before the listener runs, so
		// the callback may start another operation.
		logDebug(result.toString());
		mPurchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * False when the result is not the answer to the running purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A foreign request code, or no pending flow, leaves the flag and listener untouched so
		// the activity can handle its other results.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Cleared before the listener runs, so the listener can start another purchase.
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// A cancel maps to 1 whatever data holds. Any other non-OK result code, or a null intent,
		// maps to -1002.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Unknown purchase response.");
		} else {
			// A missing RESPONSE_CODE extra counts as 0, so the outcome then rests on the
			// signature check.
			int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (responseCode != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(responseCode, "Problem purchasing item.");
			} else if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					// Parsing can still fail here if the signed text is not a JSON object.
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Owned purchases only, without SKU details.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		queryInventoryAsync(false, null, null, listener);
	}

	/**
	 * Lists the owned purchases, and the details of the SKUs given when querySkuDetails is set, on
	 * a background thread. The listener runs on the main thread and gets an empty inventory on
	 * failure.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// The flag is taken on the calling thread, so a second call fails at once rather than in
		// the background.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				// Each step fills this inventory in place and runs only if every earlier step
				// returned 0. If inapp purchases succeed but inapp details return a non-zero code,
				// subscriptions are not queried and that code is reported.
				Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(inv, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
					}
					if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
						if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
							response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
						}
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				// Partial results are dropped: any failure hands the listener a new, empty
				// Inventory.
				final Inventory answer = result.isSuccess() ? inv : new Inventory();
				logDebug(result.toString());
				// Ended on the worker thread before posting, so a new operation can start before
				// this listener has run.
				flagEndAsync();
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, answer);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes the purchase on a background thread; the listener runs on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// Only the purchase token goes to the service; the SKU is used just in the
					// messages.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					// Non-zero service codes pass through; the tests see 8 for a token the store
					// does not know.
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				logDebug(result.toString());
				flagEndAsync();
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads one item type's owned purchases page by page. Each page's continuation token is sent
	 * with the next request until the service returns none or an empty one.
	 */
	int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE);
			// A failing page returns its code at once. Purchases added from earlier pages stay in
			// inv, and queryInventoryAsync then discards them.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The data and signature lists are paired by index.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					// Inventory keys purchases by SKU, so a second purchase with the same
					// productId replaces the first.
					inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
				} else {
					// Unverified entries are skipped and logged, not reported as an error, so the
					// query still returns 0.
					logDebug("Purchase signature verification failed, not added: " + purchaseDataList.get(i));
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws RemoteException, JSONException {
		// With nothing to ask for, it returns success without a service call, so null SKU lists
		// are accepted.
		if (skus == null || skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
		Bundle querySkus = new Bundle();
		// Copied because Bundle stores string lists only as ArrayList.
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
		int response = skuDetails.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		// SKUs the store does not know are absent from the returned list, so
		// Inventory.getSkuDetails returns null for them.
		for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * True only when signature is the SHA1withRSA signature of signedData under the app's key.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		// A null or empty data, signature or key returns false before any decoding.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
			return false;
		}
		try {
			// The key is rebuilt on every call. A malformed key or signature throws and is caught
			// below, giving false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The exact bytes of the string as received are verified, which is why Purchase keeps
			// the original JSON text.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Synchronized because worker threads end operations while the main thread may be starting
	 * one.
	 */
	synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Clears the flag even if no operation was running.
	 */
	synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(YgomMainActivity.TAG, "IAB: " + msg);
			// The logger is optional; Log output goes to the activity's tag.
			if (mLogger != null) mLogger.AddLine(msg);
		}
	}
}
