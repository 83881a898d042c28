/*
 * A static bridge that connects native game code to Google Play Games and Drive through a single
 * GoogleApiClient shared by every method. The constructor registers the singleton, and init builds
 * the client from manifest meta-data and reconnects. The connection callbacks then update static
 * flags and report back through the native on* methods. The hosting activity has to forward its
 * results to onActivityResult so that sign-in, achievement, leaderboard and capture screens are
 * routed by request code. Drive saves and loads run on background threads, and loads report their
 * outcome through onGoogleDriveData with a status code.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.video.Videos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

public class HydraSocialGooglePlayServices implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener {

	// ***********************************
	// Shared State
	// ***********************************

	protected static Context mContext;
	/**
	 * Used to launch Play screens on the UI thread; every method that starts an activity returns
	 * early while this is null.
	 */
	protected static Activity mActivity;
	/**
	 * Built lazily by init on first use and reused afterwards; until then it is null, so
	 * isAvailable and checkConnection both report false.
	 */
	protected static GoogleApiClient mGamesClient;
	/**
	 * Replaced by the reloadAchievements callback after each successful connect; getAchieve
	 * searches it, so achievement queries return nothing until a load has completed.
	 */
	protected static AchievementBuffer mAchievements;

	protected static String APP_TAG = "HydraSocialGooglePlayServices";
	
	/**
	 * Cached connection state, set by the callbacks and refreshed by checkConnection; most static
	 * entry points gate on this flag instead of asking the client.
	 */
	protected static boolean connected = false;
	protected static boolean mInSignInFlow = false; // set to true when you're in the middle of the sign in flow, to know you should not attempt to connect in onStart()
	/**
	 * Copied from init's force argument; when true, a failed connect starts the sign-in resolution
	 * and login or logout events are reported to native code.
	 */
	protected static boolean forceLogin = false;
	protected static boolean triedToResolveAvailable = false;
	/**
	 * This flag and the two below are driven by the capture overlay listener and by
	 * REQUEST_CAPTURE results; the native side reads them through the getters.
	 */
	protected static boolean showingOverlay = false;
	protected static boolean recording = false;
	protected static boolean enableRecordButton = true;
	
	/**
	 * Leaderboard used by setLeaderboard and showLeaderboard; an empty name makes both return
	 * without doing anything.
	 */
	protected static String lbName = "";
	
	// ***********************************
	// Public Statics
	// ***********************************
	
	// Request codes for google + services
	public static int REQUEST_ACHIEVEMENTS = 56561;
	public static int REQUEST_LEADERBOARD = 56562;
	/**
	 * These codes are passed to startActivityForResult and matched in onActivityResult, which
	 * claims any result carrying one of them, so they must not clash with the activity's own
	 * request codes.
	 */
	public static int REQUEST_SIGNIN = 56563;
	public static int ERROR_SIGNIN = 56564;
	public static int ERROR_AVAILABLE = 56565;
	public static int REQUEST_CAPTURE = 56566;

	/**
	 * Singleton set by the constructor; isValid tests it, so every static entry point is a no-op
	 * until an instance exists.
	 */
	private static HydraSocialGooglePlayServices mGPS = null;


	// ***********************************
	// Hydra
	// ***********************************
	
	public HydraSocialGooglePlayServices(Context context, Activity activity)
	{		
		Log.d(APP_TAG, "Init");
		mContext = context;
		mActivity = activity;
		
		// A later construction replaces the earlier instance, and the client is cleared so the
		// next init rebuilds it with the new context.
		mGPS = this;
		mGamesClient = null;
	}

	/**
	 * Forced connect: if the client reports a resolvable failure, the sign-in screen may be shown.
	 */
	public static void connect()
	{
		if(isValid())
		{
			getInstance().init(true);
		}
	}
	
	public static void disconnect()
	{
		if(isValid())
		{
			// Sign-out is skipped while a sign-in is pending; checkConnection also refreshes the
			// connected flag before the test.
			if(mInSignInFlow == false && getInstance().checkConnection())
			{
				// signOut is issued while the client is still connected, then the client is
				// dropped.
				Games.signOut(mGamesClient);
				mGamesClient.disconnect();
				Log.d(APP_TAG, "Disconnected");
				connected = false;
				
				if(forceLogin)
				{
					onGooglePlayDidLogout();
					onGooglePlayRefresh();
				}
			}
	
			// Menus are refreshed whether or not a sign-out actually happened.
			onRefreshMenus();
		}
	}

	public static boolean enableRecordButton()
	{
		if(!isValid())
			return false;

		return enableRecordButton;
	}
	
	/**
	 * Returns progress as a fraction: 3 of 10 steps gives 0.3. It returns -1.0 when not connected
	 * or when the id is absent from the cached buffer.
	 */
	public static double getAchievement(String achievementId)
	{
		double res = -1.0;
		
		if(!isValid() || !connected)
		{
			Log.e(APP_TAG, "Not Connected");
			return res;
		}
		
		Achievement achieve = getInstance().getAchieve(achievementId);
		if(achieve != null)
		{
			res = (double)achieve.getCurrentSteps()/achieve.getTotalSteps();
		}
		
		return res;
	}

	public static HydraSocialGooglePlayServices getInstance()
	{
		return mGPS;
	}

	public static boolean googlePlayIsRecording()
	{
		if(isValid())
		{
			if(connected)
				return recording;
		}
		return false;
	}

	/**
	 * Clears the pending sign-in flag. RESULT_OK retries a forced connect, cancellation or any of
	 * the listed codes reports logout or failure depending on forceLogin, and any other code is
	 * ignored.
	 */
	public static void gotSignInResponse(int responseCode)
	{
		if(!isValid())
			return;

		mInSignInFlow = false;

		if (responseCode == Activity.RESULT_OK) 
		{
			// that succeeded.
			//  We will just try to connect again, it should work
			getInstance().init(true);
		} 
		else if( responseCode == Activity.RESULT_CANCELED || 
			responseCode == 10004 || 
			responseCode == 10003 ||
			responseCode == 10006 ||
			responseCode == 10001 ||
			responseCode == 10002)
		{
			if(forceLogin)
			{
				onGooglePlayDidLogout();
				onGooglePlayRefresh();
			}
			else
			{
				onGooglePlayDidFail();
			}
		} 
	}

	private static void initListener()
	{
		if(!isValid())
			return;

		// Each call registers a new listener, which unregisters itself when the overlay reports
		// state 4.
		Videos.CaptureOverlayStateListener listener = new Videos.CaptureOverlayStateListener() 
		{
			@Override
			public void onCaptureOverlayStateChanged(int overlayState) {
				switch (overlayState) 
				{
					case 4: // overlay dismissed
						Log.d(APP_TAG, "Video Overlay Dismissed!");
						recording = false;
						showingOverlay = false;
						enableRecordButton = true;
						Games.Videos.unregisterCaptureOverlayStateChangedListener(mGamesClient);
						break;
					case 1: // overlay shown
						Log.d(APP_TAG, "Video Overlay Shown!");
						showingOverlay = true;
						enableRecordButton = false;
						break;
					case 2: // capture started
						Log.d(APP_TAG, "Video Capture Started!");
						recording = true;
						break;
					case 3: // capture stopped
						Log.d(APP_TAG, "Video Capture Stopped!");
						recording = false;
						break;
					default:
						Log.d(APP_TAG, "Unknown Overlay State!");
						break;
				}
				
				// Menus are refreshed after every overlay state change, including unknown states.
				onRefreshMenus();
			}
		};

		Games.Videos.registerCaptureOverlayStateChangedListener(mGamesClient, listener);
	}

	/**
	 * Needs a built client as well as installed services, so it returns false before the first
	 * init even on a capable device.
	 */
	public static boolean isAvailable() 
	{
		if(!isValid())
			return false;

		if (mGamesClient != null) 
		{
			int googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			if ( googlePlayAvailable == ConnectionResult.SUCCESS) 
			{	
				Log.d(APP_TAG, "Is Available");
				return true;
			}
			Log.d(APP_TAG, "Not Available Code:" + googlePlayAvailable);
		} 
		else 
		{
			Log.e(APP_TAG, "Not Available");
		}
		return false;
	}

	public static boolean isConnected() 
	{
		if(!isValid())
			return false;

		return getInstance().checkConnection();
	}

	public static boolean isUnlocked(String achievementId)
	{
		if(!isValid() || !connected)
		{
			Log.e(APP_TAG, "Not Connected");
			return false;
		}
		
		boolean res = false;
		Achievement achieve = getInstance().getAchieve(achievementId);
		if(achieve != null)
		{
			if(achieve.getState() == Achievement.STATE_UNLOCKED)
				res = true;
		}
		return res;
	}

	private static boolean isValid()
	{
		return (mGPS != null);
	}
	
	/**
	 * Returns true only for request codes owned by this class, so the caller can fall back to its
	 * own handling. Menus are refreshed for every result, including results that belong to other
	 * code.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(!isValid())
			return false;

		onRefreshMenus();

		if (requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARD) 
		{
			onGooglePlayRefresh();
		} 
		else if (requestCode == REQUEST_SIGNIN) 
		{
			gotSignInResponse(resultCode);
		} 
		else if (requestCode == REQUEST_CAPTURE) 
		{
			// A cancelled capture screen restores the record button. RESULT_OK only marks the
			// overlay as shown; recording itself is set later by the listener.
			if (resultCode == Activity.RESULT_CANCELED) 
			{
				enableRecordButton = true;
				showingOverlay = false;
				recording = false;
			} 
			else if (resultCode == Activity.RESULT_OK) 
			{
				enableRecordButton = false;
				showingOverlay = true;
			}
			onRefreshMenus();
		}
		else
		{
			// Cannot determine Result, it wasn't me.
			return false;
		}

		return true;
	}

	// ***********************************
	// Functions used by the native game code
	// ***********************************

	public static void reportScore(float score, String leaderboardID)
	{
		// The float is widened to double and later truncated by submitScore, so a score of 12.9 is
		// submitted as 12.
		submitScore(score, leaderboardID);
	}

	/**
	 * Status passed here by readData: 0 means read, 1 listing failed, 2 open failed, 3 read
	 * failed, and 4 not connected or no matching file.
	 */
	public static native void onGoogleDriveData(String data, int status);

	public static native void onGooglePlayAchievement(String val);
	
	public static native void onGooglePlayDidFail();
	
	public static native void onGooglePlayDidLogin();
	
	public static native void onGooglePlayDidLogout();
		
	public static native void onGooglePlayRefresh();

	public static native void onRefreshMenus();

	/**
	 * Runs on its own thread because each Drive call blocks for up to 10 seconds. It takes the
	 * first app-folder child whose title equals filename and returns only its first line.
	 */
	public static void readData(final String filename)
	{		
		if(!isValid())
			return;

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				if(connected)
				{
					DriveFolder dFolder = Drive.DriveApi.getAppFolder(mGamesClient); 

					final DriveApi.MetadataBufferResult res = dFolder.listChildren(mGamesClient).await(10, TimeUnit.SECONDS);
					if(!res.getStatus().isSuccess())
					{
						onGoogleDriveData("", 1);
						return;
					}
					MetadataBuffer buffer = res.getMetadataBuffer();

					for (int idx = 0; idx < buffer.getCount(); ++idx)
					{
						Metadata m = buffer.get(idx);
						if(m.getTitle().equals(filename))
						{
							DriveFile df = m.getDriveId().asDriveFile();
							final DriveApi.DriveContentsResult openResult = df.open(mGamesClient, DriveFile.MODE_READ_ONLY, null).await(10, TimeUnit.SECONDS);
							if(!openResult.getStatus().isSuccess())
							{
								onGoogleDriveData("", 2);
								// The metadata buffer is released on every exit after it has been
								// obtained, including the error paths.
								buffer.release();
								return;
							}
							
							DriveContents contents = openResult.getDriveContents();
							
							// Try to read the file
							BufferedReader reader = new BufferedReader(new InputStreamReader(contents.getInputStream()));
							String val;
							try
							{
								val = reader.readLine();
							}
							catch(Exception e)
							{
								contents.discard(mGamesClient);
								onGoogleDriveData("", 3);
								buffer.release();
								return;
							}

							// The contents are opened read-only, so they are discarded instead of
							// committed once the line is read.
							contents.discard(mGamesClient);
							
							onGoogleDriveData(val, 0);
							
							buffer.release();
							return;
						}
					}
					buffer.release();
				}
				
				// Reached when the client is not connected or when no child title matched.
				onGoogleDriveData("", 4);
			}
		};
		thread.start();
	}

	/**
	 * Exceptions from the increment are logged rather than propagated to the native caller.
	 */
	public static void sendEvent(String eventId, int count)
	{
		if(!isValid())
			return;

		try
		{
			if(connected)
				Games.Events.increment(mGamesClient, eventId, count);
		}
		catch ( Exception e )
		{
			Log.e(APP_TAG, String.format("Error sending event %s:%d", eventId, count), e);
		}
	}
	
	/**
	 * Takes progress as a percentage from 0 to 100, unlike getAchievement, which returns a 0 to 1
	 * fraction.
	 */
	public static void setAchievement(String achievementId, double value)
	{
		if(!isValid() || !connected)
		{
			Log.e(APP_TAG, "Not Connected");
			return;
		}
		
		if(achievementId.isEmpty())
		{
			Log.d(APP_TAG, "Achievement name blank");
			return;
		}
			
		ResultCallback<Achievements.UpdateAchievementResult> cb = new ResultCallback<Achievements.UpdateAchievementResult>()
		{
			@Override
			public void onResult(Achievements.UpdateAchievementResult result)
			{
				// Native code is told about an unlock only when the update status says the
				// achievement became unlocked.
				int statCode = result.getStatus().getStatusCode();
				if(statCode == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED)
				{
					onGooglePlayAchievement(result.getAchievementId());
				}
			}
		};
		
		Log.d(APP_TAG, "setAchievement id:" + achievementId + " val:" + value);
		// Only exactly 100 unlocks outright. Any other value is converted into a step delta
		// against the cached achievement, and nothing is sent if the id is not cached.
		if(value == 100)
		{
			Log.d(APP_TAG, "Full Unlock");
			PendingResult<Achievements.UpdateAchievementResult> pending = Games.Achievements.unlockImmediate(mGamesClient, achievementId);
			pending.setResultCallback(cb);
		}
		else
		{
			Log.d(APP_TAG, "Increment");
			Achievement achieve = getInstance().getAchieve(achievementId);
			if(achieve != null)
			{
				// For example, a value of 50 with 10 total steps and 3 current steps gives
				// (int)(50*10/100)-3 = 2 steps to add.
				int numSteps = (int)(value*achieve.getTotalSteps()/100)-achieve.getCurrentSteps();
				PendingResult<Achievements.UpdateAchievementResult> pending = Games.Achievements.incrementImmediate(mGamesClient, achievementId, numSteps);	
				pending.setResultCallback(cb);
			}
		}
	}

	public static void setLeaderboard(double value)
	{
		submitScore(value, lbName);
	}

	/** Submits the score to the named leaderboard when connected and the name is not empty. */
	private static void submitScore(double value, String leaderboardID)
	{
		if(!isValid() || !connected)
		{
			Log.e(APP_TAG, "Not Connected");
			return;
		}
		
		if(leaderboardID.isEmpty())
		{
			Log.d(APP_TAG, "No Leaderboard Set");
			return;
		}
		
		Log.e(APP_TAG, "Set Leaderboard Score " + (long)value);
		// The cast truncates toward zero, so 99.7 is submitted as 99.
		Games.Leaderboards.submitScore(mGamesClient, leaderboardID, (long)value);
	}

	/**
	 * Not validated; an empty name disables both setLeaderboard and showLeaderboard.
	 */
	public static void setLeaderboardName(String name)
	{
		lbName = name;
	}

	public static void showAchievements()
	{
		if(!isValid() || !connected)
		{
			Log.e(APP_TAG, "Not Connected");
			return;
		}
		
		if(mActivity == null)
		{
			Log.d(APP_TAG, "Activity is null");
			return;
		}
		
		Log.d(APP_TAG, "Show Achievements");
		// The intent is launched on the UI thread, and its result returns through onActivityResult
		// with REQUEST_ACHIEVEMENTS, which triggers onGooglePlayRefresh.
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGamesClient), REQUEST_ACHIEVEMENTS);
			}
		});
	}
	
	public static void showLeaderboard()
	{
		if(!isValid() || !connected)
		{
			Log.e(APP_TAG, "Not Connected");
			return;
		}
		
		if(mActivity == null)
		{
			Log.d(APP_TAG, "Activity is null");
			return;
		}
		
		if(lbName.isEmpty())
		{
			Log.d(APP_TAG, "No Leaderboard Set");
			return;
		}
		
		Log.d(APP_TAG, "Show Leaderboard");
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// lbName is read when the runnable executes, so a rename before then changes which
				// leaderboard is opened.
				mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGamesClient, lbName), REQUEST_LEADERBOARD);
			}
		});
	}
	
	public static boolean showingGooglePlayOverlay()
	{
		if(isValid())
		{
			if(connected)
				return showingOverlay;
		}
		
		return false;
	}
	
	public static boolean videoCaptureAvailable()
	{
		if(isValid())
		{
			if(connected)
				return Games.Videos.isCaptureSupported(mGamesClient);
		}
		
		return false;
	}

	public static void videoCaptureOverlay()
	{
		if(!isValid() || !connected)
		{
			Log.e(APP_TAG, "Not connected to Google Play");
			return;
		}
		
		if(mActivity == null)
		{
			Log.d(APP_TAG, "Activity is null");
			return;
		}
		
		Log.d(APP_TAG, "Start Video Capture");
		// The record button is disabled and the listener is registered before the overlay is
		// launched, so the first state change is not missed.
		enableRecordButton = false;
		initListener();
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				mActivity.startActivityForResult(Games.Videos.getCaptureOverlayIntent(mGamesClient), REQUEST_CAPTURE);
			}
		});
		onRefreshMenus();
	}

	/**
	 * The thread only starts an asynchronous chain of requests. Each call creates a new app-folder
	 * file titled filename rather than updating an existing one, and any failure returns silently
	 * without a native callback.
	 */
	public static void writeData(final String filename, final String data)
	{		
		if(!isValid())
			return;

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				if(connected)
				{
					Drive.DriveApi.newDriveContents(mGamesClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>()
					{
						@Override
						public void onResult(DriveApi.DriveContentsResult result)
						{		
	
							if(!result.getStatus().isSuccess())
							{						
								return;
							}
							
							DriveContents dcontents = result.getDriveContents();
							OutputStream oss = dcontents.getOutputStream();
							Writer writer = new OutputStreamWriter(oss);
							
							try
							{
								writer.write(data);
								// Closing the writer flushes the data into the Drive contents
								// before they are passed to createFile.
								writer.close();
							}
							catch(Exception error)
							{
								return;
							}			
			
							MetadataChangeSet msc = new MetadataChangeSet.Builder().setTitle(filename).setMimeType("text/plain").build();
							Drive.DriveApi.getAppFolder(mGamesClient).createFile(mGamesClient, msc, dcontents).setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>()
							{
								@Override
								public void onResult(DriveFolder.DriveFileResult result)
								{
									if(!result.getStatus().isSuccess())
									{
										return;
									}
									
									// A sync is requested only after the file has been created
									// successfully.
									Drive.DriveApi.requestSync(mGamesClient);
								}
							});
						}
					});
				}
			}
		};
		thread.start();
	}
	
	// ***********************************
	// Player Specific Code
	// ***********************************
	
	protected GoogleApiClient.Builder addManifestApis(GoogleApiClient.Builder builder, Context context) 
	{		
		if (context == null) 
		{
			throw new NullPointerException("Null context");
		}
		try 
		{
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
			if (ai.metaData != null) 
			{
				// Check if Games API is desired
				if (ai.metaData.containsKey("api.games.scope")) 
				{
					Log.d(APP_TAG, String.format("Requesting GoogleApiClient with api '%s' and scope '%s'", "Games.API", ai.metaData.getString("api.games.scope")));
					builder.addApi(Games.API).addScope(new Scope(ai.metaData.getString("api.games.scope")));
				}

				// Check if Drive API is desired
				if (ai.metaData.containsKey("api.drive.scope")) 
				{
					Log.d(APP_TAG, String.format("Requesting GoogleApiClient with api '%s' and scope '%s'", "Drive.API", ai.metaData.getString("api.drive.scope")));
					builder.addApi(Drive.API);
					builder.addScope(new Scope(ai.metaData.getString("api.drive.scope")));
				} 
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.e(APP_TAG, "Unable to get application meta-data", e);
			throw new NullPointerException("Null/Empty game");
		}
		return builder;
	}

	/**
	 * Refreshes the connected flag from the client, then probes the current player id; a
	 * SecurityException there counts as not connected and disconnects the client.
	 */
	public boolean checkConnection() 
	{
		if(mGamesClient == null)
		{
			Log.d(APP_TAG, "mGamesClient is Null");
			return false;
		}
		else
		{
			connected = mGamesClient.isConnected();
			try
			{
				if(connected)
				{
					Games.Players.getCurrentPlayerId(mGamesClient);
				}
			}
			catch (SecurityException ex)
			{
				connected = false;
				mGamesClient.disconnect();
			}
			
			if(!connected)
			{
				Log.d(APP_TAG, "Not Connected");
			}
		}
		return connected;
	}

	/**
	 * Linear scan for an exact id match; returns null when the buffer is not loaded, is empty, or
	 * lacks the id.
	 */
	public Achievement getAchieve(String id)
	{
		if(mAchievements == null || mAchievements.getCount() == 0)
		{
			Log.e(APP_TAG, "Achievements Buffer Empty");
			return null;
		}
		
		for(int x=0; x<mAchievements.getCount(); x++)
		{
			Achievement achieve = mAchievements.get(x);
			String achID = achieve.getAchievementId();
			if(achID.compareTo(id) == 0)
				return achieve;
		}
		
		Log.e(APP_TAG, "Achievement with id:" + id + " could not be found");
		return null;
	}

	/**
	 * Order matters: return if already connected, require an activity, build the client once,
	 * check availability, then reconnect. The pending flag is set before reconnect so repeated
	 * calls wait for a callback instead of reconnecting again.
	 */
	public void init(boolean force)
	{
		Log.d(APP_TAG, "Init Connect");
		
		if(checkConnection())
		{
			// Already Connected
			return;
		}
		
		if(mActivity == null)
		{
			Log.d(APP_TAG, "Activity is null");
			return;
		}
		
		if(mGamesClient == null)
		{
			Log.d(APP_TAG, "Making GameClient");
		
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext, this, this);
			
			mGamesClient = addManifestApis(builder, mContext).setGravityForPopups(Gravity.TOP|Gravity.CENTER_HORIZONTAL).build();
		}
		
		// Not connected, make sure Google Play is setup properly then connect.
		if(isAvailable())
		{
			// forceLogin changes only when services are available, so an unavailable device keeps
			// the previous mode.
			forceLogin = force;
			if(mInSignInFlow == false)
			{
				// Try to Connect
				Log.d(APP_TAG, "Connecting");
				mInSignInFlow = true;
				mGamesClient.reconnect();
			}
			else
			{
				// Waiting for callback
				Log.d(APP_TAG, "Already Connecting");
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) 
	{
		Log.d(APP_TAG, "Connected");
		connected = true;
		// Clears the pending flag so a later init may connect again, and starts the asynchronous
		// achievement load.
		mInSignInFlow = false;
		reloadAchievements();
		
		if(forceLogin)
		{	
			onGooglePlayDidLogin();
			onGooglePlayRefresh();
			onRefreshMenus();
		}
	}

	// On a forced login, start the resolution (sign in) flow if one is available
	@Override
	public void onConnectionFailed(final ConnectionResult result) 
	{
		Log.d(APP_TAG, "Connection Failed: " + result.toString());

		connected = false;
		
		// Resolution starts only for a forced login that has a resolution while no connect is in
		// progress. In that case mInSignInFlow stays true until gotSignInResponse clears it.
		if(forceLogin && result.hasResolution() && !mGamesClient.isConnecting())
		{	
			// Allow the user to deny sign in
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try 
					{
						result.startResolutionForResult(mActivity, REQUEST_SIGNIN);
					}
					catch (IntentSender.SendIntentException e)
					{                   
						Log.d(APP_TAG, "onConnectionFailed: Intent Exception");
						// If the sign-in intent cannot be sent, the client simply retries the
						// connection.
						mGamesClient.reconnect();
					}	
				}
			});
		}
		else
		{
			// Clearing the flag lets the next init attempt a fresh reconnect.
			mInSignInFlow = false;
		}
	}

	// We've lost our connection...
	@Override
	public void onConnectionSuspended(int cause) 
	{
		Log.d(APP_TAG, "Disconnected: " + cause );
		connected = false;
		mInSignInFlow = false;
		if(forceLogin)
		{
			onGooglePlayDidLogout();
			onGooglePlayRefresh();
			onRefreshMenus();
		}
	}

	/**
	 * Non-forced connect, so a failure here never shows the sign-in screen.
	 */
	public void onStart()
	{
		init(false);
	}
	
	/**
	 * Loads with forceReload false, which may return cached data. The buffer is replaced only on
	 * STATUS_OK, so a failed load leaves the previous buffer, or null, in place.
	 */
	public void reloadAchievements()
	{
		if(checkConnection())
		{
			PendingResult<Achievements.LoadAchievementsResult> ach = Games.Achievements.load(mGamesClient, false);
			ach.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() 
			{
				@Override
				public void onResult(Achievements.LoadAchievementsResult result)
				{
					if(result != null)
					{
						if(result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
						{
							// Got an achievement response
							mAchievements = result.getAchievements();
						}
					}
				}
			});
		}
	}
}
