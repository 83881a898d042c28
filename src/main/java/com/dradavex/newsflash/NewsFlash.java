/*
 * Fetches native-ad data for a named placement from a server, turns each returned item into an ad
 * through NativeAdManager, and reports progress and results to a NewsFlashDelegate. It also shows
 * those ads, posts impression, click and delete reports, and keeps consent and session data. All
 * state is static and shared, so init must run first, and a delegate set before init is cleared by
 * it. A request flows from requestJsonData to AsyncAdURLGetter on a worker thread, then to
 * queueNativeAd for each index in the chosen window; imageDataDownloaded or imageDataFailed moves
 * to the next index until imageDataDownloadComplete. The busy flag admits one request at a time,
 * and a request made meanwhile waits in nextUp until jsonDataFailed or imageDataDownloadComplete
 * replays it.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import com.dradavex.newsflash.layouts.FeatureView;
import com.dradavex.newsflash.layouts.FullScreenLayout;
import com.dradavex.newsflash.layouts.ListViewSelectFeature;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFlash {
    // debugging
    private static final String LOG_TAG = "NewsFlash";

    /**
     * Application context, taken from the activity in init and resetActivity; the consent
     * preferences are opened through it.
     */
    private static Context context;
    /**
     * Host activity used for preferences, screen size, UI-thread posting, views and intents;
     * several methods log or fail when it is null.
     */
    private static Activity activity;
    /**
     * Server endpoint for ad requests; setBaseURL replaces the default.
     */
    private static String baseURL = NewsFlashConstants.baseURL;
    /**
     * Prefix put in front of each item's image_url and icon_url in queueNativeAd; setAssetURL
     * replaces it.
     */
    private static String assetURL = NewsFlashConstants.assetURL;
    /**
     * Endpoint for impression and click reports; this class has no setter for it or for
     * deletingURL.
     */
    private static String reportingURL = NewsFlashConstants.reportingURL;
    /**
     * Endpoint that reportNativeAdDelete posts to.
     */
    private static String deletingURL = NewsFlashConstants.deletingURL;

    /**
     * Highest message level that log prints: 1 errors, 2 warnings, 3 debug, 4 and above verbose.
     * The default of 1 prints only errors.
     */
    private static int logLevel = 1;

    /**
     * Raw response text of the last ad request for each placement, created on the first request;
     * queueNativeAd parses it again for every index.
     */
    private static HashMap<String, String> placementData;
    /**
     * True while a request is in flight; while it is set, requestJsonData stores new requests in
     * nextUp instead of starting them.
     */
    private static boolean busy = false;
    /**
     * Placement of the current request; the worker thread, queueNativeAd and the show methods read
     * this field rather than a parameter.
     */
    private static String placement = "";
    /**
     * Built by checkFirstRun and getResolution from init, which empties it first, and placed
     * between gameParams and the device data in each POST body.
     */
    private static String newsParams = "";  // static params that are sent on every request
    /**
     * Cleared by init, so it must be set after init to receive callbacks.
     */
    public static NewsFlashDelegate delegate = null;

    //Used internally to know if we should load images
    public static boolean loadImages = false;

    // progress tracking
    private static int itemsDownloaded = 0;
    /**
     * Size of the current download window, with startDownloadIndex below as its first index; the
     * worker sets both from the range and start game params, and itemsDownloaded counts finished
     * items against them.
     */
    private static int itemsToDownload = 0;
    private static int startDownloadIndex = 0;

    // close button
    private static Drawable closeBtn = null;

    // secondary latch
    private static String gameName = "";
    /**
     * The single request held back while busy; a newer one replaces it.
     */
    private static Pair<String, String> nextUp = null;
    /**
     * Set only by init; requestJsonData and showVideoForAd refuse to work while it is false.
     */
    private static boolean isNewsFlashConfigured = false;

    /**
     * Ad most recently passed to showVideoForAd; onBackPressed removes its view and clears it.
     */
    public static NativeAd currentAd = null;
    /**
     * Orientation that onBackPressed restores when it dismisses currentAd; set through
     * setUnlockedOrentation.
     */
    private static int unlockedOrientation = 0;

    //For data consent compliance
    public static boolean hasDataConsent = false;
    /**
     * Opened lazily; holds the stored consent flag under the package name, and hasDataConsent
     * mirrors that flag.
     */
    public static SharedPreferences consentSettings = null;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////                interface methods                                                       ////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean isConfigured() {
        return isNewsFlashConfigured;
    }

    /**
     * Order matters: activity and context are set first because checkFirstRun and getResolution
     * read them, and newsParams is emptied before those two append to it. Each call counts as a
     * new session. The delegate and request state are then reset, so setDelegate must follow init.
     */
    public static void init(Activity _activity) {
        Log.d(LOG_TAG, "NewsFlash Library init");
        closeBtn = null;
        activity = _activity;
        context = activity.getApplicationContext();
        newsParams = "";
        checkFirstRun();
        getResolution();

        NativeAdManager.getInstance().setContext(context);

        // reset all vars
        placementData = null;
        busy = false;
        placement = "";
        delegate = null;
        itemsDownloaded = 0;
        itemsToDownload = 0;
        startDownloadIndex = 0;
        isNewsFlashConfigured = true;
    }
    
    /**
     * Without force an activity that is already held is kept; force replaces it and its context.
     */
    public static void resetActivity(Activity _activity, boolean force) {
        if (activity == null || force) {
            activity = _activity;
            context = activity.getApplicationContext();
        }
    }

    /**
     * Holds the last "game" value from requestJsonData's game params, or "" until one is given.
     */
    public static String getGameName() {
        return gameName;
    }

    public static void setUnlockedOrentation(int orientation) {
        unlockedOrientation = orientation;
    }

    // Native ads - back button support
    public static boolean onBackPressed() {
        // Returns true only when an ad view is shown and removing it, restoring
        // unlockedOrientation, building the dismiss JSON and notifying the delegate all succeed;
        // an exception at any of these steps returns false and leaves currentAd set.
        if (currentAd != null && currentAd.getAdView() != null) {
            try {
                // The ad view is attached to the activity's root decor view, so it is removed from
                // there.
                ViewGroup parentRoot = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                parentRoot.removeView(currentAd.getAdView());
                activity.setRequestedOrientation(unlockedOrientation);
                JSONObject json = new JSONObject();
                json.put("id", String.valueOf(currentAd.getUniqueId()));
                delegate.onDismissed("NATIVEAD_DISMISS", json);
                currentAd.setAdView(null);
                currentAd = null;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Keeps per-install data in a preferences file named after the package plus
     * ".newsflash.install", with the package name as the key of the first-run flag. The first call
     * writes a session count of 0 and the creation time; each later call adds one, so the third
     * init reads 2. Both values are then appended to newsParams for the server.
     */
    public static void checkFirstRun() {
        try {
            SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(
                    activity.getApplicationContext().getPackageName() + ".newsflash.install", Context.MODE_PRIVATE);
            boolean first_run = prefs.getBoolean(activity.getApplicationContext().getPackageName(), true);
            log(3, LOG_TAG, "Is first Run? " + first_run);

            // create anything that is needed on first run
            if (first_run) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(activity.getApplicationContext().getPackageName(), false);
                editor.putInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
                editor.putLong(activity.getApplicationContext().getPackageName() + ".newsflash.time.created", System.currentTimeMillis());
                editor.commit();
            }

            // increment the number of sessions
            else {
                int news_session = prefs.getInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", news_session + 1);
                editor.commit();
            }

            // add data to be sent to server
            long news_created = prefs.getLong(activity.getApplicationContext().getPackageName() + ".newsflash.time.created", 0L);
            int news_session = prefs.getInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
            // Avoids a leading '&' when this is the first parameter; after init, getResolution
            // appends next, giving for example "...&news_sessions=0&screen_x=1080&screen_y=1920".
            if (newsParams.equals("")) {
                newsParams = "news_created=" + news_created + "&news_sessions=" + news_session;
            } else {
                newsParams += "&news_created=" + news_created + "&news_sessions=" + news_session;
            }
        } catch (Exception e) {
            // Any failure, such as a null activity, is only logged, so newsParams then lacks these
            // fields.
            log(2, LOG_TAG, "Exception caught while checking first run. " + e.getMessage());
        }
    }

    /**
     * Reads the display size in pixels from the activity's default display and appends it to
     * newsParams; a 1080 by 1920 screen adds "screen_x=1080&screen_y=1920". Failures are only
     * logged.
     */
    public static void getResolution()
    {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screen_y = displayMetrics.heightPixels;
            int screen_x = displayMetrics.widthPixels;
            log(3, LOG_TAG, "Screen Dimensions: screen_x: " + screen_x + " screen_y: " + screen_y);
            if (newsParams.equals("")) {
                newsParams = "screen_x=" + screen_x + "&screen_y=" + screen_y;
            } else {
                newsParams += "&screen_x=" + screen_x + "&screen_y=" + screen_y;
            }
        } catch (Exception e) {
            log(2, LOG_TAG, "Exception caught while trying to get Resolution. " + e.getMessage());
        }
    }

    /**
     * Reads the count written by checkFirstRun; gives 0 when it is unset or on any error.
     */
    public static int getNumSessions() {
        int news_session = 0;
        try {
            SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(
                    activity.getApplicationContext().getPackageName() + ".newsflash.install", Context.MODE_PRIVATE);
            news_session = prefs.getInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
        } catch (Exception e) {
            log(2, LOG_TAG, "Exception caught while trying to get sessions count. " + e.getMessage());
        }
        return news_session;
    }

    //Call to sync up the consent both with SharedPreferences and internally
    public static void giveDataTrackingConsent(boolean giveConsent) {
        // Writes only when the value differs from the stored one, which checkForDataConsent
        // reads into the in-memory flag first. Withdrawing also clears all native ads, and any
        // error forces consent to false.
        try{
            checkForDataConsent();
            log(5,LOG_TAG,"giveDataTrackingConsent: " + giveConsent + " and current: " + hasDataConsent);
            if (giveConsent != hasDataConsent) {
                if (consentSettings == null) {
                    // Opened here as well in case checkForDataConsent could not open it; both
                    // places use the package name as the key.
                    consentSettings = context.getSharedPreferences(context.getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
                }
                SharedPreferences.Editor editor = consentSettings.edit();
                editor.putBoolean(context.getPackageName(), giveConsent);
                editor.commit();
                hasDataConsent = giveConsent;
                if (!giveConsent) {
                    NativeAdManager.getInstance().clearAllNativeAds();
                }
            }
        } catch (Exception e) {
            log(1,LOG_TAG,"Error when changing data consent. Setting to false: " + e.toString());
            hasDataConsent = false;
            NativeAdManager.getInstance().clearAllNativeAds();
        }
    }

    /**
     * Refreshes hasDataConsent from storage and returns the stored value, false when none is
     * stored. On an error it returns false without changing hasDataConsent.
     */
    private static boolean checkForDataConsent() {
        try {
            if (consentSettings == null) {
                consentSettings = context.getSharedPreferences(context.getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
            }
            hasDataConsent = consentSettings.getBoolean(context.getPackageName(), false);
            log(5,LOG_TAG,"checkForDataConsent: " + hasDataConsent);
            return consentSettings.getBoolean(context.getPackageName(), false);
        } catch (Exception e) {
            log(1,LOG_TAG,"Error when checking data consent. Setting to false: " + e.toString());
            return false;
        }
    }

    public static void setLogLevel(int newLevel) {
        logLevel = newLevel;
    }

    public static int getLogLevel(){ return logLevel; }

    /**
     * Levels map to Android log priorities as 1 error, 2 warning, 3 debug, 4 and up verbose. A
     * message prints only when its level is at most logLevel, and a level below 1 never prints;
     * with logLevel 3 a level-4 message is dropped.
     */
    public static void log(int level, String tag, String msg){

        if (level == 1 && (logLevel >= level)){
            Log.e( tag, msg );
        }
        else if ( level == 2 && (logLevel >= level)){
            Log.w( tag, msg );
        }
        else if ( level == 3 && (logLevel >= level)){
            Log.d( tag, msg );
        }
        else if ( level >= 4 && (logLevel >= level)){
            Log.v( tag, msg );
        }
    }

    /**
     * Checks run in order: stored consent, then init, then busy, so a request without consent
     * fails at once even while another is in flight. Every early failure goes through
     * jsonDataFailed.
     */
    public static void requestJsonData( final String _placement, final String gameParams) {
        log(3, LOG_TAG, "requestJsonData for placement: " + _placement);

        if(!checkForDataConsent()){
            jsonDataFailed(_placement, "NewsFlash does not have data consent");
            return;
        }

        if (!isNewsFlashConfigured) {
            jsonDataFailed(_placement, "NewsFlash not configured");
            return;
        }

        // If we're already busy, save this for later
        if(!busy) {

            // invalid placement scenario
            if (_placement.compareTo("") == 0) {
                // An empty placement fails before busy is set.
                jsonDataFailed(_placement, "Placement string is empty");
                return;
            }
            // The request now owns the shared state: placement, the progress counter and
            // loadImages are reset for it, and busy stays set until a completion or failure
            // callback.
            busy = true;
            placement = _placement;
            itemsDownloaded = 0;
            loadImages = false;

            // The worker thread stores each response here under the placement.
            if (placementData == null) {
                placementData = new HashMap<String, String>();
            }
            try
            {
                // gameParams is read as a query string. A pair without '=' reads as a key with an
                // empty value.
                Map<String, String> gameParamMap = splitQuery(gameParams);
                //should we clear cache
                boolean clearCache = false;
                // Only the exact value "true" turns on clear_cache, load_images or clear_all; any
                // other value counts as false.
                if(gameParamMap.containsKey("clear_cache")) {
                    clearCache = gameParamMap.get("clear_cache").contentEquals("true");
                }

                if(clearCache) {
                    NativeAdManager.getInstance().clearNativeAdCache(_placement);
                }

                //should we load the images for this call
                if(gameParamMap.containsKey("load_images")) {
                    loadImages = gameParamMap.get("load_images").contentEquals("true");
                }
                //should we clear all native ads
                boolean clearAll = false;
                if(gameParamMap.containsKey("clear_all")) {
                    clearAll = gameParamMap.get("clear_all").contentEquals("true");
                }

                if(clearAll){
                    NativeAdManager.getInstance().clearAllNativeAds();
                }

                // gameName is set before the close graphic is chosen below, which builds its
                // drawable name from it.
                if(gameParamMap.containsKey("game")){
                    gameName = gameParamMap.get("game");
                }
            }
            catch(Exception e)
            {
                // A parse error is logged and the request goes on with whatever flags were read
                // before it.
                log(1, LOG_TAG, "error in requestJsonData: " + e.getMessage());
            }

            // setup the default buttons
            if (closeBtn == null){
                setDefaultCloseGraphic();
            }

            // bundles the json, image, and icon data into a single object for easy retrieval
            NativeAdPlacement naPlacement = NativeAdManager.getInstance().getNativeAdPlacement(_placement);
            // Without a stored placement the data comes from the server; with one, only the images
            // may still be needed.
            if (naPlacement == null) {

                // Start a worker thread to fetch the ad data
                if ( activity == null )
                {
                    log( 1, LOG_TAG, "Error: Activity is null, make sure you properly initialized NewsFlash" );
                    jsonDataFailed(_placement, "null activity");
                }
                else
                {
                    // The AsyncTask is created and started on the UI thread, where its
                    // onPostExecute also runs.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            AsyncAdURLGetter workerThread = new AsyncAdURLGetter();
                            workerThread.execute(placement, gameParams);
                        }
                    });
                }

            }
            // We already have a json ad loaded from before (maybe we havent started the image download or its in process)
            else
            {
                // check if we want to load images with this and if we HAVE images in this placement
                if (loadImages && !naPlacement.areImagesLoaded()) {
                    // Loads images for the stored placement when asked and not yet loaded;
                    // otherwise the request completes at once, which clears busy and replays any
                    // queued request.
                    naPlacement.loadImages(gameParams);
                }
                // We don't want to load images or they're already loaded, return that its done
                else {
                    imageDataDownloadComplete(_placement);
                }
            }
        }
        else {
            log( 2, LOG_TAG, "NewsFlash busy, adding request to up next");
            // Only one request can wait: a newer one replaces the held one after a logged warning,
            // and the empty-placement check is deferred until it is replayed.
            if (nextUp != null) {
                log( 1, LOG_TAG, "Waring: dropping nextUp request: " + nextUp.first + " for request: " + _placement);
            }
            nextUp = new Pair<>(_placement, gameParams);
        }
    }

    public static void setDelegate(NewsFlashDelegate _delegate) {
        delegate = _delegate;
    }

    public static NewsFlashDelegate getDelegate(){
        return delegate;
    }

    public static String getCurrentPlacement() {
        return placement;
    }

    public static void setBaseURL(String _baseURL) {
        baseURL = _baseURL;
    }

    public static void setAssetURL(String _assetURL) {
        assetURL = _assetURL;
    }

    public static Activity getActivity() { return activity; }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////                callbacks                                                               ////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static NativeAd getNativeAd( String placementName, int index )
    {
        // Returns null for an unknown placement; otherwise the placement decides the result for
        // the index.
        log(3, LOG_TAG, "getNativeAd: " + placementName);
        NativeAdPlacement placement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if (placement == null){
            return null;
        }
        return placement.getNativeAd(index);
    }

    public static NativeAd getNativeAdById( String placementName, int id) {
        // Null when the placement is unknown or holds no ads; otherwise the lookup by id is the
        // placement's.
        log(3, LOG_TAG, "getNativeAd: " + placementName);
        NativeAdPlacement placement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if (placement == null){
            return null;
        }

        if(placement.getNativeAds().size() == 0){
            return null;
        }
        return placement.getAdById(id);
    }

    public static void handleIntent(String intent) {
        // Clears busy so later requests start at once, then passes the intent string to the
        // delegate; unlike the completion callbacks it does not replay nextUp.
        log(3, LOG_TAG, "handleIntent " + intent);
        busy = false;
        if ( delegate != null ) {
            delegate.onHandleIntent(intent);
        }
    }

    public static void jsonDataFailed(String placement, String description) {
        // Notifies the delegate, marks any stored placement as not loaded, then clears busy and
        // replays nextUp. When called from AsyncAdURLGetter.doInBackground, all of this, including
        // the delegate call and the replay, runs on the worker thread.
        log(1, LOG_TAG, "jsonDataFailed for " + placement + " with error: " + description);
        if ( delegate != null ) {
            delegate.onJsonDataFailed(placement, description);
        }

        NativeAdPlacement naPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placement);
        if (naPlacement != null) {
            naPlacement.setLoaded(false);
        }

        // unset busy so we can make new ad requests
        busy = false;
        checkNextRequest();
    }

    public static void imageDataDownloadComplete(String placement){
        // Marks the placement loaded and notifies the delegate before clearing busy, so a request
        // made inside the callback is queued into nextUp and then replayed here.
        log(3, LOG_TAG, "imageDataDownloadComplete for " + placement);

        NativeAdPlacement naPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placement);
        if (naPlacement != null) {
            naPlacement.setLoaded(true);
        }

        if ( delegate != null ) {
            delegate.onImageDataDownloadComplete(placement);
        }

        // unset busy so we can make new ad requests
        busy = false;
        checkNextRequest();
    }

    public static void jsonDataDownloaded(String placement) {
        // Called from the worker thread after the response is stored and before the download
        // window is chosen.
        log(3, LOG_TAG, "jsonDataDownloaded for " + placement);
        if ( delegate != null ) {
            delegate.onJsonDataDownloaded(placement);
        }
    }

    // If you tried to make an ad request while a previous one was in progress
    public static void checkNextRequest(){
        // nextUp is cleared before the replay so requestJsonData handles it as a new request.
        if (nextUp != null) {
            String holdPlacement = nextUp.first;
            String holdGameParams = nextUp.second;
            nextUp = null;

            requestJsonData(holdPlacement, holdGameParams);
        }
    }

    public static void imageDataDownloaded(String placement) {
        // The reported index is the item that just finished. With startDownloadIndex 2 and
        // itemsToDownload 3, the calls report 2, 3 and 4, queueing 3 and 4 in between, and the
        // third call completes the request.
        int download_index = startDownloadIndex + itemsDownloaded;
        ++itemsDownloaded;
        if ( delegate != null ) {
            delegate.onImageDataDownloaded(placement, download_index);
        }
        log(3, LOG_TAG, "imageDataDownloaded for " + placement + ":  (" + itemsDownloaded + " of " + itemsToDownload + ")");
        if (itemsDownloaded >= itemsToDownload) {
            imageDataDownloadComplete(placement);
        }
        else {
            ++download_index;
            queueNativeAd(download_index);
        }
    }

    public static void imageDataFailed(String placementName, String description) {
        // A failed item still counts toward the window, so the chain goes on to the next index
        // instead of stopping; the reported index matches the one imageDataDownloaded would give.
        int download_index = startDownloadIndex + itemsDownloaded;
        ++itemsDownloaded;
        if ( delegate != null ) {
            delegate.onImageDataFailed(placementName, download_index, description);
        }
        log(2, LOG_TAG, "imageDataFailed for " + placementName + ":  (" + itemsDownloaded + " of " + itemsToDownload + ")");
        if (itemsDownloaded >= itemsToDownload) {
            imageDataDownloadComplete(placementName);
        }
        else {
            ++download_index;
            queueNativeAd(download_index);
        }
    }

    public static String getFirstIcon(String placementName)
    {
        // An unknown placement or a missing first ad throws inside the try and gives null.
        try {
            NativeAdPlacement placement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
            NativeAd ad = placement.getNativeAd(0);
            return ad.getIconFilePath();
        }
        catch (Exception e)
        {
            log(1, LOG_TAG, "Error occurred when trying to get first ad icon: " + e.getMessage());
        }
        return null; // We didnt have any ads to return or an error occurred
    }

    //////////////////////////////////
    //           custom NewsFlash grpahic loader
    //////////////////////////////////

    private static void queueNativeAd(int index) {
        // Parses the stored response for the current placement again and builds the ad at index.
        // Any exception, such as a missing title or body, is passed to imageDataFailed, which
        // moves on to the next index, so a run of bad items is skipped with one call nested inside
        // another.
        log(3, LOG_TAG, "queueNativeAd for " + placement + " and index: " + index);
        try {
            // Kept set because this is also reached from the download callbacks.
            busy = true;
            String startJsonData = placementData.get(placement);
            JSONArray jsonArray = new JSONArray(startJsonData);
            // Reached when the window runs past the array, or when a start equal to the item count
            // left an empty window.
            if (index >= jsonArray.length()) {
                imageDataDownloadComplete(placement);
            } else {
                JSONObject jsonModel = jsonArray.getJSONObject(index);

                HashMap<String, Object> advertiserData = new HashMap<>();
                String json_extra_data = "";
                String video_url = "";
                String call_to_action = "";
                String image_checksum = null;
                String icon_checksum = null;

                //Check json object to see if it has advertiser data
                if (jsonModel.has("advertiser_data")) {

                    // The whole advertiser_data object is also kept as nested maps and lists; the
                    // report methods look up report_params and click_url there.
                    JSONObject jsonAdvertiserData = jsonModel.getJSONObject("advertiser_data");

                    advertiserData = jsonToMap(jsonAdvertiserData);

                    if (jsonAdvertiserData.has("extra_data")) {
                        json_extra_data = jsonAdvertiserData.getString("extra_data");
                    }
                    if (jsonAdvertiserData.has("video")) {
                        JSONObject videoData = jsonAdvertiserData.getJSONObject("video");
                        if (videoData.has("url")) {
                            video_url = videoData.getString("url");
                        }
                    }
                    if (jsonAdvertiserData.has("call_to_action")) {

                        call_to_action = jsonAdvertiserData.getString("call_to_action");
                    }
                    if (jsonAdvertiserData.has("image_checksum")) {
                        image_checksum = jsonAdvertiserData.getString("image_checksum");
                        if (image_checksum == null) {
                            image_checksum = "0";
                        }
                    }
                    if (jsonAdvertiserData.has("icon_checksum")) {
                        icon_checksum = jsonAdvertiserData.getString("icon_checksum");
                        if (icon_checksum == null) {
                            icon_checksum = "0";
                        }
                    }

                }

                // Checksums missing from the data become "0", so createNativeAd never receives
                // null for them.
                if(image_checksum == null){
                    image_checksum = "0";
                }

                if (icon_checksum == null){
                    icon_checksum = "0";
                }

                String assetImageJsonData = "";
                String assetIconJsonData = "";

                if (jsonModel.has("image_url")) {

                    assetImageJsonData = jsonModel.getString("image_url");
                    // An empty url stays "" and gets no prefix; otherwise "a.png" becomes assetURL
                    // followed by "a.png".
                    if (assetImageJsonData == null || assetImageJsonData.contentEquals("")) {
                        assetImageJsonData = "";
                    }
                    else {
                        assetImageJsonData = assetURL + assetImageJsonData;
                    }
                }
                if (jsonModel.has("icon_url")) {
                    assetIconJsonData = jsonModel.getString("icon_url");
                    if (assetIconJsonData == null || assetIconJsonData.contentEquals("")) {
                        assetIconJsonData = "";
                    }
                    else {
                        assetIconJsonData = assetURL + assetIconJsonData;
                    }
                }

                // Example: {"title":"T","body":"B","image_url":"a.png"} gives image assetURL +
                // "a.png", icon "", an empty call to action, video and extra data, and checksums
                // "0".
                NativeAdManager.getInstance().createNativeAd(placement, jsonModel.getString("title"), jsonModel.getString("body"),
                        assetImageJsonData, assetIconJsonData, call_to_action, advertiserData, video_url,
                        json_extra_data, image_checksum, icon_checksum);
            }
        }
        catch(Exception e) {
            log(1, LOG_TAG, "queueNativeAd: " + e.getMessage());
            imageDataFailed(placement, e.getMessage());
        }
    }

    /**
     * False for an unknown placement as well as one not yet loaded; imageDataDownloadComplete sets
     * the flag and jsonDataFailed clears it.
     */
    public static boolean isPlacementLoaded(String _placement) {
        NativeAdPlacement naPlacement = NativeAdManager.getInstance().getNativeAdPlacement(_placement);

        if (naPlacement != null) {
            return naPlacement.isLoaded();
        }

        return false;
    }

    public static String getNativePlacementJson(String placementName) {
        // Returns "" when the placement is unknown.
        log(3, LOG_TAG, "getNativePlacementJson: " + placementName);
        String returnString = "";
        NativeAdPlacement naPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if (naPlacement != null) {
            returnString = naPlacement.getJsonRepresentation();
        }
        return returnString;
    }

    @Deprecated
    public static byte[] getNativeMainImgData( String placementName, int index) {
        // Returns null when the placement is unknown; otherwise the placement supplies the bytes
        // for the index.
        log(3, LOG_TAG, "getNativeMainImgData: " + placementName + " for index: " + index);
        byte[] returnBytes = null;
        NativeAdPlacement naPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if (naPlacement != null) {
            returnBytes = naPlacement.getMainImgData(index);
        }
        return returnBytes;
    }

    @Deprecated
    public static byte[] getNativeIconImgData( String placementName, int index) {
        // Returns null when the placement is unknown; otherwise the placement supplies the icon
        // bytes for the index.
        log(3, LOG_TAG, "getNativeIconImgData: " + placementName + " for index: " + index);
        byte[] returnBytes = null;
        NativeAdPlacement naPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if (naPlacement != null) {
            returnBytes = naPlacement.getIconImgData(index);
        }
        return returnBytes;
    }

    //////////////////////////////////
    //           graphic overrides
    //////////////////////////////////

    public static void setCloseGraphic(Drawable img){
        // A null image is stored too, after a warning; the next requestJsonData then looks up the
        // default again, since it checks for null.
        if (img == null){
            log( 2, LOG_TAG, "Warning: Setting NewsFlash Closing Graphic to null");
        }
        closeBtn = img;
    }

    private static void setDefaultCloseGraphic() {
        // Tries a drawable named from gameName, "puzzle" giving "puzzle_newsflash_close", then
        // falls back to "cross_promo_newsflash_close". getIdentifier returns 0 for a missing name
        // and getDrawable then throws Resources.NotFoundException, which moves on to the next
        // choice; if neither exists, closeBtn stays unchanged.
        String gameName = NewsFlash.getGameName();
        String graphicID = gameName+"_newsflash_close";
        int id = activity.getApplicationContext().getResources().getIdentifier(graphicID,"drawable", activity.getApplicationContext().getPackageName());
        try{
            NewsFlash.setCloseGraphic(ContextCompat.getDrawable(activity.getApplicationContext(), id));
        }
        catch (Resources.NotFoundException e){
            log( 2, LOG_TAG, "Warning: no specific close button for this game");
            try{
                int default_id = activity.getApplicationContext().getResources().getIdentifier("cross_promo_newsflash_close","drawable", activity.getApplicationContext().getPackageName());
                NewsFlash.setCloseGraphic(ContextCompat.getDrawable(activity.getApplicationContext(), default_id));
            }
            catch (Resources.NotFoundException defaultException){
                log( 2, LOG_TAG, "Warning: Default Close button not found");
            }
        }
    }

    public static Drawable getCloseGraphic(){
        // Null until a graphic is set or found.
        return closeBtn;
    }

    //Video to show for Native ad
    public static void showVideoForAd(final NativeAd nad){

        // Every failure below is reported through the delegate, so without it the call only logs.
        // The checks then run in order: configured, ad present, activity present, each failing
        // through onShowFailed.
        if(delegate == null){
            //If the delegate is null, reporting won't work so we cannot load it
            log( 1, LOG_TAG, "Error in showVideoForAd. Delegate not set");
            return;
        }
        if(!isNewsFlashConfigured){
            JSONObject failedReport = new JSONObject();
            try{failedReport.put("reason",  "showVideoForAd: NewsFlash is not configured");}
            catch(Exception e) { log( 1, LOG_TAG, "Error adding showFailed reason in showVideoForAd. delegate not set"); }
            log( 1, LOG_TAG, "Error: showVideoForAd: NewsFlash is not configured");
            delegate.onShowFailed("NETWORK_NOT_READY", failedReport);
            return;
        }

        if(nad == null){
            JSONObject failedReport = new JSONObject();
            try{failedReport.put("reason",  "showVideoAd Call NativeAd was null");}
            catch(Exception e) { log( 1, LOG_TAG, "Error adding showFailed reason in showVideoForAd. No native Ads Found"); }
            delegate.onShowFailed("NETWORK_SHOW_FAILED", failedReport);
            return;
        }

        log(3, LOG_TAG, "showVideoAd: " + nad.getPlacementName() );
        // currentAd is set before the activity check, so a failed show still leaves this ad as the
        // current one.
        currentAd = nad;

        if(activity == null){
            JSONObject failedReport = new JSONObject();
            try{failedReport.put("reason",  "showVideoForAd: NewsFlash activity is null");}
            catch(Exception e) { log( 1, LOG_TAG, "Error adding showFailed reason in showVideoForAd. Activity is null"); }
            log( 1, LOG_TAG, "Error: showVideoForAd: NewsFlash is not configured");
            delegate.onShowFailed("NETWORK_SHOW_FAILED", failedReport);
            return;
        }
        // The skip time comes from "video_skip_time" in the ad's extra data; missing or unparsable
        // extra data, or a bad value, leaves it 0.
        long desiredSkipTime = 0;
        try{
            JSONObject video_data = new JSONObject(nad.getExtraData());
            if(video_data.has("video_skip_time")){
                desiredSkipTime = video_data.getLong("video_skip_time");
            }
        }
        catch(Exception e){ }
        final long skipTime = desiredSkipTime;
        //Play the video on the UI thread
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Runs on the UI thread and receives only the skip time.
                YouTubeWrapper wrapper = new YouTubeWrapper();
                wrapper.playVideo(skipTime);
            }
        });

    }

    //ListView mode
    public static void showNativeAdList(String _placement) {
        // Builds the list view from the stored activity and delegate for this placement and passes
        // null to show.
        log(3, LOG_TAG, "showNativeAdList for " + _placement);
        ListViewSelectFeature lvsf = new ListViewSelectFeature(activity, _placement, delegate, true);
        lvsf.show(null);
    }

    //End Card mode (native ad show mode)
    //suggested display mode
    public static void showNativeCardForAd(NativeAd ad) {
        // Uses the placement field of the last request, not the ad's own placement. A custom
        // layout name comes from "android_layout" in the ad's extra data; without it, or on a
        // parse error, the layout keeps its default.
        log(3, LOG_TAG, "showNativeCardForAd for " + placement);
        if(ad != null) {
            FullScreenLayout fs = new FullScreenLayout(activity, placement, delegate, true);
            //Load the custom android layout if desired
            try {
                JSONObject json = new JSONObject(ad.getExtraData());
                if (json.has("android_layout")) {
                    fs.setLayoutName(json.getString("android_layout"));
                }
            } catch (Exception e) {
                log(3, LOG_TAG, "Exception caught when finding a custom layout name in showNativeCardForAd");
            }
            fs.show(ad);
        }
        else{
            log(2, LOG_TAG, "Native ad is null when showing end card");
        }
    }

    //Feature mode
    public static void showFeature(NativeAd ad) {
        // Like showNativeCardForAd it uses the last request's placement, but it passes the ad to
        // show without a null check.
        log(3, LOG_TAG, "showFeature for " + placement);
        FeatureView fv = new FeatureView(activity, placement, delegate, true);
        fv.show(ad);
    }

    //Report impression for nativeads

    public static void reportNativeAdImpression( final int index, final String myPlacement )
    {
        // Posts only when the ad exists and its advertiser data has report_params. That value is a
        // query string, and reportingURL + "?" turns it into a URL so splitQuery can take its
        // query. Example: "ad=7&c=x" posts {ad=7, c=x, action=impression}, any "action" in
        // report_params being overwritten. Errors, including a non-string report_params, are only
        // logged.
        log(3, LOG_TAG, "reportNativeAdImpression for " + myPlacement + " with id: " + index);
        NativeAd ad = NativeAdManager.getInstance().getNativeAd(index,myPlacement);
        if(ad != null && ad.getAdvertiserData().containsKey("report_params"))
        {
            try {
                String imp_params = (String) ad.getAdvertiserData().get("report_params");
                Map<String, String> parm = splitQuery(new URL(reportingURL + "?" + imp_params));
                HashMap<String, Object> data = new HashMap<>();
                for(Map.Entry<String, String> entry: parm.entrySet()){
                    data.put(entry.getKey(), entry.getValue());
                }
                data.put("action","impression");
                NativeAdManager.SendPostRequest jsonRequest = new NativeAdManager.SendPostRequest(reportingURL);
                jsonRequest.execute(data);
            }
            catch(Exception e)
            {
                log(1, LOG_TAG, "reportNativeAdImpression: " + e.getMessage());
            }
        }
    }

    //Report click for native ads
    public static void reportNativeAdClick( final int index, final String myPlacement )
    {
        log(3, LOG_TAG, "reportNativeAdClick for " + myPlacement + " with id: " + index);
        // Reporting and opening the click target are independent: click_url is handled even when
        // report_params is missing or its post fails.
        NativeAd ad = NativeAdManager.getInstance().getNativeAd(index,myPlacement);
        if(ad != null){
            if(ad.getAdvertiserData().containsKey("report_params"))
            {
                try {
                    String click_params = (String) ad.getAdvertiserData().get("report_params");
                    Map<String, String> parm = splitQuery(new URL(reportingURL + "?" + click_params));
                    HashMap<String, Object> data = new HashMap<>();
                    for(Map.Entry<String, String> entry: parm.entrySet()){
                        data.put(entry.getKey(), entry.getValue());
                    }
                    data.put("action", "click");
                    NativeAdManager.SendPostRequest jsonRequest = new NativeAdManager.SendPostRequest(reportingURL);
                    jsonRequest.execute(data);
                } catch (Exception e) {
                    log(1, LOG_TAG, "reportNativeAdClick: " + e.getMessage());
                }
            }

            if(ad.getAdvertiserData().containsKey("click_url")){
                String click_url = String.valueOf(ad.getAdvertiserData().get("click_url"));
                // A click_url starting with "bbb" goes to handleIntent for the delegate; any other
                // value opens through an ACTION_VIEW intent, and a missing handler is logged.
                if (click_url.startsWith("bbb")) {
                    handleIntent(click_url);
                }
                else {
                    try {
                        Uri webpage = Uri.parse(click_url);
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        if (activity != null) {
                            activity.startActivity(webIntent);
                        } else {
                            log(1, LOG_TAG, "reportNativeClick failed. Activty is null");
                        }
                    } catch (ActivityNotFoundException e) {
                        log(1, LOG_TAG, "Unable to call native ad intent: " + e.getMessage());
                    }
                }
            }
        }
    }

    //Report Delete for native ad
    public static void reportNativeAdDelete(final int index, final String myPlacement )
    {
        // Same flow as the impression report, but posted to deletingURL with action "delete".
        log(3, LOG_TAG, "reportNativeAdImpression for " + myPlacement + " with id: " + index);
        NativeAd ad = NativeAdManager.getInstance().getNativeAd(index,myPlacement);
        if(ad != null && ad.getAdvertiserData().containsKey("report_params"))
        {
            try {
                String delete_params = (String) ad.getAdvertiserData().get("report_params");
                Map<String, String> parm = splitQuery(new URL(deletingURL + "?" + delete_params));
                HashMap<String, Object> data = new HashMap<>();
                for(Map.Entry<String, String> entry: parm.entrySet()){
                    data.put(entry.getKey(), entry.getValue());
                }
                data.put("action","delete");
                NativeAdManager.SendPostRequest jsonRequest = new NativeAdManager.SendPostRequest(deletingURL);
                jsonRequest.execute(data);
            }
            catch(Exception e)
            {
                log(1, LOG_TAG, "reportNativeAdImpression: " + e.getMessage());
            }

        }
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////                private methods                                                         ////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static class AsyncAdURLGetter extends AsyncTask<String, Void, JSONObject> {

        /**
         * Runs on a worker thread: sends one form POST to baseURL, reads the whole response and
         * requires a non-empty JSON array. The raw text is stored and jsonDataDownloaded fires
         * before the window is set, so a non-numeric start or range fails the request after the
         * data is already stored. Failures report through jsonDataFailed and return null; the
         * first array element is returned only as a success signal for onPostExecute.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try
            {
                // Device fields are appended in a fixed order as key=value pairs, the first
                // without a leading '&'.
                String deviceParams = "";
                if ( !deviceParams.contains("androidID") ) {
                    deviceParams +=  "androidID=" + DeviceDataGrabber.getAndroidID();
                }
                if ( !deviceParams.contains("androidAdID") ) {
                    deviceParams +=  "&androidAdID=" +  DeviceDataGrabber.getAndroidAdvertisingID();
                }
                if ( !deviceParams.contains("gameVersion") ) {
                    deviceParams +=  "&gameVersion=" + DeviceDataGrabber.getGameVersionName();
                }
                if ( !deviceParams.contains("versionCode") ) {
                    deviceParams +=  "&versionCode=" + DeviceDataGrabber.getGameVersionCode();
                }
                if ( !deviceParams.contains("osVersion") ) {
                    deviceParams +=  "&osVersion=" + DeviceDataGrabber.getOSVersion();
                }
                if ( !deviceParams.contains("device") ) {
                    deviceParams += "&device=" + DeviceDataGrabber.getDevice();
                }
                if ( !deviceParams.contains("model") ) {
                    deviceParams += "&model=" + DeviceDataGrabber.getModel();
                }
                if ( !deviceParams.contains("lang") ) {
                    deviceParams += "&lang=" + DeviceDataGrabber.getLanguage();
                }
                if ( !deviceParams.contains("userLocation") ) {
                    deviceParams += "&userLocation=" + DeviceDataGrabber.getUserLocation();
                }
                log(3, LOG_TAG, "deviceParams: " + deviceParams);
                urlConnection = (HttpURLConnection) (new URL(baseURL)).openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                String gameParams = params[1];
                // The placement field is read here at run time, and params[0] is not used. An
                // empty gameParams or newsParams leaves an empty segment between '&' separators.
                String parameters = "placement=" + placement + "&" + gameParams + "&" + newsParams + "&" + deviceParams;

                log(3, LOG_TAG, "parameters : " + parameters);

                // Content-Length is the body's byte count in the default charset and is set before
                // the output stream is opened.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(parameters.getBytes().length));
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());

                out.writeBytes(parameters);
                out.flush();
                out.close();

                String res = "";
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                log(3, LOG_TAG, "Response: " + in);

                int responseCode = urlConnection.getResponseCode();
                if(responseCode != 200) {
                    jsonDataFailed(placement, "status code " + responseCode + " returned");
                    return null;
                }
                log(3, LOG_TAG, "Response: " + in);

                String lineBuffer;
                // Extract the data from the response buffer
                while ((lineBuffer = reader.readLine()) != null) {
                    res = res.concat(lineBuffer + "\n");
                }

                in.close();
                reader.close();

                log(4, LOG_TAG, "result: " + res);

                // A response that is not a JSON array throws into the catch below.
                JSONArray dataArray = new JSONArray(res);
                if (dataArray.length() == 0){
                    log( 1, LOG_TAG, "json data load failed");
                    jsonDataFailed(placement, "Response contained no data");
                    return null;
                }
                int itemCount = dataArray.length();
                JSONObject jObj = dataArray.getJSONObject(0);

                // The whole text, not just the first item, is stored, since queueNativeAd indexes
                // into it.
                placementData.put(placement, res);

                jsonDataDownloaded(placement);

                //// Check for special load parameters here:
                // check game params for "load_images" flag and set loadImages to it

                String startDownload = "";
                String rangeDownload = "";

                // start and range pick the window of items to fetch. With 10 items: start 3, range
                // 4 keeps 3 and 4; range 9 is cut to 7 because 3 + 9 passes 10; range -2 becomes
                // 10 and then 7; no range gives 10 - 3 = 7. A start beyond the array becomes the
                // last index, so start 12 gives index 9 and one item; start 10 is kept and gives 0
                // items, which completes at once.
                Map<String, String> gameParamMap = splitQuery(gameParams);

                //Check the parameter string we already have for "start" and "range"
                if(gameParamMap.containsKey("start")){
                    startDownload = gameParamMap.get("start");
                }
                if(gameParamMap.containsKey("range")){
                    rangeDownload = gameParamMap.get("range");
                }

                if(!startDownload.isEmpty()){
                    startDownloadIndex = Integer.parseInt(startDownload);
                }
                if(!rangeDownload.isEmpty()){
                    itemsToDownload = Integer.parseInt(rangeDownload);
                }

                // set defaults
                if (startDownload.isEmpty() || startDownloadIndex < 0){
                    startDownloadIndex = 0;
                }
                if (startDownloadIndex > dataArray.length()){
                    startDownloadIndex = dataArray.length() - 1;
                }

                if (rangeDownload.isEmpty() || itemsToDownload < 0 || itemsToDownload > itemCount) {
                    itemsToDownload = itemCount;
                }
                if ( rangeDownload.isEmpty() || (startDownloadIndex + itemsToDownload) > itemCount){
                    itemsToDownload = (itemCount - startDownloadIndex);
                }

                // loadImages is only raised here; requestJsonData already set it from the same
                // flag.
                if ( gameParamMap.containsKey("load_images") && gameParamMap.get("load_images").contentEquals("true")) {
                    log(3, LOG_TAG, "starting download of item " + startDownloadIndex + " with range of " + itemsToDownload);
                    loadImages = true;
                }

                return jObj;
            }
            catch ( Exception e ) {
                log(1, LOG_TAG, "Something happened when trying to get the ad URL: " + e);
                jsonDataFailed(placement, e.getMessage());
            }
            finally {
                // Disconnects on every path, including the early returns.
                if ( urlConnection != null ) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            log( 3, LOG_TAG, "onPostExecute");

            // Null means the failure was already reported from doInBackground, so nothing more
            // happens. Otherwise the chain starts at the window's first index, since
            // itemsDownloaded is 0 for a new request.
            if ( jsonObject != null ) {
                try {
                    queueNativeAd(startDownloadIndex + itemsDownloaded);
                }
                catch (Exception e) {
                    log(1, LOG_TAG, "error in post execute: " + e);
                    busy = false;
                    jsonDataFailed(placement, e.getMessage());
                    checkNextRequest();
                }
            }
        }
    }

    /**
     * The JSON null sentinel gives an empty map; any other object is converted deeply by toMap.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Converts recursively, nested objects to HashMaps and arrays to Lists; strings, numbers,
     * booleans and JSONObject.NULL are kept as they are. Key order is not kept.
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps element order and converts nested arrays and objects the same way as toMap.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * A null URL, or one without a query, gives an empty map because getQuery returns null then. A
     * URL ending in "?a=1&b=2" gives {a=1, b=2}; decoding happens in splitQuery(String).
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        if (url != null) {
            String _query = url.getQuery();
            query_pairs = splitQuery(_query);
        }
        return query_pairs;
    }

    /**
     * Pairs are split on '&', then on the first '=' only, so "a=b=c" gives key a with value "b=c".
     * Keys and values are URL-decoded as UTF-8, and a repeated key keeps its last value at the
     * position of its first. A pair without '=', including the single empty pair an empty string
     * splits into, is a key with an empty value. null gives an empty map.
     */
    public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        if (query != null) {
            // split drops trailing empty strings, so "a=1&" gives only a, while an empty pair at
            // the start or in the middle, as in "&a=1", adds an empty key with an empty value.
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx < 0) {
                    // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                    // malformed '%' escape; every caller here wraps the call in a catch for
                    // Exception.
                    query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
                    continue;
                }
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        }
        return query_pairs;
    }
}
