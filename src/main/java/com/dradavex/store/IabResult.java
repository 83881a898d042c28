package com.dradavex.store;

/**
 * Outcome of an IabHelper operation: a billing response code (0 is success) or one of IabHelper's
 * own negative IABHELPER_* codes, a message, and the sku concerned when there is one.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;
	private final String mSku;

	public IabResult(int response, String message, String sku) {
		mResponse = response;
		mMessage = message;
		mSku = sku;
	}

	public int getResponse() {
		return mResponse;
	}

	/** The sku of the purchase or consume this result is about; null for setup and inventory. */
	public String getSku() {
		return mSku;
	}

	public boolean isFailure() {
		return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse
				+ (mSku != null ? ", sku " + mSku : "") + ")";
	}
}
