/*
 * Shows a native ad as a full-screen overlay added to the activity window's decor view. show
 * checks the ad, then on the UI thread builds resource names from layoutName, the orientation
 * string from getStringOrientation and a suffix, inflates the layout, and fills in the close
 * button and main image. The requested orientation is saved with NewsFlash and locked while the ad
 * is up. Most failure paths remove the overlay if it was added and restore the saved orientation.
 * Results go back through the delegate's onShowFailed or onShowSucceeded callbacks.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashAdDisplayer;
import com.dradavex.newsflash.NewsFlashDelegate;

import org.json.JSONObject;

public class FullScreenLayout extends NewsFlashAdDisplayer {

    public FullScreenLayout(){
        super();
        setLogTag("FullScreenLayout");
    }

    /**
     * isBaseView is kept by the base displayer and later decides whether the backdrop is made
     * transparent and how the close handler behaves.
     */
    public FullScreenLayout(Activity activity, String placementName, NewsFlashDelegate delegate, boolean isBaseView){
        super(activity, placementName, delegate, isBaseView);
        setLogTag("FullScreenLayout");
    }

    @Override
    public void setLayoutName(){
        // A switch on a null String throws NullPointerException, so the game name must be set
        // before this runs.
        switch (NewsFlash.getGameName()) {
            case "concert_kings":
                layoutName = "concertkings";
                break;
            default:
                layoutName = "fullscreenview";

        }
    }

    /**
     * Lets callers set any prefix. It must match existing resource names, because getIdentifier
     * returns 0 for names it cannot find.
     */
    public void setLayoutName(String _layoutName){
        layoutName = _layoutName;
    }

    @Override
    public void show(final NativeAd ad){
        NewsFlash.log(Log.DEBUG, LOG_TAG, "show");

        // When the base displayer's shared checks report an error, show stops before touching the
        // ad.
        if (checkForDefaultShowErrors()) {
            return;
        }
        // A null ad is reported as NETWORK_SHOW_FAILED with a reason, and nothing is drawn.
        if (ad == null) {
            JSONObject errorJSON = new JSONObject();
            try {
                errorJSON.put("reason", "showNativeAd Call No Native Ads Found");
            } catch (Exception exception) {
                NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
            }
            delegate.onShowFailed("NETWORK_SHOW_FAILED", errorJSON);
            return;
        }

        // currentAd is set before the UI-thread work, so it holds this ad even if the display
        // later fails.
        currentAd = ad;
        // View changes must run on the UI thread, so show returns before the overlay exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every id follows the pattern prefix_orientation_suffix. The root layout and
                    // the background view share the "_native" name, one looked up as a layout and
                    // one as an id.
                    final int layoutIdentifier = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_native", "layout", activity.getApplicationContext().getPackageName());
                    final int background = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_native", "id", activity.getApplicationContext().getPackageName());
                    final int closeBtn = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
                    final int mainImg = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_mainImg", "id", activity.getApplicationContext().getPackageName());
                    final int actionBtn = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_actionBtn", "id", activity.getApplicationContext().getPackageName());
                    final int backdrop = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_backdrop", "id", activity.getApplicationContext().getPackageName());

                    // The orientation is saved before locking so that the failure paths and the
                    // close handler, which is given currentOrientation, can restore it.
                    int currentOrientation = activity.getRequestedOrientation();
                    NewsFlash.setUnlockedOrentation(currentOrientation);
                    lockOrientation(activity);

                    final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                    View inflatedView = inflateView(layoutIdentifier, rootView);

                    // When inflation fails, only the orientation is restored; this method makes no
                    // delegate call.
                    if(inflatedView == null) {
                        activity.setRequestedOrientation(currentOrientation);
                        return;
                    }

                    try {
                        // If addView throws, the failure is reported as NETWORK_EXCEPTION with the
                        // message and ad id, and the view is removed.
                        rootView.addView(inflatedView);
                    }  catch (Exception exception) {
                        NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: " + exception.getMessage());

                        JSONObject errorJSON = new JSONObject();
                        try {
                            errorJSON.put("exception", exception.getMessage());
                            errorJSON.put("id", String.valueOf(ad.getUniqueId()));
                        } catch (Exception jsonException) {
                            NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show");

                        }
                        delegate.onShowFailed("NETWORK_EXCEPTION", errorJSON);
                        if (inflatedView != null) {
                            rootView.removeView(inflatedView);
                        }
                        activity.setRequestedOrientation(currentOrientation);

                        return;
                    }

                    // Overlays that are not base views get a fully transparent backdrop.
                    if (!isBaseView) {
                        setAlpha(backdrop, 0f);
                    }

                    // The close button and the main image must both load. If either fails, the
                    // overlay is removed and the orientation restored, with no delegate call here.
                    if (!setCloseButtonImg(closeBtn, null, true)) {
                        if (inflatedView != null) {
                            rootView.removeView(inflatedView);
                        }
                        activity.setRequestedOrientation(currentOrientation);

                        return;
                    }

                    if (!setImage(mainImg, ad.getMainFilePath(), ad)) {
                        if (inflatedView != null) {
                            rootView.removeView(inflatedView);
                        }
                        activity.setRequestedOrientation(currentOrientation);

                        return;
                    }

                    // Image-only ads report their impression right away
                    if (ad.getVideoUrl() == null || ad.getVideoUrl().isEmpty()) {
                        NewsFlash.reportNativeAdImpression(ad.getUniqueId(), ad.getPlacementName());
                        JSONObject showJSON = new JSONObject();
                        try {
                            showJSON.put("id", String.valueOf(ad.getUniqueId()));
                        } catch (Exception jsonException) {
                            NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
                        }
                        delegate.onShowSucceeded("NETWORK_SHOW", showJSON);
                    }
                    setCloseButtonClick(closeBtn, background, isBaseView, currentOrientation, ad);
                    // The action button is wired only when the advertiser data has "click_url";
                    // otherwise it is made unclickable. findViewById finds it because the overlay
                    // sits in the activity's decor view.
                    if (ad.getAdvertiserData().containsKey("click_url")) {
                        setActionNativeAdClick(actionBtn, background, true, currentOrientation, ad);
                    } else {
                        Button actionBtnView = activity.findViewById(actionBtn);
                        actionBtnView.setClickable(false);
                    }

                    // The ad is recorded globally and linked to its view only after every setup
                    // step above has succeeded.
                    NewsFlash.currentAd = ad;
                    ad.setAdView(inflatedView);

                } catch (Exception ex) {
                    // Any other exception thrown during setup is only logged at debug level.
                    NewsFlash.log(Log.DEBUG, LOG_TAG, "Uncaught error: " + ex.getMessage());
                }
            }

        });

    }

}
