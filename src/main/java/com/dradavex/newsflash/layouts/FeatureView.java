/*
 * Shows a native ad as a full-screen feature card, built from a layout chosen by layoutName and
 * the current orientation. show checks its preconditions, then on the UI thread locks orientation,
 * inflates and attaches the card, and fills its images, texts and button. Only after that does it
 * report an impression and a successful show and wire the close and action buttons. Every failing
 * step restores the requested orientation saved before locking, and each failure after attaching
 * also removes the card.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashAdDisplayer;
import com.dradavex.newsflash.NewsFlashDelegate;

import org.json.JSONObject;

public class FeatureView extends NewsFlashAdDisplayer {
    public FeatureView() {
        setLogTag("FeatureView");
    }

    public FeatureView(Activity activity, String placement, NewsFlashDelegate delegate, boolean isBaseView) {
        super(activity, placement, delegate, isBaseView);
        setLogTag("FeatureView");
    }

    @Override
    public void setLayoutName() {
        // Prefix of every resource name that show looks up.
        layoutName = "featureview";
    }

    /**
     * currentAd must be non-null; a null ad is reported as NETWORK_SHOW_FAILED without touching
     * the screen.
     */
    @Override
    public void show(final NativeAd currentAd) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "show");
        // Returns at once when the base class check reports a problem.
        if (checkForDefaultShowErrors()) {
            return;
        }

        if (currentAd == null) {
            JSONObject failedData = new JSONObject();
            try { failedData.put("reason", "showNativeAd Call No Native Ads Found"); } catch (Exception e) { NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found"); }
            delegate.onShowFailed("NETWORK_SHOW_FAILED", failedData);
            return;
        }

        // setCloseButtonImg reads the ad from the field.
        this.currentAd = currentAd;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Each id joins layoutName, the orientation string and a suffix with
                    // underscores; for an orientation string o the layout is featureview_o_native
                    // and the close button featureview_o_closeBtn. A name that does not exist
                    // resolves to 0.
                    int nativeLayoutId = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_native", "layout", activity.getApplicationContext().getPackageName());
                    int rootId = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_native", "id", activity.getApplicationContext().getPackageName());
                    int closeButtonId = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
                    int imageViewId = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_mainImg", "id", activity.getApplicationContext().getPackageName());
                    int actionButtonId = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_actionBtn", "id", activity.getApplicationContext().getPackageName());
                    int titleTextId = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_title", "id", activity.getApplicationContext().getPackageName());
                    int subtextTextId = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_description", "id", activity.getApplicationContext().getPackageName());
                    int iconId = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_iconImg", "id", activity.getApplicationContext().getPackageName());
                    int backdropId = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_backdrop", "id", activity.getApplicationContext().getPackageName());

                    // The requested orientation before locking goes to NewsFlash, is restored by
                    // each failure path below and is passed to the click handlers.
                    int defaultOrientation = activity.getRequestedOrientation();
                    NewsFlash.setUnlockedOrentation(defaultOrientation);
                    lockOrientation(activity);

                    ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                    ViewGroup rootView = (ViewGroup) decorView.getRootView();

                    // A null view means inflation failed; nothing is attached yet, so only the
                    // orientation is restored.
                    View nativeView = inflateView(nativeLayoutId, rootView);
                    if (nativeView == null) {
                        activity.setRequestedOrientation(defaultOrientation);
                        return;
                    }

                    try {
                        // Attaching is the one step whose failure this method reports itself, as
                        // NETWORK_EXCEPTION with the ad id.
                        rootView.addView(nativeView);
                    } catch (Exception e) {
                        NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: " +e.getMessage());
                        JSONObject failedData = new JSONObject();
                        try {
                            failedData.put("exception", e.getMessage());
                            failedData.put("id", String.valueOf(currentAd.getUniqueId()));
                        } catch (Exception eInner) { NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show"); }
                        delegate.onShowFailed("NETWORK_EXCEPTION", failedData);
                        if (nativeView != null) { rootView.removeView(nativeView); }
                        activity.setRequestedOrientation(defaultOrientation);
                        return;
                    }

                    // Only a card that is not the base view gets a fully transparent backdrop.
                    if (!isBaseView) { setAlpha(backdropId, 0); }
                    // Each set step returns false on failure; the card is then removed,
                    // orientation restored, and none of the later steps run.
                    if (!setCloseButtonImg(closeButtonId, null, true)) {
                        if (nativeView != null) {
                            rootView.removeView(nativeView);
                        }
                        activity.setRequestedOrientation(defaultOrientation);
                        return;
                    }


                    if (!setImage(imageViewId, currentAd.getMainFilePath(), currentAd)) {
                        if (nativeView != null) {
                            rootView.removeView(nativeView);
                        }
                        activity.setRequestedOrientation(defaultOrientation);
                        return;
                    }

                    if (!setFieldText(titleTextId, currentAd.getTitleText(), currentAd)) {
                        if (nativeView != null) {
                            rootView.removeView(nativeView);
                        }
                        activity.setRequestedOrientation(defaultOrientation);
                        return;
                    }

                    if (!setFieldText(subtextTextId, currentAd.getMainText(), currentAd)) {
                        if (nativeView != null) {
                            rootView.removeView(nativeView);
                        }
                        activity.setRequestedOrientation(defaultOrientation);
                        return;
                    }

                    if (!setButtonText(actionButtonId, currentAd.getActionText(), currentAd)) {
                        if (nativeView != null) {
                            rootView.removeView(nativeView);
                        }
                        activity.setRequestedOrientation(defaultOrientation);
                        return;
                    }

                    if (!setImage(iconId, currentAd.getIconFilePath(), currentAd)) {
                        if (nativeView != null) {
                            rootView.removeView(nativeView);
                        }
                        activity.setRequestedOrientation(defaultOrientation);
                        return;
                    }

                    // Impression and success are reported only after every field is set, so a
                    // partly filled card is never counted as shown.
                    NewsFlash.reportNativeAdImpression(currentAd.getUniqueId(), currentAd.getPlacementName());
                    JSONObject showSuccededData = new JSONObject();
                    try { showSuccededData.put("id", String.valueOf(currentAd.getUniqueId())); } catch (Exception e) { NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found"); }
                    delegate.onShowSucceeded("NETWORK_SHOW", showSuccededData);

                    // Wired only after the success report, so a card torn down by a failed step
                    // above never gets click handlers.
                    setCloseButtonClick(closeButtonId, rootId, isBaseView, defaultOrientation, currentAd);
                    setActionNativeAdClick(actionButtonId, rootId, true, defaultOrientation, currentAd);
                } catch (Exception e) { NewsFlash.log(Log.DEBUG, LOG_TAG, "Uncaught error: " +e.getMessage()); }
            }
        });
    }
}
