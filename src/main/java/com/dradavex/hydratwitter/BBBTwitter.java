/*
 * Static entry point for posting a tweet or following an account. init must run first: it stores
 * the calling activity, its application context, the OAuth consumer key and secret, the callback
 * URL and the account to follow. Until then sendTweet and followUsOnTwitter only log. After init,
 * each builds an intent through getTwitterIntent that carries the credentials and starts
 * BBBTwitterActivity. The extra each adds ("status" or "followAccount") tells that activity which
 * action to perform.
 */
package com.dradavex.hydratwitter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BBBTwitter
{
	private static Context mainContext = null;
	private static Activity mainActivity = null;
	
	private static String consumerKey = "";
	private static String secretKey = "";
	private static String callbackUrl = "";
	private static String accountTofollow = "";
	
	/**
	 * Set only by init and never cleared, so later init calls just overwrite the stored values.
	 */
	private static Boolean initilized = false;
	
	public static void init (	Activity mainAct_, String consumerKey_,
								String secretKey_, String callbackUrl_,
								String accountTofollow_)
	{
		mainActivity = mainAct_;
		// The application context serves only as the intent's package context; the launch itself
		// goes through mainActivity.
		mainContext = mainAct_.getApplicationContext();
		
		consumerKey = consumerKey_;
		secretKey = secretKey_;
		callbackUrl = callbackUrl_;
		accountTofollow = accountTofollow_;
		
		initilized = true;
		Log.d("BBBTwitter", "Twitter initilized"); 
	}
	
	public static void sendTweet(String message)
	{
		
		if(!initilized)
		{
			Log.d("BBBTwitter", "Send tweet called but Twitter not initilized");
		}
		else
		{
			Log.d("BBBTwitter", "Tweet Message : "+ message);
			try {
				Intent myIntent = getTwitterIntent();
				// If a BBBTwitterActivity is already in the task, the activities above it are
				// cleared before it receives this intent.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The key "status" must match the one BBBTwitterActivity reads to choose the
				// status-update action.
				myIntent.putExtra("status", message);
				mainActivity.startActivity(myIntent);
			} catch (ActivityNotFoundException e) {
				Log.e("BBBTwitter", "ERROR: Unable to initialize twitter", e);
			}
		}
	}
	
	public static void followUsOnTwitter()
	{
		if(!initilized)
		{
			Log.d("BBBTwitter", "Send tweet called but Twitter not initilized");
		}
		else
		{
			Log.d("BBBTwitter", "attempting to follow on twitter");
			try {
				Intent myIntent = getTwitterIntent();
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.putExtra("followAccount", accountTofollow);
				mainActivity.startActivity(myIntent);
			} catch (ActivityNotFoundException e) {
				Log.e("BBBTwitter", "ERROR: Unable to initialize twitter", e);
			}
		}
	}
	
	/**
	 * The three extra keys here are the ones BBBTwitterActivity.initTwitterConfigs requires;
	 * without any of them it finishes at once.
	 */
	private static Intent getTwitterIntent()
	{
		Intent myIntent = new Intent(mainContext, BBBTwitterActivity.class);	
		myIntent.putExtra("consumer_key", consumerKey);
		myIntent.putExtra("secret_key", secretKey);
		myIntent.putExtra("callback_url", callbackUrl);
		return myIntent;
	}
	
}
