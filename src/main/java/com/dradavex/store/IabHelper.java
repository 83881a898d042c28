package com.dradavex.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the store app's in-app billing service (API version 3), for "inapp" items only.
 *
 * startSetup binds to the service; the other operations need a finished, successful setup and
 * throw IllegalStateException before it and after dispose. Inventory and consume results are
 * computed on a background thread and delivered on the main thread; results that arrive after
 * dispose are dropped.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// Billing service response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// This helper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";

	static final int API_VERSION = 3;
	/** The most skus the service takes in one getSkuDetails call. */
	private static final int SKU_DETAILS_BATCH = 20;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, IabPurchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IabPurchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * The bound billing service; non-null only after a successful setup and before dispose.
	 * StoreManager reads it directly to look up an already owned item.
	 */
	volatile IInAppBillingService mService;

	private final Context mContext;
	/** Base64 X.509 RSA public key of the app; empty turns signature verification off. */
	private final String mPublicKey;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection mServiceConn;
	private boolean mSetupStarted;
	private volatile boolean mDisposed;

	// The purchase flow in progress, until handleActivityResult takes its result
	private int mRequestCode;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
		if (mPublicKey == null || mPublicKey.length() == 0)
			Log.w(TAG, "No public key: purchase signatures will not be verified.");
	}

	/**
	 * Binds to the billing service. When binding is refused the listener hears
	 * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE before this returns; otherwise it hears on
	 * connection whether billing v3 is supported for "inapp" items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of.");
		if (mSetupStarted)
			throw new IllegalStateException("IabHelper setup was already started.");
		mSetupStarted = true;

		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (mDisposed)
					return;
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				if (service == null) {
					response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				} else {
					try {
						response = service.isBillingSupported(API_VERSION,
								mContext.getPackageName(), ITEM_TYPE_INAPP);
					} catch (RemoteException e) {
						response = IABHELPER_REMOTE_EXCEPTION;
					}
				}
				if (response == BILLING_RESPONSE_RESULT_OK)
					mService = service;
				if (listener != null)
					listener.onIabSetupFinished(new IabResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Setup successful"
									: "In-app billing v3 is not available", null));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound;
		try {
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound && listener != null)
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device", null));
	}

	/** Unbinds and drops every pending listener. Safe to call more than once. */
	public void dispose() {
		mDisposed = true;
		if (mServiceConn != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				// never bound
			}
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Starts the store's purchase screen for an "inapp" sku; its result comes back through
	 * handleActivityResult with requestCode. A failure to start is reported to the listener, with
	 * the sku, before this returns.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IInAppBillingService service = checkSetupDone("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(),
					sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
					? (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT") : null;
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Unable to buy item", sku);
			} else if (pendingIntent == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent", sku);
			} else {
				mRequestCode = requestCode;
				mPurchasingSku = sku;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
						new Intent(), 0, 0, 0);
				return;
			}
		} catch (SendIntentException e) {
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent", sku);
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow", sku);
		}
		if (listener != null)
			listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Takes the result of the purchase screen. Returns false, and does nothing, when requestCode
	 * is not the one of the purchase flow in progress. A cancelled screen is reported as
	 * IABHELPER_USER_CANCELLED.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		String sku = mPurchasingSku;

		IabResult result;
		IabPurchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled", sku);
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in purchase result", sku);
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase result code " + resultCode, sku);
		} else {
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item", sku);
			} else if (purchaseData == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data", sku);
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed", sku);
			} else {
				try {
					purchase = new IabPurchase(ITEM_TYPE_INAPP, purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success",
							purchase.getProductId());
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data",
							sku);
				}
			}
		}
		if (listener != null)
			listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Lists the owned "inapp" purchases and, when querySkuDetails is set, the details of those
	 * skus and of moreSkus. The inventory is null when the result is a failure.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final IInAppBillingService service = checkSetupDone("queryInventory");
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(service, packageName, inv);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(service, packageName, inv, moreSkus);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful"
								: "Error refreshing inventory", null);
				final Inventory reported = response == BILLING_RESPONSE_RESULT_OK ? inv : null;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed && listener != null)
							listener.onQueryInventoryFinished(result, reported);
					}
				});
			}
		}, "IabHelper-queryInventory").start();
	}

	/** Consumes an owned "inapp" purchase so that it can be bought again. */
	public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = checkSetupDone("consume");
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = purchase.getToken();
				int response;
				if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()) || token == null
						|| token.length() == 0) {
					response = IABHELPER_INVALID_CONSUMPTION;
				} else {
					try {
						response = service.consumePurchase(API_VERSION, packageName, token);
					} catch (RemoteException e) {
						response = IABHELPER_REMOTE_EXCEPTION;
					}
				}
				final IabResult result = new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Consumed" : "Error consuming",
						purchase.getProductId());
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed && listener != null)
							listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	private IInAppBillingService checkSetupDone(String operation) {
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of; can't " + operation);
		IInAppBillingService service = mService;
		if (service == null)
			throw new IllegalStateException("IabHelper is not set up; can't " + operation);
		return service;
	}

	/** Pages through getPurchases; purchases whose signature fails verification are left out. */
	private int queryPurchases(IInAppBillingService service, String packageName, Inventory inv)
			throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP,
					continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (skus == null || dataList == null || signatures == null)
				return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < dataList.size(); ++i) {
				String purchaseData = dataList.get(i);
				String signature = i < signatures.size() ? signatures.get(i) : null;
				if (verifyPurchase(purchaseData, signature))
					inv.addPurchase(new IabPurchase(ITEM_TYPE_INAPP, purchaseData, signature));
				else
					Log.w(TAG, "Purchase signature verification failed, skipped: "
							+ purchaseData);
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Details of the owned skus and moreSkus, asked for in batches the service accepts. */
	private int querySkuDetails(IInAppBillingService service, String packageName, Inventory inv,
			List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skus = new ArrayList<String>();
		for (IabPurchase p : inv.getAllPurchases())
			if (!skus.contains(p.getProductId()))
				skus.add(p.getProductId());
		if (moreSkus != null)
			for (String sku : moreSkus)
				if (sku != null && !skus.contains(sku))
					skus.add(sku);

		for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
					skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
			Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP,
					query);
			int response = getResponseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			if (list == null)
				return IABHELPER_BAD_RESPONSE;
			for (String json : list)
				inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * RESPONSE_CODE of a service reply (an Integer or a Long); a reply without one counts as OK,
	 * as the service may leave it out on success, and no reply at all as a bad response.
	 */
	private static int getResponseCode(Bundle b) {
		if (b == null)
			return IABHELPER_BAD_RESPONSE;
		Object o = b.get("RESPONSE_CODE");
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Number)
			return ((Number) o).intValue();
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Checks signature (Base64, SHA1withRSA) over signedData with the public key. Without a key
	 * nothing is checked and every purchase passes; with one, a missing signature fails.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		if (mPublicKey == null || mPublicKey.length() == 0)
			return true;
		if (signature == null || signature.length() == 0)
			return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "Signature verification error", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Bad Base64 in key or signature", e);
		}
		return false;
	}
}
