/*
 * Registers the device with Google Cloud Messaging, reports the registration to a game auth
 * server, and turns incoming push broadcasts into status-bar notifications. The four-argument
 * constructor stores itself as the shared instance and loads the saved registration from private
 * preferences. When that registration is missing, saved under another app version or past its
 * expiry, it runs RegisterInBackgroundTask, which then chains SendToServerTask to post the id, or
 * a disable marker, to the server. setGoogleNotificationsEnabled changes the stored flag through
 * the shared instance and resends. onReceive reads only the static active flag and its context
 * argument.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Properties;

public class HydraSocialGooglePushNotifications extends BroadcastReceiver {
	
	private static final String TAG = "HydraSocialGooglePushNotifications";

	protected Activity mActivity;
	protected Context mContext;
	protected GoogleCloudMessaging mGCM;
	
	
	private String mAuthURL;
	private int mAppVersion;

    /**
     * Static and set only by the four-argument constructor, so the tasks and setEnabled need that
     * constructor to have run first.
     */
    private static SharedPreferences mSharedPrefs;

	private static HydraSocialGooglePushNotifications mInstance;
	/**
	 * Static, so setActive on any instance changes every instance's onReceive; while it is true,
	 * incoming messages post no notification.
	 */
	private static boolean mActive = false;

	/**
	 * Android can create a receiver through a public no-argument constructor; such an instance
	 * sets none of the instance fields.
	 */
	public HydraSocialGooglePushNotifications() { }
	public void setActive(boolean active) {
		mActive = active;
	}
	
	/**
	 * The Activity is needed because each background task is started through runOnUiThread, since
	 * AsyncTask.execute must be called on the UI thread, and because the messaging client is
	 * obtained from it.
	 */
	public HydraSocialGooglePushNotifications(Context context, Activity activity, String senderID, String uuid) {
		mInstance = this;
		mContext = context;
		mActivity = activity;
		mAuthURL = getAuthURL(context);
		mSenderId = senderID;
		mUuid = uuid;
		try {
			// The version code is saved with the registration, so that an app update forces a new
			// registration.
			mAppVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		
		mSharedPrefs = mContext.getSharedPreferences(HydraSocialGooglePushNotifications.class.getSimpleName(), Context.MODE_PRIVATE);
		mGCM = GoogleCloudMessaging.getInstance(mActivity);
		
		// An empty default means that no registration has been saved yet.
		String storedRegistrationID = mSharedPrefs.getString(PROPERTY_REG_ID, "");
		
		if (storedRegistrationID.length() == 0) {
            Log.v(TAG, "Registration not found.");
            mActivity.runOnUiThread(new Runnable() { public void run() { new RegisterInBackgroundTask().execute(); } });
        } else {
            // The defaults force re-registration when a key is absent. Integer.MIN_VALUE never
            // matches a real version code, and any current time is greater than -1, so a removed
            // expiry always counts as expired.
            if (mSharedPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != mAppVersion || System.currentTimeMillis() > mSharedPrefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1)) {
                Log.v(TAG, "App version changed or registration expired.");
                mActivity.runOnUiThread(new Runnable() { public void run() { new RegisterInBackgroundTask().execute(); } });
             } else {
                 Log.v(TAG, "Registration found.");
                 // This path reuses the saved id and does not contact the auth server.
                 mRegId = storedRegistrationID;
             }
            
        }
	}
	
	
	
	private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    // registration period in ms (7 days)
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 60 * 60 * 24 * 7;
    
	private String mRegId = "";
    private String mSenderId = "";
    private String mUuid = "";

	
	private class RegisterInBackgroundTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String msg = "";
            try {
            	// A blocking network call, which is why it runs in doInBackground.
            	mRegId = mGCM.register(mSenderId);
            	if (!mRegId.isEmpty() && mRegId != "") {
                    msg = "Device registered, registration id=" + mRegId;
                    Log.v(TAG, "Saving regId on app version " + mAppVersion);
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putString(PROPERTY_REG_ID, mRegId);
                    editor.putInt(PROPERTY_APP_VERSION, mAppVersion);
                    // For example, a registration saved at time T expires at T + 604,800,000 ms;
                    // any start after that registers again.
                    long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

                    Log.v(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
                    editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
                    editor.commit();
                 } else {
                 	msg = "Error REGID is Blank";
                 }
            } catch (IOException ex) {
                msg = "Register Error :" + ex.getMessage();
            } catch(Exception e) {
            	msg = "Register Error";
            	e.printStackTrace();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            Log.v(TAG, msg);
            // This runs on failure as well. With push enabled and no id, SendToServerTask then
            // stops with a blank-id message before sending anything.
            mActivity.runOnUiThread(new Runnable() { public void run() { new SendToServerTask().execute(); } });
        }
    }
    
    public static HydraSocialGooglePushNotifications getInstance() { return mInstance; }
    
    /**
     * Posts key, id, game and sid as a form to authServer + "push/addAndroidDevice.php", so the
     * auth URL must end with '/'. A reply of "1" means saved. Any other reply is only logged; a
     * failed upload drops the stored expiry, so the next start sends it again.
     */
    private class SendToServerTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
        	String msg = "";
            try {
            	String authServer = mAuthURL;
	            // A blank auth URL or game id ends the task without a request and without clearing
	            // the stored expiry.
	            if (authServer.isEmpty() || authServer == "") {
	            	msg = "Error Auth Blank"; 
	            } else {
	                String urlString = authServer + "push/addAndroidDevice.php";
	                URL url = null;
	                HttpURLConnection conn = null;
	                DataOutputStream os = null;
	                StringBuffer response = new StringBuffer();
	                String line;
	               	String gameID = getGameID();
	               	if (gameID.isEmpty() || gameID == "") {
	               		msg = "Error GameID Blank";
	               	} else {
		               	String parameters = "";
		               	// Notifications count as enabled until setEnabled stores false.
		               	if(mSharedPrefs.getBoolean("HydraSocialGooglePushNotificationsEnabled", true)) {
		               		if (mRegId.isEmpty() || mRegId == "") {
		               			return "Error REGID is Blank";
		               		} else {
		               			parameters = "key=" + URLEncoder.encode(mRegId, "UTF-8");
		               		}
		               	} else { 
		               		// When notifications are disabled, the registration id is not needed;
		               		// the server receives the DISABLE marker in its place.
		               		parameters = "key=" + URLEncoder.encode("DISABLE", "UTF-8");
		               	}
			            
		               	parameters += "&id=" + URLEncoder.encode(mUuid, "UTF-8");
		                parameters += "&game=" + URLEncoder.encode(gameID, "UTF-8");
		                parameters += "&sid=" + URLEncoder.encode(mSenderId, "UTF-8");
		                
		                url = new URL( urlString );
		                conn = (HttpURLConnection)url.openConnection();
		                conn.setDoOutput(true);
		                conn.setDoInput(true);
		                // Redirects are not followed, so a redirect reply does not reach the
		                // target page.
		                conn.setInstanceFollowRedirects(false); 
		                conn.setRequestMethod( "POST" );
		                conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
		                conn.setRequestProperty( "charset", "utf-8");
		                conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
		                conn.setRequestProperty("Accept","*/*");
		                // Every parameter is URL-encoded, so the body is ASCII: its byte count
		                // equals its character count, and writeBytes sends each character as one
		                // byte.
		                conn.setRequestProperty( "Content-Length", Integer.toString(parameters.getBytes().length));
		                conn.setUseCaches( false );
		                
		                os = new DataOutputStream(conn.getOutputStream());
		                os.writeBytes(parameters);
		                os.flush();
		                os.close();
		                
			            // HttpURLConnection throws here on an error status, which sends control to
			            // the catch block that clears the expiry.
			            BufferedReader reader = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
			            
			            while ((line = reader.readLine()) != null) {
			                response.append(line);
			            }
			            
			            reader.close();
				        conn.disconnect();
				        
				        // Lines are joined without separators, so a reply of "1" followed by a
				        // newline still matches.
				        if (!response.toString().equals("1")) {
				        	Log.v(TAG, "Server Did Not Save! Response: " + response.toString());
				        }
	            	} 
	            }
        	} catch(Exception e) {
        		e.printStackTrace();
        		// The server did not get it: with no expiry the next start registers and sends again.
        		mSharedPrefs.edit().remove(PROPERTY_ON_SERVER_EXPIRATION_TIME).commit();
        	}
        	return msg;
	    }
    }
    
    /**
     * These are resolved from native code; calling either before its library is loaded throws
     * UnsatisfiedLinkError.
     */
    private native String getAuthDefine();
	private native String getGameID();
    
    /**
     * Reads BBB_AUTH_SERVER from the app.properties asset. The native define is used when the file
     * is missing, cannot be read, or lacks the key.
     */
    private String getAuthURL(Context context) {
    	String url = null;
    	try {
			InputStream inputStream = context.getAssets().open("app.properties");
			Properties properties = new Properties();
			properties.load(inputStream);
			url = properties.getProperty("BBB_AUTH_SERVER");
	        inputStream.close();
		} catch (FileNotFoundException e) {
            Log.d(TAG, "No properties file: " + "app.properties");
        } catch (IOException e) {
            Log.e(TAG, "Error reading properties file: " + "app.properties", e);
        }
    	
    	if (url != null) { 
    		return url; 
    	} else { 
    		return getAuthDefine(); 
    	}
    }
    
    /**
     * Acts only on a real change. The flag is stored before the upload, because SendToServerTask
     * reads it to pick the key.
     */
    private void setEnabled(boolean enable) {
    	if(enable != mSharedPrefs.getBoolean("HydraSocialGooglePushNotificationsEnabled", true)) {
    		Log.d(TAG, "setEnabled:" + enable);
    	
	 		SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putBoolean("HydraSocialGooglePushNotificationsEnabled", enable);
			editor.commit();
			mActivity.runOnUiThread(new Runnable() { public void run() { new SendToServerTask().execute(); } });
 		}
    }
    
    /**
     * Does nothing until the four-argument constructor has created a shared instance.
     */
    public static void setGoogleNotificationsEnabled(boolean enable) { 
    	if (getInstance() != null) { 
	    	getInstance().setEnabled(enable); 
    	}
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {    
    	if (!mActive) {
    		String message;
			
			try {
				// A missing extras bundle or message key throws here; it is logged and no
				// notification is posted.
				message = intent.getExtras().get("message").toString();
	    	} catch(Exception e) {
	    		Log.e(TAG, "Failed to receive message");
	    		e.printStackTrace();
	    		return;
	    	}
	    	
	        Log.v(TAG, "Message Received: " + message);
	
	        String icon = "ic_stat_notification";
	        
	        Log.v(TAG, "Using icon: " + icon);
	        
	        try {
	        	// The tap target is found by reflection as the package name plus ".MyActivity"; if
	        	// it is absent, only a debug line is logged.
	        	Class<?> activityClass = Class.forName(context.getPackageName() + ".MyActivity");
		        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, activityClass), 0);
		        Notification notification = new NotificationCompat.Builder(context)
		        		.setSmallIcon(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()))
		        		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("icon", "drawable", context.getPackageName())))
		        		.setContentTitle(context.getString(context.getApplicationInfo().labelRes))
		        		.setContentText(message)
		        		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setContentIntent(contentIntent)
		        		.build();
		        
		        // DEFAULT_ALL adds the default sound, vibration and lights.
		        notification.defaults |= Notification.DEFAULT_ALL;
		        
			    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			    // A fixed id makes each new message replace the previous notification instead of
			    // stacking.
			    int notificationId = 0;
			    notificationManager.notify(notificationId, notification);
	        } catch (ClassNotFoundException e) {
	        	Log.d(TAG, "Class not found");
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
    	}
    }
}
