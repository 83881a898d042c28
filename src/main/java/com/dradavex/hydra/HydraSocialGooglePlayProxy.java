/*
 * Wraps two objects that are loaded by reflection: a game services object (gps) and a push
 * notification object (gpn), each with its own init method. init creates gps only when the
 * manifest meta-data holds a non-empty games app ID. initPushNotifications creates gpn on its own
 * terms. Every other method forwards by name and does nothing while its target is null, and
 * failures are logged rather than thrown. createPushNotificationIntent uses gpn's class as the
 * broadcast target, so it returns null until initPushNotifications has succeeded.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

class HydraSocialGooglePlayProxy {
    private String APP_TAG = "HydraSocial";

    private String gpsName = "com.dradavex.hydra.HydraSocialGooglePlayServices";
    private String gpnName = "com.dradavex.hydra.HydraSocialGooglePushNotifications";
    private Object gpn;
    private Object gps;

    public PendingIntent createPushNotificationIntent(Context context, int requestCode, String iconName, String message) {
        if (gpn != null) {
            // The intent is addressed explicitly to the loaded push class, so the broadcast is
            // aimed at that component and no other receiver.
            Intent intent = new Intent(context, gpn.getClass());
            intent.putExtra("message", message);
            // A null iconName throws NullPointerException here. Otherwise the name is lowercased
            // with the default locale, so "Icon_Main" becomes "icon_main".
            intent.putExtra("icon", iconName.toLowerCase());
            // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent with the same
            // requestCode keeps its identity but has its extras replaced by the new message and
            // icon.
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return null;
    }

    public void init(Context context, Activity activity) {
        // Instantiate our gps class
        if (gps == null) {
            try {
                // Verify we have the google play metadata in our manifest
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String id = ai.metaData.getString("com.google.android.gms.games.APP_ID");
                // A missing or empty ID leaves gps null, so later forwarding calls do nothing and
                // a later init call checks the manifest again.
                if (id == null || id.isEmpty()) {
                    Log.e(APP_TAG, "Need to add com.google.android.gms.games.APP_ID metadata to manifest");
                } else {
                    gps = Class.forName(gpsName).getConstructor(Context.class,Activity.class).newInstance(context, activity);
                }
            } catch (Exception e) {
                Log.e(APP_TAG, "Unable to load Hydra Google Play Services", e);
            }
        }
    }

    public void initPushNotifications(Context context, Activity activity, String categoryName, String appName) {
        // Instantiate our gpn class
        if (gpn == null) {
            try {
                gpn = Class.forName(gpnName).getConstructor(Context.class, Activity.class, String.class, String.class).newInstance(context, activity, categoryName, appName);
            } catch (Exception e) {
                Log.e(APP_TAG, "Unable to initialize Hydra Google Push Notifications", e);
            }
        }
    }

    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        boolean bResult = false;
        if (gps != null) {
            try {
                Class<?> c = gps.getClass();
                // The result is unboxed from Boolean. A null return throws, is caught, and leaves
                // bResult false.
                bResult = (Boolean) c.getMethod("onActivityResult", int.class, int.class, Intent.class).invoke(gps, requestCode, responseCode, intent); 
            } catch (Exception e) {
                Log.e(APP_TAG, String.format("Unable to call Hydra Google Play Services method '%s'", "onActivityResult()"), e);
            }
        }
        return bResult;
    }

    public void onStart() {
        if (gps != null) {
            try {
                gps.getClass().getMethod("onStart").invoke(gps);
            } catch (Exception e) {
                Log.e(APP_TAG, String.format("Unable to call Hydra Google Play Services method '%s'", "onStart()"), e);
            }
        }
    }

    public void setLeaderboardName(String leaderboardName) {
        if (gps != null) {
            try {
                gps.getClass().getMethod("setLeaderboardName", String.class).invoke(gps, leaderboardName );
            } catch (Exception e) {
                Log.e(APP_TAG, String.format("Unable to call Hydra Google Play Services method '%s'", "setLeaderboardName()"), e);
            }
        }
    }

    public void setPushNotificationsActive(boolean bActive) {
        if (gpn != null) {
            try {
                gpn.getClass().getMethod("setActive", boolean.class).invoke(gpn, bActive);
            } catch (Exception e) {
                Log.e(APP_TAG, String.format("Unable to call Hydra Google Push Notification method '%s'", "setActive()"), e);
            }
        }
    }

}
