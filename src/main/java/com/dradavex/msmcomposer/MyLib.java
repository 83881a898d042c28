/*
 * Java side of the native "monsters" game library, built on HydraGame. MyRenderer constructs it
 * with a HydraConfig and then drives its native init, tick, touch and pause entry points. The
 * constructor publishes the instance for getInstance and creates the store wrapper. An imported
 * song is copied into a queue and stays there until releaseQueuedSong; each resumeGame asks the
 * native side to check it once JNI is initialized. Local notifications are scheduled and cancelled
 * through AlarmManager, using PendingIntents from HydraSocial keyed by a hashed ID.
 */
package com.dradavex.msmcomposer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraGame;
import com.dradavex.hydra.HydraSocial;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.hydrastore.IStoreVerifier;
import com.dradavex.store.StoreManager;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyLib extends HydraGame
{
	 public static final int MAX_SOUNDS = 0;
	 public static final int MAX_CACHED_SOUNDS = 1;

	 static {
		 // Runs once when the class is initialized, before any instance exists, so the native
		 // methods below resolve against this library; without it they throw UnsatisfiedLinkError.
		 System.loadLibrary("monsters");
	 }

	public static final String APP_TAG = "libcomposer";
	public static final String APP_NAME = "com.dradavex.msmcomposer";
	public static final String LIB_NAME = "monsters";
	/**
	 * Logical design size: MyRenderer keeps one dimension at this value and enlarges the other to
	 * match the surface aspect before passing both to init.
	 */
	public static final float TARGET_WIDTH = 480.0f;
	public static final float TARGET_HEIGHT = 320.0f;
	protected static final String KEY_FACTORY_ALGORITHM = "RSA";
	protected static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

 	/**
 	 * Set by each constructor call, so getInstance returns the most recently built instance, or
 	 * null before the first one.
 	 */
 	private static MyLib	mLib;
	private boolean filenameOnly;
	private HydraStore mStore = null;
	private boolean mLicensed = false;
	private int numBytesRead;
 	/**
 	 * Private copy of the song bytes; while it is non-null, resumeGame calls checkImportedSong
 	 * once JNI is initialized.
 	 */
 	private byte[] queuedImportSong;

	public MyLib(HydraConfig config)
	{
		super(config);
		init();
		mLib = this;

		// Created after super(config), using the context and activity from the same config.
		mStore = new HydraStore(new StoreVerifier(), new StoreManager(config.context, config.activity));
	}

	public static MyLib getInstance()
	{
		return mLib;
	}

	/*
	 * getUniqueId - creates a unique ID for a scheduled notification.
	 */
	private int getUniqueId(String notificationId, long androidLongId, int notificationNumber)
	{
		// notificationId needs at least six characters, or substring throws. Example: "reward01",
		// 42, 3 gives "reward42.3", and that string's hashCode is the ID. The same three inputs
		// always give the same int, so cancel can rebuild the ID used when scheduling.
		String combinedNotificationId = notificationId.substring(0, 6) + Long.toString(androidLongId) + "." + notificationNumber;
    Log.d(APP_TAG, "Notification ID : " + combinedNotificationId);
		int uniqueId = combinedNotificationId.hashCode();
    Log.d(APP_TAG, "Unique integer ID created : " + uniqueId);
		return uniqueId;
	}

	public native boolean isJniInititalized();

	public boolean isFilenameOnly()
	{
		return this.filenameOnly;
	}

	public void queueImportSong(byte[] songData, boolean filenameOnly, int numBytesRead)
	{
		// Cloned so later writes to the caller's array don't reach the queue; a null songData
		// throws NullPointerException here.
		this.queuedImportSong = songData.clone();
		this.filenameOnly = filenameOnly;
		this.numBytesRead = numBytesRead;
	}

	public void releaseQueuedSong()
	{
		 this.queuedImportSong = null;	
	}

	/**
	 * Returns the queued array without clearing it; only releaseQueuedSong empties the queue.
	 */
	public byte [] dequeueSong()
	{
		 return this.queuedImportSong;
	}

	public boolean hasCrossPromo() {
		return getStaticBooleanField(MyConsts.class, "CROSS_PROMO");
	}

	@Override public boolean isAmazon() {
		return getStaticBooleanField(MyConsts.class, "AMAZON_STORE");
	}

	public void cancelAndroidPushNotification(long androidLongId, String notificationId,
                                            int notificationNumber) {

        Context context = getContext();
        PendingIntent pi = HydraSocial.getInstance().createGooglePushNotificationIntent(context,
                getUniqueId(notificationId, androidLongId, notificationNumber),
                "cancel",
                "cancel");

        // When HydraSocial returns no intent, nothing is cancelled and nothing is logged.
        if (pi != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            Log.d(APP_TAG, "Notification Cancelled : " + notificationId + " with ID = " + androidLongId);
        }
	}

	public void scheduleAndroidPushNotification(int delayInSeconds, long androidLongId, String notificationId, int notificationNumber, String title, String message) {
				Log.d(APP_TAG, "Message recieved: notificationId = " + notificationId + " & message = " + message + " & LONG ID = " + androidLongId);
				// The 1000L makes the product a long: 3,000,000 seconds gives 3,000,000,000 ms,
				// which is above the int maximum of 2,147,483,647.
				long delayinMilliseconds = delayInSeconds * 1000L;
				String log = null;

				Context context = getContext();
				PendingIntent pi = HydraSocial.getInstance().createGooglePushNotificationIntent(context, getUniqueId(notificationId, androidLongId, notificationNumber), title, message);

				if (pi != null) {
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					// RTC_WAKEUP fires at a wall-clock time and wakes the device; for a 60-second
					// delay the trigger is the current epoch milliseconds plus 60,000.
					am.setExact(AlarmManager.RTC_WAKEUP, (Calendar.getInstance().getTimeInMillis() + delayinMilliseconds), pi);
					Log.d(APP_TAG, "Notification Scheduled " + notificationId + " : " + message);
					log = "Notification will deploy in " + delayInSeconds + " seconds.( " + delayinMilliseconds + " milliseconds)";
				} else {
					log = String.format("Notification %s not scheduled", notificationId);
				}
				Log.d(APP_TAG, log);
	}


	public void exportSong(String songPath, String dialogText, String exportMessageSubject, String exportMessage) {

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		PackageManager pm = getContext().getPackageManager();
		// The type is set before resolveActivity so the lookup matches handlers for binary
		// attachments; when none exist the method returns without feedback.
		shareIntent.setType("application/octet-stream");

        if (shareIntent.resolveActivity(pm) != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, exportMessageSubject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, exportMessage);

            File songFile = new File(songPath);

            // getUriForFile needs this authority to match a provider declared in the manifest and
            // the file to lie under its configured paths; otherwise it throws
            // IllegalArgumentException.
            shareIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(getActivity(), "com.dradavex.msmcomposer.provider", songFile));
            List resInfos = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_ALL);
            // With more than one matching activity a chooser titled dialogText is shown, and with
            // one the share intent launches directly; both use request code 10002.
            if (resInfos.size() > 1) {
                Intent chooser = Intent.createChooser(shareIntent, dialogText);

                getActivity().startActivityForResult(chooser, 10002);
            } else {
                getActivity().startActivityForResult(shareIntent, 10002);
            }
        }
	}
		
 public void showExitDialog()
	 {
	 	// Posted to the UI thread so this can be called from another thread, because dialogs must
	 	// be created on the main thread; the cast needs the activity to be a MyActivity.
	 	getActivity().runOnUiThread(new Runnable() { 
	 		public void run()
	 		{	 			            
	 	        MyActivity activity = (MyActivity)getActivity();
	 	        activity.showExitDialog();
	 		}
	 	});
	}
 
	public boolean hasPermission(String permission)
	{
		return ((MyActivity)getActivity()).hasPermission(permission);
	}
	
	public void requestPermission(String permission, int requestCode)
	{
		((MyActivity)getActivity()).requestUngrantedPermission(permission, requestCode);
	}
	
	public void requestManifestPermissions(String permission, int requestCode)
	{
		((MyActivity)getActivity()).requestManifestPermissions(permission, requestCode);
	}
 
	public void requestShutdown()
	{
		getActivity().runOnUiThread(new Runnable() { 
	 		public void run()
	 		{
	 			MyActivity activity = (MyActivity)getActivity();
	 			activity.finish();
	 		}
	 	});
	}
 
	public void requestPauseGame()
	{
		Log.d(APP_TAG, "MyLib::requestPauseGame()");
		// The pause is deferred through queueEvent instead of running on the caller's thread;
		// requestResumeGame does the same for resumeGame.
		queueEvent(new Runnable() {
			public void run() {
				pauseGame();
			}
		});
	}
	
	public void requestResumeGame()
	{
		Log.d(APP_TAG, "MyLib::requestResumeGame()");
		queueEvent(new Runnable() {
			public void run() {
				resumeGame();
			}});
	}
	
	 public byte[] getLocalizedUpper(String s) {	        
		 // Locale.ROOT keeps case mapping independent of device language, so "i" becomes "I" even
		 // under a Turkish locale; getBytes then uses the platform default charset.
		 return s.toUpperCase(Locale.ROOT).getBytes();
	 }
	 
	 public int numBytesRead()
	 {
		 return this.numBytesRead;
	 }
	 
	 static public native boolean itemAlreadyPurchased(String productId, int purchaseState);
	 static public native void purchaseResponse(boolean success, String productId, int quantity);
	 
	 protected boolean isLicensed()
	 {
		 return mLicensed;
	 }
	 
	 protected void setLicensed(boolean licensed)
	 {
		 mLicensed = licensed;
	 }
	 
	 public native void accel(float x, float y, float z);
	 public native void init(String apkPath, int width, int height, float targetWidth, float targetHeight);
	 public native void initGL();
	 public native void kill();
	 public native void pause(boolean pause);
	 public native void tick();
	 public native void touchDown(float x, float y);
	 public native void touchMove(float x, float y);
	 public native void touchState(float[] x, float[] y);
	 public native void touchUp(float x, float y);
	 public native boolean checkImportedSong();
	 public native static void setAndroidAdLoaded(boolean loaded);
	 
	 @Override
	 public void pauseGame()
	 {
		 // Order: native pause first, then sound effects and music, then HydraGame's own pause
		 // handling.
		 Log.d(APP_TAG, "MyLib::pauseGame()");
		 pause(true);
		 pauseAllSounds();
		 pauseMusic();
		 super.pauseGame();
	 }
	 
	 @Override
	 public void resumeGame()
	 {
		Log.d(APP_TAG, "MyLib::resumeGame()");
		pause(false);
		resumeAllSounds();
		resumeMusic();
		
		 if (mStore != null)
			 mStore.getUser(); // Refresh the store user when the game gets unpaused.
		 
		 super.resumeGame();
		  
		 // A song queued before the native side is initialized stays pending until a later resume.
		 if (this.queuedImportSong != null && this.isJniInititalized()) {
			 this.checkImportedSong();
		 }		 
	 }

	 /**
	  * Releases only the store; MyRenderer.onDestroy calls this after quitSound and before the
	  * native kill.
	  */
	 public void destroy()
	 {
		 if (mStore != null)
			 mStore.destroy();
	 }
	
 public void logFlurryEvent(String s1 , String s2, String s3)
 {
 }
	 
	/**
	 * Verification stub: validate returns RESULT_FAILED for every input, and getPayload returns
	 * null.
	 */
	private static class StoreVerifier implements IStoreVerifier
	{
		@Override
		public HydraStore.ResponseCode validate(HashMap verificationElements)
		{
			HydraStore.ResponseCode rc = HydraStore.ResponseCode.RESULT_FAILED;
				 
			return rc;
		}

		@Override
		public String getPayload()
		{
			return null;
		}
		 	    
	 };
}
