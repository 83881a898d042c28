/*
 * Queues purchases and validates them one at a time, leaving inventory, pricing, purchasing and
 * consuming to subclasses. validatePurchase appends a purchase, and validateNext starts a
 * ValidationTask for the queue head when no task is running. The task calls
 * HydraStore.verifyWithServer in the background and passes the result to
 * HydraStore.completePurchase, which notifies native code and calls completePurchase here. That
 * method consumes the product or calls removeAndValidateNext, which clears the task and starts the
 * next one.
 */
package com.dradavex.hydrastore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public abstract class BaseManager implements IStoreManager 
{	
    /**
     * Static, so one running validation is tracked across all manager instances; while it is
     * non-null, validateNext starts nothing.
     */
    private static ValidationTask mCurrentTask = null;
	private ArrayList mPurchases;
	protected Activity mActivity;
	protected Context  mContext;

	public BaseManager()
	{
	};
	
	public BaseManager(Context context, Activity activity)
	{
		mCurrentTask = null;
		mPurchases = new ArrayList();
		mContext = context;
		// With no activity given, the context itself must be an Activity or the cast throws
		// ClassCastException; the activity is used to start tasks on the UI thread.
		mActivity = (null == activity ? (Activity)context : activity);
	}
	
	public void cancelledPurchase(String productId) 
	{
		HydraStore.getInstance().cancelledPurchase(productId);
	}

	/**
	 * Codes other than SUCCESS and FAILED drop the purchase from the queue and start the next one;
	 * for SUCCESS or FAILED, consumable products are consumed and other products are dropped the
	 * same way.
	 */
	public void completePurchase(Purchase purchase, HydraStore.ResponseCode responseCode)
	{
		if (purchase == null)
			return;
		
		HydraStore.getInstance().onValidationResponse(purchase.getProductId(), responseCode.name());
		String logString;
		
		if (HydraStore.ResponseCode.RESULT_SUCCESS == responseCode)
		{
			logString = "Validation succeeded";
		}
		else if (HydraStore.ResponseCode.RESULT_FAILED == responseCode)
		{
			logString = "Validation failed";
		}
		else
		{
			logString = "Validation Error: " + responseCode;
			Log.e(HydraStore.APP_TAG, logString);
			removeAndValidateNext(purchase);
			return;
		}

		Log.d(HydraStore.APP_TAG, logString);
		
		if (HydraStore.getInstance().isConsumable(purchase.getProductId()))
		{
			consumePurchase(purchase);
		}
		else
		{
			removeAndValidateNext(purchase);
		}
	}

	public void destroy() {}
	public void getUser() {}
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onPause() {}
	public void onResume() {}
	public void recordPurchase(Purchase purchase) {}
	
	/**
	 * Only this method and the constructor clear mCurrentTask, so after consumePurchase the queue
	 * waits until removeAndValidateNext is called for that purchase.
	 */
	public void removeAndValidateNext(Purchase purchase)
	{
		if (purchase != null)
			mPurchases.remove(purchase);
		
		mCurrentTask = null;
		validateNext();
	}
	
	public void validateNext()
	{
		if (mCurrentTask == null && mPurchases.size() > 0)
		{
			final Purchase purchase = (Purchase)mPurchases.get(0);
            
            // The AsyncTask is created and executed on the UI thread, so its onPostExecute also
            // runs there.
            mActivity.runOnUiThread( new Runnable() {
                public void run() 
                {
                	mCurrentTask = new ValidationTask();
        	        mCurrentTask.execute(purchase);
            }
        });
    	}
	}
	
	// This assumes the store server-side verification is implemented
	public void validatePurchase(Purchase purchase)
	{
		if (purchase != null && mPurchases != null)
			mPurchases.add(purchase);
		validateNext();
	}
	
	// Server-side verification
	private class ValidationTask extends AsyncTask<Object, Void, HydraStore.ResponseCode> 
	{
		private Purchase purchase;

		protected HydraStore.ResponseCode doInBackground(Object... params) 
		{
			purchase = (Purchase) params[0];
			return HydraStore.getInstance().verifyWithServer(purchase);
		}

		protected void onPostExecute(HydraStore.ResponseCode responseCode) 
		{
			HydraStore.getInstance().completePurchase(purchase, responseCode);
		}
	}
}
