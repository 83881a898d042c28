package com.dradavex.metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

/**
 * Activity lifecycle hooks that log each callback, initialize BBBMetrics on create, and report
 * launch, pause and resume events tagged with the launch time.
 */
public class MetricsHooks 
{
	protected final static String APP_TAG = "MetricsHooks";
    private static long _launchTime = 0;

    /**
     * The time is reset on the first call and on every "game_launch" and reused by pause and
     * resume. It is whole seconds since the epoch, so 5,250 ms becomes "5".
     */
    private static String getLaunchTime(String eventName)
    {
        if (_launchTime == 0 || "game_launch".equals(eventName))
        {
            Date now = new Date();
            _launchTime = now.getTime() / 1000;
        }
       
        return String.valueOf(_launchTime);
    }

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(APP_TAG, "onActivityResult()");
	}

	public static void onCreate(Bundle savedInstanceState, Activity activity)
	{
		Log.d(APP_TAG, "onCreate()");
		// The application context is passed so that metrics do not hold on to the activity.
		BBBMetrics.init(activity.getApplicationContext());
        BBBMetrics.logEvent("game_launch", "launch_time", getLaunchTime("game_launch"));
	}
	
	public static void onDestroy()
	{
		Log.d(APP_TAG, "onDestroy()");
	}
    
	public static void onNewIntent(Intent intent)
	{
		Log.d(APP_TAG, "onNewIntent()");
	}
	
	public static void onPause()
	{
		Log.d(APP_TAG, "onPause()");
        BBBMetrics.logEvent("game_pause", "launch_time", getLaunchTime("game_pause"));
	}
	
	public static void onResume()
	{
		Log.d(APP_TAG, "onResume()");
        BBBMetrics.logEvent("game_resume", "launch_time", getLaunchTime("game_resume"));
	}
	
	public static void onStart()
	{
		Log.d(APP_TAG, "onStart()");
	}
	
	public static void onStop()
	{
		Log.d(APP_TAG, "onStop()");
	}
}
