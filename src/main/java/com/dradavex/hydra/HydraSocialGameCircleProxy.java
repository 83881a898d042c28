/*
 * Loads a GameCircle services class by name through reflection and forwards lifecycle and
 * leaderboard calls to it by method name, so this proxy has no compile-time dependency on that
 * class. If the load fails, gcs stays null and every forwarding method becomes a no-op. Each
 * reflective failure is logged and never rethrown, so callers cannot tell whether a call reached
 * the services object.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

class HydraSocialGameCircleProxy {
    /**
     * The loaded class needs a public (Context, Activity) constructor, public no-argument
     * onDestroy, onPause and onResume methods, and a public setLeaderboardName(String).
     */
    private String gcsName = "com.dradavex.hydra.HydraSocialGameCircleServices";
    private Object gcs;

    private String APP_TAG = "HydraSocial";

    public void init(Context context, Activity activity) {
        // Instantiate our gcs class
        if (gcs == null) {
            try {
                // If this fails for any reason, for example because the class is absent, gcs stays
                // null and the next init call tries again.
                gcs = Class.forName(gcsName).getConstructor(Context.class,Activity.class).newInstance(context, activity);
            } catch (Exception e) {
                Log.e(APP_TAG, "Unable to load Hydra Game Circle Services", e);
            }
        }
    }

    public void onDestroy() {
        if (gcs != null) {
            try {
                // getMethod finds only public methods. Exceptions thrown inside the target method
                // arrive wrapped in InvocationTargetException and are caught here as well.
                gcs.getClass().getMethod("onDestroy").invoke(gcs);
            } catch (Exception e) {
                Log.e(APP_TAG, String.format("Unable to call Hydra Game Circle Services method '%s'", "onDestroy()"), e);
            }
        }
    }

    public void onPause() {
        if (gcs != null) {
            try {
                gcs.getClass().getMethod("onPause").invoke(gcs);
            } catch (Exception e) {
                Log.e(APP_TAG, String.format("Unable to call Hydra Game Circle Services method '%s'", "onPause()"), e);
            }
        }
    }

    public void onResume() {
        if (gcs != null) {
            try {
                gcs.getClass().getMethod("onResume").invoke(gcs);
            } catch (Exception e) {
                Log.e(APP_TAG, String.format("Unable to call Hydra Game Circle Services method '%s'", "onResume()"), e);
            }
        }
    }

    public void setLeaderboardName(String leaderboardName) {
        if (gcs != null) {
            try {
                gcs.getClass().getMethod("setLeaderboardName", String.class).invoke(gcs, leaderboardName );
            } catch (Exception e) {
                Log.e(APP_TAG, String.format("Unable to call Hydra Game Circle Services method '%s'", "setLeaderboardName()"), e);
            }
        }
    }

}
