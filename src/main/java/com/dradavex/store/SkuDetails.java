package com.dradavex.store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product listing from the billing service's DETAILS_LIST: a JSON object with productId,
 * type, price, title and description. Only the sku and the formatted price are kept.
 */
public class SkuDetails {
	private final String mItemType;
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String itemType, String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mItemType = itemType;
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	/** The price as the store formats it for display, currency included. */
	public String getPrice() {
		return mPrice;
	}
}
