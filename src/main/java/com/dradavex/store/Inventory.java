package com.dradavex.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of an inventory query: the owned (unconsumed) purchases and, when requested, the product
 * details, each in the order the billing service listed them.
 */
public class Inventory {
	private final List<IabPurchase> mPurchases = new ArrayList<IabPurchase>();
	private final List<SkuDetails> mDetails = new ArrayList<SkuDetails>();

	/** A copy; empty when no details were queried. */
	public List<SkuDetails> getAllDetails() {
		return new ArrayList<SkuDetails>(mDetails);
	}

	/** A copy of the owned purchases. */
	public List<IabPurchase> getAllPurchases() {
		return new ArrayList<IabPurchase>(mPurchases);
	}

	public void addSkuDetails(SkuDetails d) {
		mDetails.add(d);
	}

	public void addPurchase(IabPurchase p) {
		mPurchases.add(p);
	}
}
