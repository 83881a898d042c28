package com.dradavex.hydra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dradavex.hydra.sound.SoundMan;
import com.dradavex.util.DeviceUuidFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Java wrapping of native Hydra game functionality. Should be extended for source modfications for options like logging out,
 * Google Checkout, resetting app, etc.
 */
public class HydraGame implements SoundMan.EventListener
{
	/** Stored Google advertising ID */
	protected static String mGoogleAdId;
	/** String used as a tag for debug logging */
	protected final String APP_TAG;
	/** The singleton instance of this game class */
	protected static HydraGame mInstance;
	/** Java reference to a context object the game can use to interact with the device's OS */
	protected final Context mContext;
	/** The default activity of the context object passed in, which may be null if the context object does not support it */
	protected final Activity mActivity;
	/** The GL surface the game renders to */
	protected final GLSurfaceView mSurface;

	/** The object for handling all audio processing */
	protected final SoundMan mSoundMan;

	public HydraGame(HydraConfig config)
	{
		mContext = config.context;
		mActivity = config.activity;
		mSurface = config.surface;
		APP_TAG = config.APP_TAG;

		mSoundMan = new SoundMan(mContext, config.audioMaxSounds, config.audioCachedSounds, config.audioSampleRate, config.audioStereo);
		// This game is registered as the sound manager's event listener.
		mSoundMan.setEventListener(this);
		mSoundMan.setExternalAssetFile(config.audioAssetLocation);

		try
		{
			// The Properties object is created before the file is opened. getApplicationProperty
			// can therefore query it even when app.properties is missing or fails to load.
			appProperties = new Properties();
			InputStream in = mContext.getAssets().open("app.properties");
			appProperties.load(in);
			in.close();
		} 
		catch (FileNotFoundException e1)
		{
			Log.d(APP_TAG, "No app.properties file");
		} 
		catch (IOException e)
		{
			Log.e("app.properties", e.toString());
		}

		// The singleton is assigned last, after sound and properties setup. GetInstance returns
		// null until the first instance exists, and each new instance replaces the previous one.
		mInstance = this;
	}

	/** Gets the currrent country code */
	public static String GetCurrentLocaleCountry()
	{
		return Locale.getDefault().getCountry();
	}

	/** Gets the current language */
	public static String GetCurrentLocaleLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	/** Returns the singleton instance of this class */
	public static HydraGame GetInstance()
	{
		return mInstance;
	}

	public static void fetchGoogleAdvertisingId(Context context)
	{
	}

	/**
	 * Gets the Google Play Advertising ID for the current device and returns it. 
	 * @param context Context of the app making the request.
	 * @return Always "00000000-0000-0000-0000-000000000000" in this implementation
	 */
	protected static String getGoogleAdvertisingId(Context context)
	{
		return "00000000-0000-0000-0000-000000000000";
	}

	/** Returns the proxy for ICS devices */
	private String getProxyICS()
	{
		try
		{
			String hostName = System.getProperty("http.proxyHost");
			String port = System.getProperty("http.proxyPort");
			// No proxy host set, or an empty one, gives "".
			if (hostName != null && !hostName.isEmpty())
			{
				return hostName+":"+port;
			}
		}
		catch (Exception e)
		{
			Log.e(APP_TAG, "Error getting proxy",e);
		}
		return "";
	}

	/** Gets whether a class has a specified method with the specified arguments */
	public static boolean hasMethod(Class<?> clazz, String methodName, Class<?>... args)
	{
		boolean hasMethod = false;
		try
		{
			// getMethod finds only public methods, including inherited ones. A
			// NoSuchMethodException is swallowed, so the result is false.
			Method method = clazz.getMethod(methodName, args);
			if (null != method)
			{
				hasMethod = true;
			}
		} 
		catch (Exception e)
		{
		}
		return hasMethod;
	}

	/** Gets whether the current device is a Kindle Fire */
	public static boolean isKindleFire()
	{
		return (Build.MODEL.contains("Kindle Fire") || Build.DEVICE.contains("Kindle Fire"));
	}

	/** Gets whether the current device is an Xperia Play */
	public static boolean isXperiaPlay()
	{
		return (Build.MODEL.contains("R800") || Build.DEVICE.contains("R800"));
	}

	/** Computes the MD5 cryptographic hash for a data string */
	public static String md5(String data)
	{
		// getBytes() uses the platform default charset, which on Android is UTF-8.
		return md5(data.getBytes());
	}

	/** Computes the MD5 cryptographic hash for a byte array */
	public static String md5(byte[] data)
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(data);
			byte[] md5 = messageDigest.digest();
			StringBuffer hexString = new StringBuffer();
			// Each byte is masked to 0..255 and padded to two hex digits: byte -1 gives "ff" and
			// byte 10 gives "0a". The result is 32 lowercase hex characters, or "" if MD5 is
			// unavailable.
			for (int i = 0; i < md5.length; i++)
			{
				String h = Integer.toHexString(0xFF & md5[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}
	private native void sendMsgKeyDown(int keyCode);
	private native void sendMsgKeyUp(int keyCode);

	/** Stores the Google advertising ID **/
	protected static void setGoogleAdvertisingId(String id)
	{
		mGoogleAdId = id;
	}

	public String GetCachePath()
	{
		return getContext().getCacheDir().getAbsolutePath();
	}

	public String GetCurrentLocaleLang()
	{
		// This gives the three-letter ISO 639-2 code of the resource configuration, for example
		// "eng". GetCurrentLocaleLanguage gives the two-letter "en".
		Locale locale = getContext().getResources().getConfiguration().locale;
		return locale.getISO3Language();
	}

	public String GetFilePath()
	{
		return getContext().getFilesDir().getAbsolutePath();
	}

	/** Sends a request for sound data to be cached */
	public void cacheSoundData(String name)
	{
		mSoundMan.cacheSoundData(name);
	}

	/** Gets whether the internet connection is available */
	public boolean checkInternetConnection()
	{
		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null with no active network. A network must be both
		// available and connected to count.
		return (info!=null && info.isAvailable() && info.isConnected());
	}

	/** Creates the parent directories of the file if they don't already exist */
	public boolean createParentDirs(String fileName)
	{
		try
		{
			File newFile = new File(fileName);
			File parent = newFile.getParentFile();
			// This returns true if the parent already exists or was created. It returns false if
			// mkdirs fails or a SecurityException is thrown.
			if (!parent.exists())
			{
				if (!parent.mkdirs())
				{
					return false;
				}
			}
		}
		catch (SecurityException e)
		{
			Log.e(APP_TAG, "ERROR: Unable to create parent directories for '" + fileName + "'", e);
			return false;
		}
		return true;
	}

	/** Returns the default activity, falling back to the context cast to an activity */
	public Activity getActivity()
	{
		// When no activity was configured, the context is cast. A context that is not an Activity
		// throws ClassCastException here.
		return mActivity != null ? mActivity : (Activity) mContext;
	}

	/** Gets an android ID string */
	public String getAndroidID()
	{
		String androidID = DeviceUuidFactory.getAndroidId(getContext());
		// A missing ID comes back as "" rather than null.
		return androidID == null ? "" : androidID;
	}
	
	/** Gets the path of the installed APK file */
	public String getApkPath()
	{
		return getContext().getApplicationInfo().sourceDir;
	}

	/** Gets an application property by key */
	public String getApplicationProperty(String key)
	{
		// Lookup order is JVM system property first, then app.properties, then "". A key that is
		// never found yields "" and never null.
		String propString = System.getProperty(key);
		if (propString == null)
		{
			propString = appProperties.getProperty(key);
			if (propString == null)
			{
				propString = "";
			}
		}
		return propString;
	}

	/** Gets the available disk space on the device */
	public long getAvailableDiskSpace()
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		// Both factors are longs, so large volumes do not overflow: 4096-byte blocks times
		// 1,000,000 free blocks gives 4,096,000,000 bytes. This measures external storage, not the
		// app's internal directory.
		return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
	}

	/** Gets the cached Google Play Advertising ID; always the all-zero ID in this implementation */
	public String getCachedGoogleAdvertisingId()
	{
		return "00000000-0000-0000-0000-000000000000";
	}

	/** Returns the Android context */
	public Context getContext()
	{
		return mContext;
	}

	/** Gets the device's screen size in inches */
	public float getDeviceSize()
	{
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Pixel counts over dots per inch give inches. For example, 1080/480 is 2.25 and 1920/480
		// is 4.0, and the diagonal is sqrt(2.25² + 4.0²), about 4.59.
		double x = metrics.widthPixels / metrics.xdpi;
		double y = metrics.heightPixels / metrics.ydpi;
		return (float) Math.sqrt(x*x + y*y);
	}

	/** Gets the device's sound volume */
	public float getDeviceVolume()
	{
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// This returns the music stream level as a fraction, for example 9 of 15 gives 0.6.
		return (float) volume / (float) volumeMax;
	}

	/** Gets the device's IMEI code */
	public String getIMEI()
	{
		String imei = DeviceUuidFactory.getIMEI(getContext());
		return imei == null ? "" : imei;
	}

	/** Gets the device's MAC address */
	public String getMACAddress()
	{
		String mac = DeviceUuidFactory.getMacAddress(getContext());
		return mac == null ? "00:00:00:00:00:00" : mac;
	}

	/** Gets the device's package name */
	public String getPackage()
	{
		return getContext().getPackageName();
	}

	/** Gets the platform name from external data. Defaults to "android" if an exception occurs. 
	 * To set the respective platform name in the app, 
	 * add "<meta-data android:name="platform_name" android:value="[yourPlatform]" />" to the application tag in manifest */
	public String getPlatform()
	{
		try
		{
			// GET_META_DATA is required for ai.metaData to be filled in. Without it the bundle is
			// null and "android" is returned.
			ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			if (aBundle != null)
			{
				String platform = aBundle.getString("platform_name");
				// An empty platform_name also falls back to "android".
				if (platform != null && !platform.isEmpty())
				{
					return platform;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(APP_TAG, "Unable to get application meta-data", e);
		}
		return "android";
	}

	/** Gets the proxy used by this device */
	public String getProxyAddress()
	{
		String proxy = getProxyICS();
		Log.d(APP_TAG, "Proxy Address: "+proxy);
		return proxy;
	}

	/** Gets the screen's DPI */
	public float getScreenDPI()
	{
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The larger of the horizontal and vertical densities is reported.
		return metrics.xdpi > metrics.ydpi ? metrics.xdpi : metrics.ydpi;
	}

	/** Gets the screen orientation */
	public int getScreenOrientation()
	{
		// This is the display rotation (Surface.ROTATION_0..ROTATION_270, values 0 to 3) relative
		// to the device's natural orientation, not portrait or landscape.
		return ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	/** Attempts to get a boolean field value from a class by name. Returns false on failure. */
	protected boolean getStaticBooleanField(Class<?> clazz, String fieldName)
	{
		try
		{
			Field[] fields = clazz.getFields();
			for (Field field : fields)
			{
				if (field.getName().equals(fieldName))
				{
					// getBoolean(null) reads a static field. An instance field or a non-boolean
					// field throws, and the exception is logged and false returned. getFields
					// lists only public fields, including inherited ones.
					return field.getBoolean(null);
				}
			}
		}
		catch (Exception e)
		{
			Log.d(APP_TAG, "Exception encountered while looking up value of field '"+fieldName+"' : "+e);
		}
		return false;
	}

	/** Gets the device's universal ID string */
	public String getUUID()
	{
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(getContext());
		UUID uuid = uuidFactory.getDeviceUuid();
		return uuid.toString();
	}

	/** Gets the current version of the application */
	public String getVersion()
	{
		String result;
		try
		{
			PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			result = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException nnfe)
		{
			result = "unknown";
		}
		return result;
	}

	/** Gets the current version code of the app */
	public int getVersionCode()
	{
		// This stays 0 if the package lookup fails.
		int result = 0;
		try
		{
			PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			result = pi.versionCode;
		}
		catch (PackageManager.NameNotFoundException nnfe)
		{
		}
		return result;
	}

	/** Gets the current year */
	public int getYear()
	{
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.YEAR);
	}

	/** Gets whether the device has a microphone */
	public boolean hasMicrophone()
	{
		return getContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_MICROPHONE);
	}

	/** Initializes the main event looper and starts running the game */
	public native void init();

	/** Initializes a Google Checkout request with a specific item */
	public void initGoogleCheckout(String item, int price)
	{
		Log.d(APP_TAG, "HydraGame launch Google Checkout for <"+item+":"+price+">(ignored)");
	}

	/** Gets whether this device is an Amazon device */
	public boolean isAmazon()
	{
		return false;
	}

	/** Gets whether this device is an Amazon Stream box */
	public boolean isAmazonStreamBox()
	{
		// A Fire TV box is detected either by "AFT" in the model or device name together with an
		// Amazon manufacturer, or by the amazon.hardware.fire_tv system feature.
		if (Build.MODEL.contains("AFT") || Build.DEVICE.contains("AFT"))
		{
			if (Build.MANUFACTURER.contains("Amazon"))
			{
				return true;
			}
		}
		if (getContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv"))
		{
			return true;
		}
		return false;
	}

	/** Gets whether music is playing */
	public boolean isMusicPlaying()
	{
		return mSoundMan.isMusicPlaying();
	}

	/** Gets whether this device is a Samsung device */
	public boolean isSamsung()
	{
		return false;
	}

	/** Gets whether there is a valid phone SIM */
	public boolean isValidSimPhone()
	{
		return false;
	}

	/** Sends a key event to the game loop to process */
	public void keyDown(final int keyCode)
	{
		// Key codes are forwarded on the GL thread so the native handler runs on the render
		// thread.
		queueEvent(new Runnable(){
			public void run()
			{
				sendMsgKeyDown(keyCode);
			}
		});
	}

	/** Sends a key event to the game loop to process */
	public void keyUp(final int keyCode)
	{
		queueEvent(new Runnable(){
			public void run()
			{
				sendMsgKeyUp(keyCode);
			}
		});
	}

	/** Launches a web view page */
	public void launchWebNotView(final String webpage)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					// The WebView is never added to a layout, so the page loads with JavaScript
					// enabled but is not shown.
					WebView web = new WebView(getContext());
					WebSettings ws = web.getSettings();
					ws.setJavaScriptEnabled(true);
					web.loadUrl(webpage);
				}
				catch (Exception e)
				{
					Log.e(APP_TAG, String.format("ERROR: Unable to open web view '%s'", webpage), e);

				}
			}
		};
		// A WebView has to be created on the UI thread, hence the post instead of a direct call.
		getActivity().runOnUiThread(runnable);
	}

	/** Launches a web page within the default browser */
	public void launchWebPage(String webpage)
	{
		try
		{
			Log.d(APP_TAG, "Launching web page '" + webpage + "'");
			if (webpage.startsWith("mailto:"))
			{
				String[] elements = webpage.split("[?&]");
				String emailTo = "";
				String emailSubject = "";
				String emailBody = "";

				for (String part : elements)
				{
					if (part.startsWith("mailto:"))
					{
						emailTo = part.substring("mailto:".length());
					}
					if (part.startsWith("subject="))
					{
						emailSubject = part.substring("subject=".length());
					}
					if (part.startsWith("body="))
					{
						emailBody = part.substring("body=".length());
					}
				}

				// Translate from URL-safe format
				try
				{
					// URLDecoder turns '+' and "%20" into spaces, so a body such as "Hello+there"
					// arrives as "Hello there".
					emailTo = URLDecoder.decode(emailTo, "UTF-8");
					emailSubject = URLDecoder.decode(emailSubject, "UTF-8");
					emailBody = URLDecoder.decode(emailBody, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					Log.e(APP_TAG, "Error decoding: " + e);
				}
				sendEmail(emailTo, emailSubject, emailBody);
				// mailto links go to sendEmail and never reach the ACTION_VIEW intent below.
				return;
			}
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(webpage));
			getActivity().startActivity(i);
		}
		catch (ActivityNotFoundException anfe)
		{
			Log.e(APP_TAG, "ERROR: Unable to launch web page '" + webpage + "'", anfe);
		}
	}

	/***** Core methods *****/

	/** Loads a sound file and returns the loaded sample's ID */
	public int loadSound(String name)
	{
		return mSoundMan.loadSound(name);
	}

	/** Called when the music is finished */
	public void musicFinished()
	{
		queueEvent(new Runnable(){
			public void run()
			{
				sendMsgMusicFinished();
			}
		});
	}

	/** Dismisses the current popup, if any, and releases a blocking popup wait */
	public void onClosePopUps()
	{
		Runnable myRunnable = new Runnable() 
		{           
			public void run()
			{
				if (current_alert != null)
				{
					current_alert.dismiss();
					current_alert = null;
				}
			}
		}; 
		Activity act = getActivity();
		act.runOnUiThread(myRunnable);
		// The flag is set right after the dismiss is posted, not inside it. A blocked caller is
		// released even before the UI thread runs the dismiss.
		cancel_alert_isdone[0] = true;
	}

	/** Called by parent activity's onPause callback, so also override that if using onPause instead */
	public void onPause()
	{
		Log.d(APP_TAG, "HydraGame::onPause()");
		// The flag is set here and set again in onClosePopUps, so pausing always releases a
		// blocking popup wait.
		cancel_alert_isdone[0] = true;
		onClosePopUps();
	}

	/** Called by parent activity's onResume callback, so also override that if using onResume instead */
	public void onResume()
	{
		Log.d(APP_TAG, "HydraGame::onResume()");
		cancel_alert_isdone[0] = true;
	}

	/** Pauses all sounds */
	public void pauseAllSounds()
	{
		mSoundMan.pauseAllSounds(true);
	}

	/** Called by game to pause game operation */
	public void pauseGame()
	{
	}

	/** Pauses the currently playing music */
	public void pauseMusic()
	{
		mSoundMan.pauseMusic();
	}

	/** Pauses/unpauses a sound */
	public void pauseSound(int streamID, boolean paused)
	{
		mSoundMan.pauseSound(streamID, paused);
	}

	/** Plays background music with infinite loop */
	public void playMusic(String name)
	{
		// A loop count of -1 means repeat indefinitely.
		mSoundMan.playMusic(name, -1);
	}

	/** Plays a music file */
	public void playMusic(String name, int loops)
	{
		mSoundMan.playMusic(name, loops);
	}

	/** Plays a sample by ID and returns the sample stream id or -1 if could not play */
	public int playSound(int sampleID, float volume, boolean loop, float attack)
	{
		return mSoundMan.playSound(sampleID, volume, loop);
	}

	/** Plays a sound file in one step */
	public void playSound(String name, float volume)
	{
		mSoundMan.playSound(name, volume);
	}

	/** Plays a sound file in one step */
	public void playSound(String name, float volume, float pan, float speed)
	{
		mSoundMan.playSound(name, volume, speed, pan);
	}

	/**
	 * The popup result reaches native code on the GL thread. Like every queueEvent call, it is
	 * dropped when no surface was configured.
	 */
	public void popupResponse(final boolean val)
	{
		queueEvent(new Runnable(){
			public void run()
			{
				sendMsgPopupTextResult(val);
			}
		});
	}

	/** Prints the app's heap info to the logcat */
	public void printHeapInfo()
	{
		Log.d(APP_TAG, "*** Total Heap: " + Debug.getNativeHeapSize() + " bytes\n*** Allocated: " + Debug.getNativeHeapAllocatedSize() + 
				" bytes\n*** Free: " + Debug.getNativeHeapFreeSize() + " bytes\n");
	}

	/** Queue an event on the GL Thread */
	public void queueEvent(Runnable event)
	{
		// Without a surface every queued event is dropped with only a warning. Key, popup, music
		// and sound callbacks then never reach native code.
		if (mSurface != null)
		{
			mSurface.queueEvent(event);
		}
		else
		{
			Log.w(APP_TAG, "No surface set, Runnable will be dropped");
		}
	}

	/** Quits the sound manager and kills all sounds */
	public void quitSound()
	{
		mSoundMan.release();
	}


	/** Fetch a table of string configuration parameters from secure storage*/
	
	public void readSecureStorage(String categoryName, Hashtable<String,String> map)
	{
		SharedPreferences prefs = getContext().getSharedPreferences(categoryName, Context.MODE_PRIVATE);
		Map<String, ?> prefsMap = prefs.getAll();
		// The caller's table is emptied first, so it ends up mirroring the category exactly. Only
		// String values are copied, and other preference types are skipped.
		map.clear();

		Iterator<? extends Map.Entry<String, ?>> it = prefsMap.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, ?> pair = it.next();
			Object val = pair.getValue();
			String key = pair.getKey();
			if (val instanceof String)
			{
				map.put(key, (String)val);
			}
		} 
	}


	/** Resumes sound */
	public void resumeAllSounds()
	{
		mSoundMan.pauseAllSounds(false);
	}

	/** Called by game to resume game operation */
	public void resumeGame()
	{
		// This releases any thread blocked in showPopupBlocking. It shows no popup and changes no
		// other state.
		cancel_alert_isdone[0] = true;
	}

	/** Resumes paused music */
	public void resumeMusic()
	{
		mSoundMan.resumeMusic();
	}

	/** Initiates an email intent */
	public void sendEmail(String emailTo, String emailSubject, String emailBody)
	{
		Log.d(APP_TAG, "Sending email ...");
		try
		{
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] 
					{emailTo});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
			// The chooser lets the user pick a mail app. If none can handle ACTION_SEND, the
			// ActivityNotFoundException is logged and no UI appears.
			getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
		catch (ActivityNotFoundException anfe)
		{
			Log.e(APP_TAG, "ERROR: There are no email clients installed", anfe);
		}
	}

	/** Game loop callbacks */
	public native void sendMsgKeyboardEntryResult(String text, boolean canceled);
	public native void sendMsgMusicFinished();
	public native void sendMsgPopupTextResult(boolean value);
	public native void sendMsgSoundFinished(int streamID);

	/** Sets the volume for the device */
	public void setDeviceVolume(float volume)
	{
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// This is the inverse of getDeviceVolume, truncated toward zero: 0.6 × 15 sets 9, and 0.5
		// × 15 = 7.5 sets 7. A flags value of 0 shows no system volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volume * volumeMax), 0);
	}

	/** Sets the volume of the background music */
	public void setMusicVolume(float volume)
	{
		mSoundMan.setMusicVolume(volume);
	}

	/** Sets a sound to loop or not */
	public void setSoundLoop(int streamID, boolean loop)
	{
		mSoundMan.setSoundLoop(streamID, loop);
	}

	/** Sets a sound stream's pan */
	public void setSoundPan(int streamID, float pan)
	{
		mSoundMan.setSoundPan(streamID, pan);
	}

	/** Sets a sound stream's pitch */
	public void setSoundPitch(int streamID, float pitch)
	{
		mSoundMan.setSoundPitch(streamID, pitch);
	}

	/** Sets a sound stream's volume */
	public void setSoundVolume(int streamID, float volume)
	{
		mSoundMan.setSoundVolume(streamID, volume);
	}

	/** Sets whether to show the keyboard or not */
	public boolean showKeyboard(boolean showKb)
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getActivity().findViewById(android.R.id.content).getRootView();
		if (v != null && imm != null)
		{
			if (showKb)
			{
				imm.showSoftInput(v, 0);
			}
			else
			{
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return true;
		}
		Log.e(APP_TAG, "ERROR: Unable to get root view or input manager");
		return false;
	}

	/** Shows an on screen keyboard */
	public void showKeyboardEntry(String title, String defaultString, boolean cancelable, int minLength, int maxLength, boolean limitToASCII)
	{
		Intent intent = new Intent(getContext(), HydraTextEntryActivity.class);
		intent.putExtra(HydraTextEntryActivity.TITLE_LABEL, title);
		intent.putExtra(HydraTextEntryActivity.DEFAULT_TEXT_LABEL, defaultString);
		intent.putExtra(HydraTextEntryActivity.MIN_LEN_LABEL, minLength);
		intent.putExtra(HydraTextEntryActivity.MAX_LEN_LABEL, maxLength);
		intent.putExtra(HydraTextEntryActivity.LIMIT_CHARS_LABEL, limitToASCII);
		intent.putExtra(HydraTextEntryActivity.ALLOW_CANCEL_LABEL, cancelable);
		intent.putExtra(HydraTextEntryActivity.IS_PASSWORD_LABEL, false);
		getActivity().startActivity(intent);
	}


	/** Shows an on screen keyboard */
	public void showPasswordEntry(String title, String defaultString, String invalidSequence, boolean cancelable, int minLength, int maxLength, boolean limitToASCII)
	{
		Intent intent = new Intent(getContext(), HydraTextEntryActivity.class);
		intent.putExtra(HydraTextEntryActivity.TITLE_LABEL, title);
		intent.putExtra(HydraTextEntryActivity.DEFAULT_TEXT_LABEL, defaultString);
		intent.putExtra(HydraTextEntryActivity.INVALID_TEXT_LABEL, invalidSequence);
		intent.putExtra(HydraTextEntryActivity.MIN_LEN_LABEL, minLength);
		intent.putExtra(HydraTextEntryActivity.MAX_LEN_LABEL, maxLength);
		intent.putExtra(HydraTextEntryActivity.LIMIT_CHARS_LABEL, limitToASCII);
		intent.putExtra(HydraTextEntryActivity.ALLOW_CANCEL_LABEL, cancelable);
		intent.putExtra(HydraTextEntryActivity.IS_PASSWORD_LABEL, true);
		getActivity().startActivity(intent);
	}

	/** Shows a popup on screen with a prompt */
	public void showPopup(String text, boolean cancelable)
	{
		showPopupBlocking(text, cancelable, false);
	}

	AlertDialog current_alert;
	/**
	 * This is a one-element array so anonymous listeners can set it. It is written from the UI
	 * thread and read in the wait loop on the calling thread.
	 */
	final boolean[] cancel_alert_isdone = new boolean[1];

	/** Shows a popup on screen with a prompt that can block code progression or not.
	 * Using code block option will lock GUI operation however. It is necessary to implement the boolean
	 * alert condition to release the function lock when triggering from GL THREAD */
	public void showPopupBlocking(final String text, final boolean cancelable, boolean onGLThread)
	{
		// The non-blocking path never stores its dialog in current_alert, so onClosePopUps cannot
		// dismiss a popup shown this way.
		if (onGLThread == false)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{       
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(text);
					builder.setCancelable(cancelable);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							popupResponse(true);
						}
					});
					if (cancelable)
					{
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								popupResponse(false);
							}
						});

						builder.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								popupResponse(false);
							}
						});
					}
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
		else
		{     
			// The flag is reset before the dialog is posted, so a true value left from an earlier
			// popup or lifecycle call does not end the wait at once.
			cancel_alert_isdone[0] = false;
			// A one-element array lets the anonymous runnable store the dialog it builds in a
			// variable the enclosing method declared final.
			final AlertDialog[] alert = new AlertDialog[1];
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{       
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(text);
					builder.setCancelable(cancelable);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							popupResponse(true);
							cancel_alert_isdone[0] = true;
						}
					});
					if (cancelable)
					{
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								popupResponse(false);
								cancel_alert_isdone[0] = true;
							}
						});

						builder.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								popupResponse(false);
								cancel_alert_isdone[0] = true;
							}
						});
					}
					alert[0] = builder.create();
					alert[0].show();
					// Track the shown dialog so onClosePopUps can dismiss it
					current_alert = alert[0];
				}
			});
			
			// This loop blocks the calling thread, polling every 10 ms, until
			// cancel_alert_isdone[0] turns true. It is released by the dialog's buttons or cancel,
			// or by onClosePopUps, onPause, onResume or resumeGame. Only the UI thread can show
			// the dialog it waits on, so this branch must be called from another thread, such as
			// the GL thread.
			do
			{
				try
				{
					Thread.sleep(10);
				}
				catch (Exception e)
				{
				}
			}
			while (!cancel_alert_isdone[0]);
			// The wait has ended, so the tracked dialog is dropped. A later onClosePopUps then has
			// nothing to dismiss.
			current_alert = null;      
		}
	}

	/** Called when a sound has finished */
	public void soundFinished(final int streamID)
	{
		// Sound-finished notices are moved onto the GL thread before reaching native code.
		queueEvent(new Runnable(){
			public void run()
			{
				sendMsgSoundFinished(streamID);
			}
		});
	}
	/** Stops any music from playing */
	public void stopMusic()
	{
		mSoundMan.stopMusic();
	}


	/** Stops a sound from playing */
	public void stopSound(int streamID)
	{
		mSoundMan.stopSound(streamID);
	}

	/** Unload a sound sample */
	public void unloadSound(int sampleID, boolean cancelCurrentStreams)
	{
		mSoundMan.unloadSound(sampleID, cancelCurrentStreams);
	}


	/** Write a table of string configuration parameters to secure storage*/
	public void writeSecureStorage(String categoryName, Hashtable<String,String> map)
	{
		SharedPreferences prefs = getContext().getSharedPreferences(categoryName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing before putting replaces the whole category: keys absent from the map are
		// removed. A Hashtable holds no null keys or values, so putString never receives null.
		editor.clear();

		for (Enumeration<String> e = map.keys(); e.hasMoreElements();)
		{
			String key = e.nextElement();
			String value = map.get(key);
			editor.putString(key, value);
		} 
		// commit writes to disk on the calling thread before returning.
		editor.commit();
	}
	/** Properties object for storing application properties */
	protected Properties appProperties;
}
