/*
 * Builds metrics request URLs and sends them over HTTP. getURL forms the address, send opens the
 * connection, adds a User-Agent from getUserAgent when one is found, POSTs a JSON body when one is
 * given, and reports success as a boolean. networkAvailable lets callers skip sending while
 * offline. Every failure is logged or swallowed, never thrown.
 */
package com.dradavex.metrics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

abstract class MetricsConnection 
{
	protected static URL getURL(String requestURL, String requestData)
	{
	    try 
	    {
	    	// The system property "metrics.url" points the metrics at another server.
	    	String urlString = System.getProperty("metrics.url", "https://metrics.example/") + requestURL;
	    	if (requestData != null)
	    		urlString += requestData;
	    	return new URL(urlString);
	    } 
	    catch (MalformedURLException e) 
	    {
	        Log.e("BBBMetricsSend", "Invalid URL", e);
	    }
	    // A null URL means the string could not be parsed; callers must check for it before
	    // calling send.
	    return null;
	}
	
	protected static String getUserAgent(Context context)
	{
	    // WebSettings is looked up by reflection
	    try
	    {
	    	Class<?> webSettingsClass = Class.forName("android.webkit.WebSettings");
	    	Method getDefaultUserAgentMethod = webSettingsClass.getMethod("getDefaultUserAgent", Context.class);
	    	if (getDefaultUserAgentMethod == null)
	    		throw new Exception();
	        
	    	// getDefaultUserAgent is static, so the object passed to invoke is ignored.
	    	String userAgent = (String)(getDefaultUserAgentMethod.invoke(webSettingsClass, context)); 
	    	if (userAgent == null)
	    		throw new Exception();
	        
            return userAgent; 
        } 
        catch (Exception e) 
        {
            // No user agent available; the request is sent without one
        }
	    
	    return null;
	}
	
	protected static boolean networkAvailable(Context context)
	{
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // A null active network means no connection, which is reported as false.
	    NetworkInfo net = cm.getActiveNetworkInfo();
	    return (net != null && net.isConnected());
	}
	
	protected static boolean send(Context context, URL url, String jsonPayload)
	{
		try 
	    {
			BBBMetrics.debugLog("Sent URL is: " + url);
	        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	        conn.setDoInput(true);
	        
	        String userAgent = getUserAgent(context);
	        if (userAgent != null)
	        	conn.setRequestProperty("User-Agent", userAgent);
	        
	        // Without a body the request keeps HttpURLConnection's default method, GET; only a
	        // non-empty payload switches it to POST.
	        if (jsonPayload != null && !jsonPayload.isEmpty())
	        {
	            conn.setDoOutput(true);
	            conn.setRequestMethod("POST");
		        conn.setRequestProperty("Content-Type", "application/json");
		        conn.setRequestProperty("Connection", "close");
	
		        OutputStreamWriter dataWriter = new OutputStreamWriter(conn.getOutputStream());
		        dataWriter.write(jsonPayload);
		        dataWriter.close();
	        }
	        
	        // Reading the response code completes the request; only HTTP 200 counts as success,
	        // and any other code, such as 204, is logged and gives false.
	        int responseCode = conn.getResponseCode();
	        conn.disconnect();
	        if (responseCode == HttpURLConnection.HTTP_OK)
	            return true;
	        Log.e("BBBMetricsSend", String.format("Invalid response for metrics send: %d", responseCode));
	    } 
	    catch (Exception e) 
	    {
	        Log.e("BBBMetricsSend", "Error during metrics send", e);
	    }
	    return false;
	}
}
