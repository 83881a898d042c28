/*
 * Exposes Tenjin tracking through static calls. init reads the "tenjin_key" entry from the
 * manifest meta-data and, if it is present, builds the one instance, which connects the SDK and
 * listens for a deferred deep link. The event and purchase methods only log until that instance
 * exists. On each call they fetch the SDK again through TenjinSDK.getInstance, using the stored
 * activity and key.
 */
package com.dradavex.tenjin.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.tenjin.android.Callback;
import com.tenjin.android.TenjinSDK;

import java.lang.reflect.Method;
import java.util.Map;

public class BBBTenjin {
	/**
	 * mInstance serves only as the initialized flag; later calls read mActivity and mApiKey
	 * instead.
	 */
	private static BBBTenjin			mInstance = null;
    private static Activity				mActivity;
    private static String				mApiKey;

	/**
	 * deeplink must be non-null, since isEmpty is called on it. An empty string means the SDK
	 * connects without a link.
	 */
	private			BBBTenjin(Activity activity, String apiKey, String deeplink) {
		mApiKey = apiKey;
		mActivity = activity;
		
		 TenjinSDK instance = TenjinSDK.getInstance(mActivity, mApiKey);
		 
		 if (!deeplink.isEmpty()) {
			 instance.connect(deeplink);
		 } else {
			 instance.connect();
		 }
		
		instance.getDeeplink(new Callback() {
	        @Override
	        public void onSuccess(boolean clickedTenjinLink, boolean isFirstSession, Map<String, String> data){
	        
	        // Only a first session reached through a Tenjin link that carries
	        // "deferred_deeplink_url" is forwarded.
	        if (clickedTenjinLink && isFirstSession && data.containsKey("deferred_deeplink_url")) {
		        // Hand the deferred deep link to BBBDeepLink, looked up by reflection
		        try {
		            Uri uri = Uri.parse(data.get("deferred_deeplink_url"));
		    		Class<?> bbbDeepLinkClass = Class.forName("com.dradavex.ads.BBBDeepLink");
		    		Method mtd = bbbDeepLinkClass.getMethod("saveDeepLink", Uri.class);
		    		// If the class or method cannot be found, or the call throws, the catch below
		    		// logs the error and drops the link.
		    		mtd.invoke(bbbDeepLinkClass, uri);
		        } catch (Exception e) {
		    		Log.e("BBBTenjin", "Error saving deep link: " + e.toString());
		        }
	        }
	        }
	     });
	}

	public static void 	init(Activity activity, String deeplink) {
		Log.d("BBBTenjin", "init");

        // This check runs before anything is read or stored, so a null activity leaves any earlier
        // state as it was.
        if (activity == null) {
            throw new NullPointerException("Null activity");
        }

        Context maincontext = activity.getApplicationContext();
        
		ApplicationInfo ai;
		
		try {
			ai = maincontext.getPackageManager().getApplicationInfo(maincontext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("BBBTenjin", "Unable to get application meta-data", e);
			
			// A failed package lookup is turned into a NullPointerException, so callers see the
			// same exception type as for a null activity.
			throw new NullPointerException("Null/Empty game");
		}
		
		// If the meta-data or the key is missing, mInstance stays null and later calls only log.
		// Calling init again with a key replaces the instance and connects again.
		if (ai.metaData != null) {
			String    				keyId = "tenjin_key";
        	String 					key = ai.metaData.getString(keyId);

        	if (key != null) {
        		mInstance = new BBBTenjin(activity, key, deeplink);
            } else {
        		Log.d("BBBTenjin", "Warning: Tenjin was not initilized becuase the android manifest does not contain the entry \"" + keyId + "\"");
            }
		}
	}
	
	public  static void		sendEvent(String eventName) {
		if (mInstance != null) {
	        if (eventName != null && !eventName.isEmpty()) {
	        	Log.d("BBBTenjin", "sendEvent: " + eventName);				

	        	TenjinSDK instance = TenjinSDK.getInstance(mActivity, mApiKey);

	        	instance.eventWithName(eventName);
	        } else {
	      		Log.d("BBBTenjin", "event name was null or empty");
	        }
		} else {
			Log.d("BBBTenjin", "Call init before using this method");
		}
	}
		
	public  static void		sendEvent(String eventName, int eventValue) {
		if (mInstance != null) {
	        if (eventName != null && !eventName.isEmpty()) {
	        	TenjinSDK instance = TenjinSDK.getInstance(mActivity, mApiKey);

				Log.d("BBBTenjin", "sendEvent: " + eventName + " data: " + eventValue);				
				// The value is sent as its decimal string, so 42 becomes "42".
				instance.eventWithNameAndValue(eventName, Integer.toString(eventValue));
	        } else {
	      		Log.d("BBBTenjin", "event name was null or empty");
	        }
		} else {
			Log.d("BBBTenjin", "Call init before using this method");
		}
	}
	
	public	static void		trackPurchase(String productId, double price) {
		if (mInstance != null) {
	  		// Every purchase is reported as a quantity of 1 in USD, whatever the actual store
	  		// currency.
	  		String    				curPurchaseCurrency = "USD"; 
	  		int    					curPurchaseQuantity = 1; 
	
	  		if (productId != null && !productId.isEmpty()) {
	        	Log.d("BBBTenjin", "trackPurchase " + productId + " price: " + price);				

	        	TenjinSDK instance = TenjinSDK.getInstance(mActivity, mApiKey);
	        	instance.transaction(productId, curPurchaseCurrency, curPurchaseQuantity, price);
	  		} else {
	        	Log.d("BBBTenjin", "productId was null or empty");				
	  		}
		} else {
			Log.d("BBBTenjin", "Call init before using this method");
		}
	}
}
