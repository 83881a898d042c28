package com.dradavex.hydrastore;

import android.content.Intent;

public class HydraStore
{
	public static final String APP_TAG = "HydraStore";
	public static final int REQUEST_PURCHASE = 10001;
	
	/**
	 * Native code receives these as name() strings, so renaming a constant changes what native
	 * code sees.
	 */
	public enum ResponseCode
	{
		RESULT_SUCCESS,
		RESULT_FAILED,
		RESULT_INVALID_USER,
		RESULT_NULL_CONTENT,
		RESULT_NULL_TRANSACTION
	};

	private static HydraStore mStore;
	private IStoreVerifier mVerifier;
	private IStoreManager mStoreManager;
    
    public HydraStore(IStoreVerifier verifier, IStoreManager manager)
	{
		// Every construction replaces the singleton; getInstance returns null until the first one.
		// init() is called only after both fields are set.
		mStore = this;
		mStoreManager = manager;
    	mVerifier = verifier;
		init();
	}

	// Use to get the HydraStore singleton
	public static HydraStore getInstance()
	{
		return mStore;
	}

	// ------------------------------------------------------------------
	// Native interface

	//! Initialization native call
	public native void init();
	
	//! Cleanup native call
	public native void kill();
	
	public native boolean isConsumable(String productId);
	
	// Response from server validation (if any)
	//! Server validation result native call
	//! @param	String productId - CrashId of purchased product
	//! @param	String - name of the validation response code
	public native void onValidationResponse(String productId, String message);
	
	// Response from purchase request
	//! Purchase result native call
	//! @param	String productId - CrashId of purchased product
	//! @param	boolean val - true if validation succeeded, false otherwise
	//! @param	String details - purchase data
	private native void onPurchaseResponse(String productId, boolean val, String details);

	// Call from store UI if user or sytem cancels purchase
	// (leaving the store UI without making a purchase)
	//! Purchase was canceled (leaving the store UI without making a purchase)
	//! @param	String productId - CrashId of intended purchase
	private native void onPurchaseCancelled(String productId);

	// ------------------------------------------------------------------
	// Java interface
	
	//! Notify native that a purchase was cancelled
	//! @param	String productId - CrashId of intended purchase
	public void cancelledPurchase(String productId) 
	{
		if (productId != null)
		{
			HydraStore.getInstance().onPurchaseCancelled(productId);
		}
	}
	
	//! Request product description and price from store
	//! @param	String[] itemList - List of CrashId
	public void checkInventory(String[] itemList)
	{
		mStoreManager.checkInventory(itemList);
	}

	//! Request all un-consumed purchases from the store
	public void checkPurchases()
	{
		mStoreManager.checkPurchases();
	}

	//! Complete a purchase and notify native
	public void completePurchase(Purchase purchase, ResponseCode responseCode)
	{
		// A null purchase or product id returns before native code or the manager hear anything,
		// so the manager never gets this result.
		if (purchase == null)
			return;

		String productId = purchase.getProductId();
		if (productId == null)
			return;
		
		// Pass "true" to the native code if validation succeeded, otherwise "false"
		HydraStore.getInstance().onPurchaseResponse(productId, ResponseCode.RESULT_SUCCESS == responseCode, purchase.toString());
		mStoreManager.completePurchase(purchase, responseCode);
	}
	
	//! CleanUp native-specific data before app quit
	public void destroy()
	{
		mStoreManager.destroy();
		kill();
	}

	public String getPayload()
	{
        // Null when no verifier was supplied.
        return (null != mVerifier) ? mVerifier.getPayload() : null;
	}
	
	public void getUser()
	{
		mStoreManager.getUser();
	}
    
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		mStoreManager.handleActivityResult(requestCode, resultCode, data);
	}

	public void onPause()
	{
		mStoreManager.onPause();
	}
	
	public void onResume()
	{
		mStoreManager.onResume();
	}
	
	//! Request the price of a product from the store
	//! @param	String productId - CrashId of product to get price
	public String requestPrice(String productId)
	{
		return mStoreManager.requestPrice(productId);
	}
	
	//! Request a purchase by CrashId
	//! @param	String productId - CrashId of product to purchase
	public void requestPurchase(String productId)
	{
		mStoreManager.requestPurchase(productId);
	}

	// Server-side verification
	//! Use for server-side verification
	//! @param	Purchase purchase - purchased item
	public ResponseCode verifyWithServer(Purchase purchase)
	{
		// Called from the background validation task. Unlike getPayload, this needs a non-null
		// verifier.
		if (purchase == null)
			return ResponseCode.RESULT_NULL_TRANSACTION;
		
		return mVerifier.validate(purchase.getData());
	}
}
