// Stand-in for the store app's in-app billing service (the binder it hands to a bind of
// com.android.vending.billing.InAppBillingService.BIND), not the store: billing is supported,
// every sku asked about is listed at PRICE, nothing is owned, and the purchase screen ends with
// the user cancelling, so nothing is ever paid. Only a test's own addOwned call makes it hold an
// owned purchase. The program never registers it; a run provides it as the host would, with
// Robolectric's bind-service hook.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	public static final String PRICE = "$0.99";

	private final Context mContext;
	/** Owned purchases' JSON, in the order they were added. */
	private final ArrayList<JSONObject> mOwned = new ArrayList<JSONObject>();
	private int mOrders;

	public InAppBillingService(Context context) {
		mContext = context;
	}

	/** A test's call: the user owns an unconsumed purchase of sku made with developerPayload. */
	public synchronized void addOwned(String sku, String developerPayload) {
		try {
			mOwned.add(new JSONObject().put("orderId", "order." + ++mOrders)
					.put("packageName", mContext.getPackageName()).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload)
					.put("purchaseToken", "token." + mOrders));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The owned skus, in order. */
	public synchronized ArrayList<String> ownedSkus() {
		ArrayList<String> skus = new ArrayList<String>();
		for (JSONObject o : mOwned)
			skus.add(o.optString("productId"));
		return skus;
	}

	/** What the purchase screen of a buy intent answers: the user cancels. */
	public Instrumentation.ActivityResult purchaseScreenResult() {
		return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type,
			Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			try {
				details.add(new JSONObject().put("productId", sku).put("type", type)
						.put("price", PRICE).put("title", sku).put("description", "").toString());
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", 0);
		reply.putStringArrayList("DETAILS_LIST", details);
		return reply;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		Bundle reply = new Bundle();
		if (ownedSkus().contains(sku)) {
			reply.putInt("RESPONSE_CODE", 7);
			return reply;
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		reply.putInt("RESPONSE_CODE", 0);
		reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return reply;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject o : mOwned) {
			data.add(o.toString());
			signatures.add("");
		}
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", 0);
		reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ownedSkus());
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return reply;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName,
			String purchaseToken) {
		for (JSONObject o : mOwned) {
			if (o.optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(o);
				return 0;
			}
		}
		return 8; // item not owned
	}
}
