/*
 * Gathers device and app facts into string maps of platform, OS release, SDK level, per-launch id,
 * package name and app version. getAnonymousInfo and getInfo currently build identical maps.
 * Lookups through the package manager fall back to fixed strings instead of throwing.
 */
package com.dradavex.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

abstract class DeviceInfo 
{		
    /**
     * Created once when the class loads, so every call in the same process returns the same id and
     * a new process gets a new one.
     */
    private static final UUID _uuid = UUID.randomUUID();

    // Random id generated once per process launch
    public static String getAnonymousId() 
    {
        return _uuid.toString();
    }
    
	/**
	 * Same keys and values as getInfo.
	 */
	public static Map<String, String> getAnonymousInfo(Context context)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("platform", getPlatform(context));
		map.put("os_version", getReleaseVersion());
		map.put("sdk", getSDKVersion());
		map.put("launch_id", getAnonymousId());
		map.put("package", getPackageName(context));
		map.put("client_version", getPackageVersion(context));
		return map;	
	}

	public static Map<String, String> getInfo(Context context)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("platform", getPlatform(context));
		map.put("os_version", getReleaseVersion());
		map.put("sdk", getSDKVersion());
		map.put("launch_id", getAnonymousId());
		map.put("package", getPackageName(context));
		map.put("client_version", getPackageVersion(context));

		return map;
	}
	
	public static String getPackageName(Context context)
	{
		return context.getPackageName();
	}
	
	public static String getPackageVersion(Context context)
	{
		try 
		{
			// Flag 0 asks for no extra package details; versionName is all that is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) 
		{
			// Returned when the package manager cannot find this app's own package name.
			return "unknown";
		}
	}
	
	public static String getPlatform(Context context) 
	{
	    // first, attempt to get name from bundle meta-data (app config)
	    // fall back to 'android' if failure.
	    try 
	    {
	        // GET_META_DATA is needed, or ai.metaData would not be filled from the manifest.
	        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        Bundle bundle = ai.metaData;
	        if (bundle != null) 
	        {
	            String platformName = bundle.getString("platform_name");
	            // An empty or absent "platform_name" entry counts as unset and falls through to
	            // the "android" default.
	            if (platformName != null && !platformName.isEmpty())
	                return platformName;
	        }
	    } catch (PackageManager.NameNotFoundException e) 
	    {
	        Log.e("DeviceInfo", "Unable to get application meta-data", e);
	    }
	    return "android";
    }
    
    public static String getReleaseVersion() 
    {
        return Build.VERSION.RELEASE;
    }

    public static String getSDKVersion() 
    {
        // The SDK level is an int, for example 21, and is returned as the string "21" to fit the
        // string map.
        return Integer.toString(Build.VERSION.SDK_INT);
    }
}
