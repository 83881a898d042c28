/*
 * Contract for a store backend that HydraStore forwards its calls to. A purchase is queued with
 * validatePurchase, validated by validateNext, and then settled through completePurchase, which
 * leads to consumePurchase or removeAndValidateNext.
 */
package com.dradavex.hydrastore;

import android.content.Intent;

public interface IStoreManager
{
	public void checkInventory(String[] itemList);
    public void checkPurchases();
	public void completePurchase(Purchase purchase, HydraStore.ResponseCode responseCode);
	public void consumePurchase(final Purchase purchase);
    public void destroy();
	public void getUser();
	public void handleActivityResult(int requestCode, int resultCode, Intent data);
	public void onPause();
	public void onResume();
	public void recordPurchase(Purchase purchase);
	public void removeAndValidateNext(Purchase purchase);
	public String requestPrice(final String productId);
	public void requestPurchase(String productId);
	public void validateNext();
	public void validatePurchase(Purchase purchase);
}
