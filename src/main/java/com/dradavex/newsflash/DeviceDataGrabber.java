/*
 * Static getters that read device, locale and package fields and return each one URL-encoded as
 * UTF-8. Every value that is missing or fails to encode comes back as "" instead of null.
 * getAndroidID and packageInfo read NewsFlash.getActivity(); packageInfo catches any failure, but
 * getAndroidID does not.
 */
package com.dradavex.newsflash;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * The device fields sent with every ad request, read from NewsFlash's activity and encoded for a
 * form body.
 */
public class DeviceDataGrabber {
    /**
     * Tag that packageInfo logs under.
     */
    private static final String LOG_TAG = "DeviceDataGrabber";

    public static String getAndroidID() {
        // A null ANDROID_ID becomes "" through encode.
        return encode(Settings.Secure.getString(NewsFlash.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * The advertising id comes from Google Play services, which this build does not have.
     */
    public static String getAndroidAdvertisingID() {
        // Always empty.
        return "";
    }

    public static String getGameVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? "" : encode(info.versionName);
    }

    public static String getGameVersionCode() {
        PackageInfo info = packageInfo();
        // The version code is an int, so it is sent without encoding; it is "" when the package
        // info is missing.
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    public static String getOSVersion() {
        return encode(Build.VERSION.RELEASE);
    }

    public static String getDevice() {
        return encode(Build.DEVICE);
    }

    public static String getModel() {
        return encode(Build.MODEL);
    }

    public static String getLanguage() {
        return encode(Locale.getDefault().getLanguage());
    }

    public static String getUserLocation() {
        // Country code of the default locale, which is "" when the locale names no country.
        return encode(Locale.getDefault().getCountry());
    }

    /**
     * Flag 0 asks for the basic package info only. Any exception is logged at level 2 and gives
     * null, which the callers turn into "".
     */
    private static PackageInfo packageInfo() {
        try {
            return NewsFlash.getActivity().getPackageManager().getPackageInfo(NewsFlash.getActivity().getPackageName(), 0);
        } catch (Exception e) {
            NewsFlash.log(2, LOG_TAG, "No package info: " + e.getMessage());
            return null;
        }
    }

    /**
     * URLEncoder turns spaces into '+', so a model "Pixel 4" becomes "Pixel+4".
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
