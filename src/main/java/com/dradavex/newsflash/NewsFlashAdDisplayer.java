/*
 * Base class for native ad cards drawn into an Activity: subclasses override setLayoutName and
 * show, and call the helpers here to inflate a layout, fill views found by id, and wire their
 * clicks. The instance state shared by these helpers is the activity, the delegate, currentAd and
 * LOG_TAG. Any helper that fails builds a small JSON payload and reports it through
 * delegate.onShowFailed. Close and action clicks remove the card view, apply the orientation value
 * given at setup, clear NewsFlash.currentAd and call onDismissed. The delegate must be non-null
 * before any helper runs, and checkForDefaultShowErrors is the guard for that and for the other
 * show preconditions.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradavex.newsflash.layouts.layoutcomponents.AdjustableTextView;

import org.json.JSONObject;

public class NewsFlashAdDisplayer {

    protected Activity activity = null;
    protected String placement = "";
    protected String layoutName = "";
    /**
     * Read by setCloseButtonImg without a null check, so it must be assigned before that call.
     */
    protected NativeAd currentAd = null;
    protected NewsFlashDelegate delegate = null;
    /**
     * Logged with every message and also written under the "layout" key of failure payloads, so
     * setLogTag changes both.
     */
    protected String LOG_TAG = "NewsFlashAdDisplayer";
    protected boolean isBaseView = false;

    /**
     * Takes activity, placement and delegate from NewsFlash's static state; isBaseView stays
     * false.
     */
    public NewsFlashAdDisplayer() {
        activity = NewsFlash.getActivity();
        placement = NewsFlash.getCurrentPlacement();
        // setLayoutName runs before the delegate is assigned, so an override may read activity and
        // placement but sees a null delegate.
        setLayoutName();
        delegate = NewsFlash.getDelegate();
    }

    public NewsFlashAdDisplayer(Activity activity, String placement, NewsFlashDelegate delegate, boolean isBaseView) {
        this.activity = activity;
        this.placement = placement;
        // As in the other constructor, an override of setLayoutName sees placement set but
        // delegate still null and isBaseView still false.
        setLayoutName();
        this.delegate = delegate;
        this.isBaseView = isBaseView;
    }

    // Returns -1 if it cannot be locked

    public static int getScreenOrientation(Activity activity) {
        // Combines the configuration orientation with the display rotation, since the
        // configuration alone cannot tell normal from reversed.
        Display display = activity.getWindowManager().getDefaultDisplay();

        int rotation = display.getRotation();
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        int orientation;

        // If this number is -1 that means the orientation can't be locked
        if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: portrait configuration with rotation 270 gives PORTRAIT, and with rotation
            // 90 or 180 it gives REVERSE_PORTRAIT.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                orientation =  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            else {
                orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: landscape configuration with rotation 0 or 90 gives LANDSCAPE, and with 180
            // or 270 it gives REVERSE_LANDSCAPE.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                orientation =  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            else {
                orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else {
            // An undefined or square configuration falls here.
            orientation =  ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        return orientation;
    }

    /**
     * Returns an empty string for any configuration that is neither portrait nor landscape.
     */
    public static String getStringOrientation(Activity activity) {
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return "portrait";
        } else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        } else {
            return "";
        }
    }

    public static void lockOrientation(Activity activity) {
        int orientation = getScreenOrientation(activity);
        // Only the four fixed orientations are applied; UNSPECIFIED is skipped, so the activity's
        // requested orientation is left as it was.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Returns true on the first failed precondition, so callers should abort the show when it
     * returns true.
     */
    public boolean checkForDefaultShowErrors() {
        // Checked first because every later branch calls the delegate; with no delegate the
        // failure can only be logged.
        if(delegate == null) {
            NewsFlash.log(1, LOG_TAG, "Error in show. NewsFlashDelegate not set");
            return true;
        }

        if(!NewsFlash.isConfigured()) {
            JSONObject json = new JSONObject();
            try {
                json.put("reason", "checkForDefaultShowErrors: NewsFlash is not configured");
            }
            catch(Exception e) {
                NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. delegate not set");
            }
            NewsFlash.log(1,LOG_TAG, "Error: checkForDefaultShowErrors: NewsFlash is not configured");
            // A missing configuration is reported as NETWORK_NOT_READY, while a missing activity
            // below is reported as NETWORK_SHOW_FAILED.
            delegate.onShowFailed("NETWORK_NOT_READY", json);
            return true;
        }

        if(activity == null) {
            NewsFlash.log(1, LOG_TAG, "Error in checkForDefaultShowErrors. Call Activity was null");
            JSONObject json = new JSONObject();
            try {
                json.put("reason", "showNativeAd Call Activty is null");
            }
            catch(Exception e) {
                NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in checkForDefaultShowErrors. Call Activity was null");
            }
            delegate.onShowFailed("NETWORK_SHOW_FAILED", json);
            return true;
        }
        return false;
    }

    public View inflateView(int layoutId, ViewGroup viewGroup) {
        try {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            // With attachToRoot false the group only supplies layout parameters; the caller must
            // add the returned view itself.
            return layoutInflater.inflate(layoutId, viewGroup, false);
        }
        catch(Exception e) {
            JSONObject json = new JSONObject();
            try {
                json.put("exception", "failed when inflating layout");
                json.put("layout", LOG_TAG);
            }
            catch(Exception ee) {
                NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in inflate View");
            }
            // On failure the delegate is told and null is returned, so callers must null-check the
            // result.
            delegate.onShowFailed("NETWORK_EXCEPTION", json);
            return null;
        }
    }

    public boolean setImage(int imgViewID, String assetPath, NativeAd nativeAd) {
        try {
            // findViewById searches the activity's current hierarchy, so the inflated card must
            // already be attached before this runs.
            ImageView imageView = (ImageView) activity.findViewById(imgViewID);
            // Make sure imageView is not null
            if(imageView == null) {
                // The exception will be caught by the outer 'catch'
                throw new Exception("ImageView is null");
            }
            // decodeFile returns null rather than throwing when the file is missing or cannot be
            // decoded, hence the explicit check below.
            Bitmap bitmap = BitmapFactory.decodeFile(assetPath);

            // bitmap is null if there were some errors
            if(bitmap == null) {
                throw new Exception("Bitmap is null");
            }

            NewsFlash.log(Log.DEBUG,LOG_TAG, "myBitmap: " +
                    "height " + bitmap.getHeight() + " " +
                    "width " + bitmap.getWidth() +
                    "bytes " + bitmap.getByteCount());

            BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), bitmap);
            imageView.setImageDrawable(bitmapDrawable);

            return true;
        } catch (Exception e) {
            // Both the missing view and the undecodable file end here, carrying their exception
            // message into the payload.
            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: " + e.getMessage());
            JSONObject json = new JSONObject();
            try {
                json.put("exception", e.getMessage());
                if(nativeAd != null) {
                    json.put("id", String.valueOf(nativeAd.getUniqueId()));
                }
            }
            catch(Exception ee) {
                NewsFlash.log(1,LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
            }
            delegate.onShowFailed("NETWORK_EXCEPTION", json);
            return false;
        }
    }

    public boolean setButtonText(int buttonID, String text, NativeAd nativeAd) {

        // A missing button and a failed setText both fall through to the same failure report
        // below.
        Button button = (Button) activity.findViewById(buttonID);
        if(button != null) {
            try {
                button.setText(text);
                return true;
            }
            catch(Exception e) {
                NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: Button Text Could not be set" + e.getMessage());
            }
        }
        else {
            NewsFlash.log(1, LOG_TAG, "Button ID is null");
        }

        JSONObject json = new JSONObject();
        try {
            json.put("exception", "Button Text Could not be set");
            json.put("layout", LOG_TAG);
            if(nativeAd != null) {
                json.put("id", String.valueOf(nativeAd.getUniqueId()));
            }
        }
        catch(Exception e) {
            NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in setCloseButton.");
        }
        delegate.onShowFailed("NETWORK_EXCEPTION", json);
        return false;
    }

    public boolean setFieldText(int fieldID, String text, NativeAd nativeAd) {

        // When the view is missing this returns false without notifying the delegate; only an
        // exception from setText is reported.
        TextView textfield = (TextView) activity.findViewById(fieldID);
        if(textfield != null) {
            try {
                textfield.setText(text);
                return true;
            }
            catch(Exception e) {
                NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: TextView Text Could not be set" + e.getMessage());
                JSONObject json = new JSONObject();
                try {
                    json.put("exception", "TextView Text Could not be set");
                    json.put("layout", LOG_TAG);
                    if(nativeAd != null) {
                        json.put("id", String.valueOf(nativeAd.getUniqueId()));
                    }
                }
                catch(Exception ee) {
                    NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in setCloseButton.");
                }
                delegate.onShowFailed("NETWORK_EXCEPTION", json);
                return false;
            }
        }
        return false;
    }

    public boolean setAdjustableText(int fieldID, String text, NativeAd nativeAd) {

        // The cast throws ClassCastException, outside the try, if the id belongs to a view of
        // another type; a missing view returns false without notifying the delegate.
        AdjustableTextView textfield = (AdjustableTextView) activity.findViewById(fieldID);
        if(textfield != null) {
            try {
                textfield.setText(text);
                return true;
            }
            catch(Exception e) {
                NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: TextView Text Could not be set" + e.getMessage());
                JSONObject json = new JSONObject();
                try {
                    json.put("exception", "TextView Text Could not be set");
                    json.put("layout", LOG_TAG);
                    if(nativeAd != null) {
                        json.put("id", String.valueOf(nativeAd.getUniqueId()));
                    }
                }
                catch(Exception ee) {
                    NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in setCloseButton.");
                }
                delegate.onShowFailed("NETWORK_EXCEPTION", json);
                return false;
            }
        }
        return false;
    }

    /**
     * Picks a close graphic in priority order: a drawable named by "close_button" in the ad's
     * extra data, then NewsFlash's close graphic when preferred is true, then closeGraphic, then
     * any background already set in XML. Each step that sets a background returns true, and
     * setBackground is used only from API 16 up.
     */
    public boolean setCloseButtonImg(int closeBtnID, Drawable closeGraphic, boolean preferred) {
        // Define the close button
        Button closeButton = (Button) activity.findViewById(closeBtnID);
        // Check for custom close button
        if(currentAd.getExtraData() != null) {
            try {
                // Extra data that is not valid JSON throws here and is caught, so the method falls
                // through to the other sources.
                JSONObject params = new JSONObject(currentAd.getExtraData());
                if(params.has("close_button")) {
                    // look up the custom close button graphic named in the extra data
                    int resourceId = activity.getApplicationContext().getResources().getIdentifier(
                            params.getString("close_button"), "drawable", NewsFlash.getActivity().getApplicationContext().getPackageName());
                    // getIdentifier returns 0 for an unknown name, and loading resource 0 throws,
                    // which is caught and falls through. Example: extra data {"close_button":"x"}
                    // with a drawable x in the app sets that background and returns true.
                    Drawable graphicFound = ContextCompat.getDrawable(activity.getApplicationContext(), resourceId);
                    if(graphicFound != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // A missing close button throws a NullPointerException here, which is
                        // caught and falls through to the null check below.
                        closeButton.setBackground(graphicFound);
                        return true;
                    }
                }
            }
            catch(Exception e) {
                NewsFlash.log(Log.INFO, LOG_TAG, "Exception caught when finding a custom close button in showNativeCardForAd");
            }
        }

        if(closeButton != null) {
            try {
                // Check if the user set a close graphic and prefers to use that instead
                if(preferred == true) {
                    if(NewsFlash.getCloseGraphic() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        closeButton.setBackground(NewsFlash.getCloseGraphic());
                        return true;
                    }
                }
            }
            catch(Exception ee) {
                // do nothing
            }

            // Fall back to the graphic passed in
            if(closeGraphic != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The caller's graphic is used when no ad-specific graphic was applied and none
                // was preferred or available.
                closeButton.setBackground(closeGraphic);
                return true;
            }
            else {
                // if the background of the close button was set using the xml.
                if(closeButton.getBackground() != null) {
                    // Accepts a background already set by the layout, so a null closeGraphic is
                    // not a failure.
                    return true;
                }
            }
        }
        else {
            NewsFlash.log(1, LOG_TAG, "Close button ID is null");
        }

        // Reached when the button is missing or no background could be set; both cases are
        // reported with the same payload.
        NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: Close button was null");
        JSONObject json = new JSONObject();
        try {
            json.put("exception", "close button is null");
            json.put("layout", LOG_TAG);
        }
        catch(Exception e) {
            NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in setCloseButton.");
        }
        delegate.onShowFailed("NETWORK_EXCEPTION", json);
        return false;
    }

    public boolean setCloseButtonClick(int buttonID, final int closeLayout, final boolean callDismiss, final int orientationLock, final NativeAd nativeAd) {
        // Setup view
        try {
            // A missing button makes the next line throw, which is caught and returns false
            // without calling the delegate.
            final Button closeButton = (Button) activity.findViewById(buttonID);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove the current ad card
                    View cardView = activity.findViewById(closeLayout);
                    ((ViewGroup)cardView.getParent()).removeView(cardView);
                    // The card is removed on every click, but orientation, global ad state and the
                    // dismiss callback are handled only when callDismiss is true.
                    if(callDismiss == true) {
                        NewsFlash.log(Log.INFO,LOG_TAG, "on click set orientation: " + orientationLock);
                        // orientationLock is passed to setRequestedOrientation as given; for
                        // example UNSPECIFIED lets the activity rotate freely again.
                        activity.setRequestedOrientation(orientationLock);

                        // Set the JSON Parameters

                        JSONObject json = new JSONObject();
                        try {
                            if(nativeAd != null) {
                                json.put("id", String.valueOf(nativeAd.getUniqueId()));
                                // Clears the global current ad and the ad's view link only when an
                                // ad was supplied.
                                NewsFlash.currentAd = null;
                                nativeAd.setAdView(null);
                            }
                        }
                        catch(Exception e) {
                            NewsFlash.log(1,LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
                        }
                        delegate.onDismissed("NATIVEAD_DISMISS", json);
                    }
                }
            });
        }
        catch(Exception e) {
            NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in setCloseButton.");
            return false;
        }

        return true;
    }

    /**
     * A view of another type fails the RelativeLayout cast; that exception is caught and logged
     * only at verbose level.
     */
    public void setAlpha(int backgroundID, float alpha) {
        try {
            RelativeLayout background = (RelativeLayout) activity.findViewById(backgroundID);
            if(background == null) {
                NewsFlash.log(1, LOG_TAG, "View was null. Cannot set alpha");
            }
            else {
                background.setAlpha(alpha);
            }
        }
        catch(Exception e) {
            NewsFlash.log(Log.VERBOSE, LOG_TAG, "The alpha value could not be set: " + e.getMessage());
        }
    }

    public boolean setActionNativeAdClick(int resId, final int closeLayout, final boolean closeOnClick, final int orientationLock, final NativeAd nativeAd) {
        // Delegates to the full overload with the element name "button".
        return setActionNativeAdClick(resId, "button", closeLayout, closeOnClick, orientationLock, nativeAd);
    }

    public boolean setActionNativeAdClick(int resId, final String elementName, final int closeLayout, final boolean closeOnClick, final int orientationLock, final NativeAd nativeAd) {
        try {
            View button = activity.findViewById(resId);
            // A missing view throws here and takes the catch path below, which closes the card at
            // once.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // report Click
                    if(nativeAd != null) {
                        // The click is reported to NewsFlash before the delegate is told and
                        // before any dismissal.
                        NewsFlash.reportNativeAdClick(nativeAd.getUniqueId(), nativeAd.getPlacementName());
                    }
                    else {
                        NewsFlash.log(1,LOG_TAG, "Can't report click in setActionNativeAdClick: Native ad is null");
                    }

                    JSONObject json = new JSONObject();
                    try {
                        json.put("id", String.valueOf(nativeAd.getUniqueId()));
                    }
                    catch(Exception e) {
                        NewsFlash.log(1,LOG_TAG, "Error adding showFailed reason in setActionNativeAdClick: Native ad was null");
                    }
                    delegate.onAdClicked("NATIVEAD_CLICK", json);
                    // Dismissal follows the same steps as the close button: remove the card, set
                    // the orientation, clear global ad state, call onDismissed.
                    if(closeOnClick == true) {
                        // remove the current ad card
                        View cardView = activity.findViewById(closeLayout);
                        ((ViewGroup)cardView.getParent()).removeView(cardView);

                        // Set Orientation
                        NewsFlash.log(Log.INFO,LOG_TAG, "on click set orientation: " + orientationLock);
                        activity.setRequestedOrientation(orientationLock);

                        // Set the JSON Parameters
                        JSONObject jsonDismiss = new JSONObject();
                        try {
                            if(nativeAd != null) {
                                jsonDismiss.put("id", String.valueOf(nativeAd.getUniqueId()));
                                NewsFlash.currentAd = null;
                                nativeAd.setAdView(null);
                            }
                        }
                        catch(Exception e) {
                            NewsFlash.log(1,LOG_TAG, "Error adding dismissed reason in setActionButtonClick:onclick");
                        }
                        delegate.onDismissed("NATIVEAD_DISMISS", jsonDismiss);
                    }
                }
            });
            return true;
        }
        catch(Exception e) {
            // When the click cannot be wired the ad is closed and dismissed immediately, so the
            // user is not left with an inert card.
            NewsFlash.log(1, LOG_TAG, "Error trying to perform action click: " + e.getMessage());
            // Remove the ad
            try {
                View cardView = activity.findViewById(closeLayout);
                ((ViewGroup)cardView.getParent()).removeView(cardView);

                // Reset the orientation to normal
                NewsFlash.log(Log.INFO,LOG_TAG, "on click set orientation: " + orientationLock);
                activity.setRequestedOrientation(orientationLock);

                // Set the JSON Parameters
                JSONObject json = new JSONObject();
                if(nativeAd != null) {
                    try {
                        json.put("id", String.valueOf(nativeAd.getUniqueId()));
                    }
                    catch(Exception ee) {
                        NewsFlash.log(1,LOG_TAG, "Error adding showFailed reason in setActionButtonClick");
                    }
                }
                delegate.onDismissed("NATIVEAD_DISMISS", json);
            }
            catch(Exception ee) {
                NewsFlash.log(1,LOG_TAG, "Error trying to close ad: " + ee.getMessage());
            }
            return false;
        }
    }

    /**
     * Binds a button so that a click shows nativeAd in another displayer, letting one card open a
     * different layout for the same ad.
     */
    public boolean setButtonClickPopulateView(int viewId, final NewsFlashAdDisplayer displayer, final NativeAd nativeAd) {

        try {
            // Each precondition throws a message that ends up in the payload's "exception" value,
            // for example "native ad is null".
            if(nativeAd == null) {
                throw new Exception("native ad is null");
            }
            if(displayer == null) {
                throw new Exception("NewsFlashAdDisplayer is null");
            }

            Button button = (Button) activity.findViewById(viewId);
            if(button == null) {
                throw new Exception("button is null");
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayer.show(nativeAd);
                }
            });
            return true;
        }
        catch(Exception e) {
            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: Close button was null");
            JSONObject json = new JSONObject();
            try {
                json.put("exception", e.getMessage());
                json.put("layout", LOG_TAG);
                if(nativeAd != null) {
                    json.put("id", String.valueOf(nativeAd.getUniqueId()));
                }
            }
            catch(Exception ee) {
                NewsFlash.log(1,LOG_TAG, "Error adding showFailed reason in setCloseButton.");
            }
            delegate.onShowFailed("NETWORK_EXCEPTION", json);
            return false;
        }
    }

    /**
     * Same as setButtonClickPopulateView but for an ImageView; a missing image is reported with
     * the message "button is null".
     */
    public boolean setImageClickPopulateView(int viewId, final NewsFlashAdDisplayer displayer, final NativeAd nativeAd) {

        try {
            if(nativeAd == null) {
                throw new Exception("native ad is null");
            }
            if(displayer == null) {
                throw new Exception("NewsFlashAdDisplayer is null");
            }

            ImageView image = (ImageView) activity.findViewById(viewId);
            if(image == null) {
                throw new Exception("button is null");
            }

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show runs on each click, so repeated taps call show again each time.
                    displayer.show(nativeAd);
                }
            });
            return true;
        }
        catch(Exception e) {
            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: Close button was null");
            JSONObject json = new JSONObject();
            try {
                json.put("exception", e.getMessage());
                json.put("layout", LOG_TAG);
                if(nativeAd != null) {
                    json.put("id", String.valueOf(nativeAd.getUniqueId()));
                }
            }
            catch(Exception ee) {
                NewsFlash.log(1,LOG_TAG, "Error adding showFailed reason in setCloseButton.");
            }
            delegate.onShowFailed("NETWORK_EXCEPTION", json);
            return false;
        }
    }

    /**
     * Changes the tag used by later log messages and failure payloads only; messages already sent
     * keep the old tag.
     */
    public void setLogTag(String tag) {
        LOG_TAG = tag;
    }

    // Override this one
    public void setLayoutName() {

    }

    /**
     * Empty hook; subclasses build and display the card here, and the populate-view click handlers
     * call it.
     */
    public void show(NativeAd nativeAd) {

    }
}
