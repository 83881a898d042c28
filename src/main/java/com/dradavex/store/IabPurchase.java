package com.dradavex.store;

import com.dradavex.hydrastore.Purchase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: the signed purchase JSON (kept unchanged) and its
 * signature, with the JSON fields parsed out. Missing fields read as "" or 0.
 */
public class IabPurchase extends Purchase {
	private final String mItemType;
	private final String mPackageName;
	private final int mPurchaseState;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public IabPurchase(String itemType, String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mItemType = itemType;
		mOriginalJson = json;
		mSignature = signature;
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mProductId = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	String getItemType() {
		return mItemType;
	}

	String getToken() {
		return mToken;
	}

	/**
	 * What the verifier receives: the parsed fields, plus the signed JSON as "purchaseData" and its
	 * "signature" (null when the service gave none).
	 */
	@Override
	public HashMap<String, String> getData() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("orderId", mOrderId);
		data.put("packageName", mPackageName);
		data.put("productId", mProductId);
		data.put("purchaseTime", String.valueOf(mPurchaseTime));
		data.put("purchaseState", String.valueOf(mPurchaseState));
		data.put("developerPayload", mDeveloperPayload);
		data.put("purchaseToken", mToken);
		data.put("purchaseData", mOriginalJson);
		data.put("signature", mSignature);
		return data;
	}
}
