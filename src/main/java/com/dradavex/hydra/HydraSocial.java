/*
 * Provides one app-wide entry point for social services. The constructor copies the context, GL
 * surface and log tag from the config, makes itself the instance that getInstance returns, and
 * creates the Google Play and GameCircle proxies. The public methods forward to those proxies and
 * pass the stored context and whatever activity setActivity last stored. The Facebook methods are
 * empty defaults that return empty or false values. The native methods are declared for JNI, and
 * queueEvent hands work to the GL surface's rendering thread.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class HydraSocial
{
	/**
	 * getInstance returns this field. It is null until the first constructor call, and each later
	 * construction replaces it.
	 */
	private static HydraSocial mSocial;
	
    // References to our social service proxies
    protected HydraSocialGooglePlayProxy mGooglePlayProxy;
    
    protected HydraSocialGameCircleProxy mGameCircleProxy;
	
    protected final HydraSocialConfig mConfig;
    protected final Context mContext;
    protected final GLSurfaceView mSurface;
    /**
     * Stays null until setActivity is called. The init methods pass its value at call time, so
     * calling them before setActivity gives the proxies a null activity.
     */
    protected Activity mActivity = null;
    
    protected final String APP_TAG;
    
	public HydraSocial(HydraSocialConfig config) {
		mConfig = config;
		mContext = config.context;
		mSurface = config.surface;
		APP_TAG = config.APP_TAG;
		
		mSocial = this;
		
        mGooglePlayProxy = new HydraSocialGooglePlayProxy();
        mGameCircleProxy = new HydraSocialGameCircleProxy();
	}
	
	public static HydraSocial getInstance() {
		return mSocial;
	}

    public void initGooglePlay() {
        // The proxy loads its services object only while that object is still null, so repeated
        // calls do nothing once loading has succeeded.
        mGooglePlayProxy.init(mContext, mActivity);
    }
    public PendingIntent createGooglePushNotificationIntent(Context context, int requestCode, String iconName, String message) {
        return mGooglePlayProxy.createPushNotificationIntent(context, requestCode, iconName, message);
    }
    public void initGooglePushNotifications(String categoryName, String appName) {
        // The push object is created separately from the game services object, so push
        // notifications can work even when initGooglePlay found no app ID.
        mGooglePlayProxy.initPushNotifications(mContext, mActivity, categoryName, appName);
    }
    public void setGooglePushNotificationsActive(boolean active) {
        mGooglePlayProxy.setPushNotificationsActive(active);
    }
    public void setGoogleLeaderboardName(String leaderboardName) { mGooglePlayProxy.setLeaderboardName(leaderboardName); }

    public void initGameCircle() { mGameCircleProxy.init(mContext, mActivity); }
    public void setGameCircleLeaderboardName(String leaderboardName) { mGameCircleProxy.setLeaderboardName(leaderboardName); }

	/* JNI Methods */
	public native void init();
	
	public native void kill();

    /* Native callback methods */
    public native void onFacebookDidLogin(String authInfo);

    public native void onFacebookDidLogout();

    public native void onFacebookError(String json);

    public native void onFacebookReadyToAuth(String userId, String accessToken, String metaData);

    public native void onFacebookDidNotLogin();

    public native void onFacebookPostComplete(String postId);

    public native void onFacebookFriendsReadyToSync(String userId, String facebookFriends);
	
	/* Methods to override in child classes */
	public void onPause() {
        mGameCircleProxy.onPause();
	}
	
	public void onResume() {
        mGameCircleProxy.onResume();
	}
	
	public void onStart() {
        mGooglePlayProxy.onStart();
	}

    public void onDestroy() {
        mGameCircleProxy.onDestroy();
    }

    /**
     * Returns true only when the loaded Google Play services object reports that it handled the
     * result. If nothing is loaded or the reflective call fails, this returns false.
     */
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (mGooglePlayProxy.onActivityResult(requestCode, responseCode, intent))
            return true;

        return false;
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

    /**
     * This default reports no token and no valid session, and every other Facebook call below does
     * nothing unless a subclass overrides it.
     */
    public String facebookAccessToken() { return ""; }

    public void facebookInitWithAppID(String appID) {}

    public void facebookAuthorize() {}

    public void facebookAuthorize(final String requestedPermissions) {}

    public void facebookLogout() {}

    public boolean facebookIsSessionValid() { return false; }

    public void facebookRequestFriendIds() {}

    public void facebookPostToFeed(String name, String caption, String link, String picture, String newsLink, String type) {}

    public void facebookSendAppRequest(String message, String title) {}

    protected void assignPublishPermissions(String publishActions) {}
	
	public void queueEvent(Runnable runnable) {
		if (mSurface != null) {
			// GLSurfaceView.queueEvent runs the runnable later on the surface's rendering thread,
			// not on the caller's thread.
			mSurface.queueEvent(runnable);
		} else {
			Log.w(APP_TAG, "HydraSocial: No surface set, Runnable will be dropped");
		}
	}
	
	// Splits a comma-separated permission list into trimmed entries
	protected List<String> splitPermissions(final String permCommaSepStr) {
		// A null argument throws NullPointerException. An empty string yields one empty entry.
		// Example: " email, user_likes " becomes ["email", "user_likes"].
		String strArr[] = permCommaSepStr.split(",");
		for (int i = 0; i < strArr.length; ++i)
			strArr[i] = strArr[i].trim();
		// Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
		// remove entries.
		return Arrays.asList(strArr);
	}

    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
