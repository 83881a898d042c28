/*
 * Connects HydraStore's BaseManager purchase API to Google Play in-app billing through IabHelper.
 * The constructor builds the helper from a key read out of the "store.google" preferences and
 * starts asynchronous setup, whose outcome arrives in onIabSetupFinished. Purchase, consume and
 * inventory requests go to the helper, mostly on the UI thread. The helper's callbacks pass
 * results on to the base class's validatePurchase, cancelledPurchase or removeAndValidateNext.
 * mHelper is shared state that destroy nulls, so entry points and posted runnables check it again
 * before use, and mPurchaseId carries the requested product into the purchase callback.
 */
package com.dradavex.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dradavex.hydrastore.BaseManager;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.hydrastore.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class StoreManager extends BaseManager implements
		IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabSetupFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
	
	/**
	 * When false, onQueryInventoryFinished validates owned purchases without comparing their
	 * developer payload with the current HydraStore payload.
	 */
	public void setDoUserCheck(boolean flag) {
		doUserCheck = flag;
	}

	/**
	 * Null after destroy; callers check for null before each use.
	 */
	IabHelper mHelper;
	boolean doUserCheck = true;

	public StoreManager(Context context, Activity activity) {
		super (context, activity);
		
		SharedPreferences prefs = mContext.getSharedPreferences(
				"store.google", Context.MODE_PRIVATE);
		// The key is the "v", "3" and "b" entries joined in that order; a missing entry adds an
		// empty string, so this line does not fail when they were never stored.
		String key = prefs.getString("v", "") + prefs.getString("3", "")
				+ prefs.getString("b", "");
		mHelper = new IabHelper(mContext, key);
		try {
			// An IllegalStateException here is only logged, leaving mHelper non-null, so later
			// helper calls keep their own IllegalStateException catches.
			mHelper.startSetup(this);
		} catch (IllegalStateException e) {
			Log.e("HydraStore", "Exception starting IabHelper: ", e);
		}
	}

	/**
	 * Starts empty and is replaced only by a non-empty details list from an inventory query, so
	 * requestPrice returns "" until one arrives.
	 */
	private List<SkuDetails> mDetails = new ArrayList<SkuDetails>();


	@Override
	public String requestPrice(String productId) {
		// Linear search by SKU where the first match wins; an unknown product or unloaded prices
		// give "".
		String result = "";
		
		for (SkuDetails d : mDetails) {
			if (d.getSku().equals(productId)) {
				result = d.getPrice();
				break;
			}
		}

		return result;
	}
	
	private void displayBillingUnsupported() {
		SharedPreferences prefs = mContext.getSharedPreferences(
				"store.google", Context.MODE_PRIVATE);
		// The flag defaults to true and is cleared before the dialog is shown, so the unsupported
		// dialog appears at most once while these preferences persist, even across restarts.
		boolean displayUnsupported = prefs.getBoolean("displayUnsupported", true);
		if (displayUnsupported) {
			prefs.edit()
			.putBoolean("displayUnsupported", false).commit();
			// Posted to the UI thread because Android dialogs must be created and shown there.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(mActivity).create();
					alertDialog.setTitle(mContext
							.getString(R.string.billing_not_supported_title));
					alertDialog.setMessage(mContext
							.getString(R.string.billing_not_supported_message));
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
							mContext.getString(R.string.billing_button_ok),
							new DialogInterface.OnClickListener() {
								// Empty handler: the button only dismisses the dialog.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertDialog.show();
				}
			});
		}
	}

	@Override
	public void destroy() {
		if (mHelper != null) {
			mHelper.dispose();
			// Runnables already posted read the field again when they run and skip their work once
			// it is null.
			mHelper = null;
		}
	}

	@Override
	public void onConsumeFinished(IabPurchase purchase, IabResult result) {
		if (result.isFailure()) {
			Log.e("HydraStore", "Problem comsuming purchase: "
					+ result);
		}

		// Runs on both success and failure, so the purchase is handed to removeAndValidateNext
		// either way.
		removeAndValidateNext(purchase);

	}

	@Override
	public void consumePurchase(Purchase purchase) {
		if (mHelper == null || purchase == null)
			return;

		// The cast requires an IabPurchase, as produced by this manager's callbacks; any other
		// Purchase type throws ClassCastException.
		final IabPurchase iabPurchase = (IabPurchase) purchase;
		final IabHelper.OnConsumeFinishedListener manager = this;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Read again at run time because destroy may null the field between posting and
				// running.
				IabHelper helper = StoreManager.this.mHelper;
				if (helper != null)
				try {
					helper.consumeAsync(iabPurchase, manager);
				} catch (IllegalStateException e) {
					Log.e("HydraStore",
							"Exception while trying to consume purchase");
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Set by requestPurchase and read only on user cancel; a second request before the first
	 * finishes overwrites it.
	 */
	static String mPurchaseId;

	@Override
	public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) {
		if (result.isFailure()) {
			Log.e("HydraStore", "Problem requesting purchase: "
					+ result);

			/*
			 * -1005: the user cancelled. 7: the item is already owned, so
			 * look it up among the owned purchases and validate it.
			 */
			if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
				cancelledPurchase(mPurchaseId);
			} else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				// The SKU of the failed result picks out which owned item to recover; without it
				// nothing can be matched.
				if (result.getSku() == null)
					return;
				if (mHelper == null)
					return;
				IInAppBillingService service = mHelper.mService;
				if (service == null)
					return;
				try {
					// Asks the bound service directly for owned in-app items with a null
					// continuation token, so only the first page of results is searched.
					Bundle ownedItems = service.getPurchases(IabHelper.API_VERSION, mContext
							.getApplicationContext().getPackageName(), IabHelper.ITEM_TYPE_INAPP,
							null);

					if (ownedItems.getInt("RESPONSE_CODE") == IabHelper.BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> purchaseDataList = ownedItems
								.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems
								.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

						// Data and signature lists are parallel by index; stopping when signatures
						// run out avoids pairing data with no signature.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							if (i >= signatureList.size())
								return;
							String purchaseData = purchaseDataList.get(i);
							JSONObject data = new JSONObject(purchaseData);
							String sku = data.optString("productId");
							// Only the first entry whose productId matches is validated, then the
							// method returns.
							if (sku.equals(result.getSku())) {
								String signature = signatureList.get(i);
								validatePurchase(new IabPurchase(IabHelper.ITEM_TYPE_INAPP,
										purchaseData, signature));
								return;
							}
						}
					}
				} catch (Exception e) {
				}
			}
			// Any other failure code is only logged and nothing is validated.
			return;
		}

		validatePurchase(purchase);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result != null && result.isFailure()) {
			Log.e("HydraStore",
					"Problem setting up in-app billing: " + result);
			displayBillingUnsupported();
		}
	}

	@Override
	public void requestPurchase(String productId) {

		Log.d("HydraStore", "Request Purchase: " + productId);

		String payload = HydraStore.getInstance().getPayload();
		// Without a payload no purchase starts; the same payload is later compared against owned
		// purchases in onQueryInventoryFinished.
		if (mHelper == null || payload == null)
			return;

		// Recorded before launching so a cancellation can report which product was abandoned.
		mPurchaseId = productId;
		try {
			mHelper.launchPurchaseFlow(mActivity, productId, HydraStore.REQUEST_PURCHASE, this,
					payload);
		} catch (IllegalStateException e) {
			Log.e("HydraStore",
					"Exception while launching purchase flow");
			e.printStackTrace();
			// Unlike the other entry points, a launch failure here is shown to the user as a
			// purchase-failed dialog.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(mActivity).create();
					alertDialog.setTitle(mContext
							.getString(R.string.purchase_failed_title));
					alertDialog.setMessage(mContext
							.getString(R.string.purchase_failed_message));
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
							mContext.getString(R.string.billing_button_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertDialog.show();
				}
			});
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Pass on the activity result to the helper for handling
		if (mHelper == null)
			return;
		try {
			// The purchase flow's result reaches onIabPurchaseFinished only if the activity
			// forwards its onActivityResult here.
			mHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (IllegalStateException e) {
			Log.e("HydraStore", "Exception while handling activity result");
			e.printStackTrace();
		}

	}

	@Override
	public void checkInventory(final String[] productIds) {
		final IabHelper.QueryInventoryFinishedListener manager = this;
		if (mHelper == null)
			return;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IabHelper helper = StoreManager.this.mHelper;
				if (helper == null)
					return;

				try {
					// Passing true also requests SKU details for these ids, which
					// onQueryInventoryFinished stores for requestPrice.
					helper.queryInventoryAsync(true, Arrays.asList(productIds),
							manager);
				} catch (IllegalStateException e) {
					Log.e("HydraStore",
							"Exception while querying inventory");
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void checkPurchases() {
		final IabHelper.QueryInventoryFinishedListener manager = this;
		if (mHelper == null)
			return;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IabHelper helper = StoreManager.this.mHelper;
				if (helper == null) return;
				
				try {
					// Queries owned purchases without asking for details, so the details list in
					// the result may be empty and leave mDetails unchanged.
					helper.queryInventoryAsync(manager);
				} catch (IllegalStateException e) {
					Log.e("HydraStore",
							"Exception while querying inventory");
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result != null && result.isFailure()) {
			Log.e("HydraStore",
					"Failed to query inventory: " + result);
			return;
		}

		/*
		 * Check for items we own. For each purchase, the developer payload
		 * is compared with the current one when the user check is enabled.
		 */

		List<IabPurchase> owned = null;
		if (inv != null) {
			owned = inv.getAllPurchases();

			/*
			 * If we find that there is information on the prices, grab it too.
			 */
			List<SkuDetails> details = inv.getAllDetails();
			// Only non-empty details replace mDetails, keeping prices from an earlier query
			// otherwise.
			if (details != null && details.size() > 0) {
				mDetails = details;
			}
		}

		if (owned != null) {
Log.d("HydraStore", "Check purchases: " + owned.size());

			for (IabPurchase p : owned) {
				if (p == null)
					continue;
				String payload = p.getDeveloperPayload();
				// Example: with doUserCheck true and current payload "abc", a purchase carrying
				// "xyz" or no payload is skipped; with it false, every non-null purchase is
				// validated.
				if (doUserCheck)
					if (payload == null
							|| !payload
									.equals(HydraStore.getInstance().getPayload()))
						continue; // Skip purchases made under another payload
				validatePurchase(p);
			}
		}
	}

}
