/*
 * Shows a YouTube video ad over the activity's content view and turns player callbacks into
 * delegate events. playVideo shows a shared spinner, locks orientation, inflates the full-screen
 * frame hidden and starts the player. onInitSuccess stores the player, onReady loads the ad's
 * video and reports the show, and the UNSTARTED state hides the spinner, reveals the frame and
 * arms the close button. Completion, the close button, player errors and onReady failures all end
 * in stopPlayer, which releases the player and restores the saved orientation.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import org.json.JSONObject;

/**
 * Plays a video ad full screen over the activity content. Player events arrive through this class,
 * and every ending path goes through stopPlayer, which clears NewsFlash.currentAd unless it shows
 * the ad's end card, which keeps it for the back press.
 */
public class YouTubeWrapper implements YouTubePlayerInitListener, YouTubePlayerListener {
    private static String LOG_TAG = "Youtube Wrapper";

    /**
     * Delay in milliseconds before the close button becomes usable, -1 until playVideo sets it;
     * values of 5000 or more get a visible countdown.
     */
    private long skipDelayMilli;
    /**
     * Orientation read before locking, -1 until the first playVideo; stopPlayer restores it only
     * when the frame is still attached.
     */
    private int defaultOrientation;
    /**
     * Full-screen frame found in the inflated layout and null after stopPlayer; whether it still
     * has a parent tells stopPlayer if it is on screen.
     */
    private FrameLayout adLayout;
    /**
     * Set only in onInitSuccess; onReady, the play button and stopPlayer all use it, so
     * initialization must have succeeded before they run.
     */
    private YouTubePlayer youtubePlayer;
    private YouTubePlayerView youTubePlayerView;

    public YouTubeWrapper() {
        skipDelayMilli = -1;
        defaultOrientation = -1;
    }

    /**
     * Starts one ad, with skipDelay in milliseconds. The spinner comes first so something shows
     * while the player loads, and the frame stays invisible until onStateChange sees UNSTARTED.
     */
    public void playVideo(long skipDelay) {
        startLoadingIndicator();

        // Reset to avoid incomplete previous ad from
        // blocking the creation of this one.
        if (adLayout != null && adLayout.getParent() != null) {
            ((ViewGroup)adLayout.getParent()).removeView(adLayout);
        }

        // Read before locking so stopPlayer can put the orientation back.
        defaultOrientation = NewsFlashAdDisplayer.getScreenOrientation(NewsFlash.getActivity());
        NewsFlashAdDisplayer.lockOrientation(NewsFlash.getActivity());

        // Inflating with the content root attaches the layout to it and returns that root, so the
        // lookups below search the whole content view; removing an old frame above keeps them from
        // finding a leftover one with the same ids.
        LayoutInflater inflater = (LayoutInflater) NewsFlash.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root =   ((ViewGroup) NewsFlash.getActivity().getWindow().getDecorView().findViewById(android.R.id.content));
        View ytView = inflater.inflate(R.layout.youtube_fullscreen, root);

        adLayout = (FrameLayout)ytView.findViewById(R.id.yt_frameLayout);
        adLayout.setVisibility(View.INVISIBLE);

        youTubePlayerView = (YouTubePlayerView)ytView.findViewById(R.id.yt_view);
        youTubePlayerView.inflateCustomPlayerUI(R.layout.youtube_fullscreen_controls);
        // The player reports back through onInitSuccess on this object and is not usable before
        // then.
        youTubePlayerView.initialize(this, true);

        // Stored after initialization starts; onStateChange reads it when the player reaches
        // UNSTARTED.
        skipDelayMilli = skipDelay;
    }

    /**
     * Tears the player down and decides what follows: an ad with a non-empty main file path gets
     * its native card, anything else is reported as a network dismissal. Both branches release
     * youTubePlayerView and youtubePlayer, so both must still be set when it runs.
     */
    public void stopPlayer() {
        // Orientation is restored only when the frame is still attached; a frame that is already
        // detached leaves the lock as it is.
        if (adLayout != null && adLayout.getParent() != null) {
            ((ViewGroup)adLayout.getParent()).removeView(adLayout);
            NewsFlash.getActivity().setRequestedOrientation(defaultOrientation);

            adLayout = null;

            youTubePlayerView.release();
            youTubePlayerView = null;

            youtubePlayer.removeListener(this);
            youtubePlayer = null;
        } else {
            adLayout = null;

            youTubePlayerView.release();
            youTubePlayerView = null;

            youtubePlayer.removeListener(this);
            youtubePlayer = null;
        }

        // Hides the spinner in case the player never reached UNSTARTED.
        endLoadingIndicator();
        if ((NewsFlash.currentAd != null && NewsFlash.currentAd.getMainFilePath() != null && !NewsFlash.currentAd.getMainFilePath().isEmpty())) {
            //Show the native ad card instead
            NewsFlash.showNativeCardForAd(NewsFlash.currentAd);
        } else {
            JSONObject dismissData = new JSONObject();
            // With no current ad getUniqueId throws, the catch logs it, and the dismissal is still
            // sent with an empty data object.
            try { dismissData.put("id", String.valueOf(NewsFlash.currentAd.getUniqueId())); } catch (Exception e) { NewsFlash.log(1, LOG_TAG, "Error adding dismiss reason in stopPlayer. No native Ads Found"); }
            NewsFlash.delegate.onDismissed("NETWORK_DISMISS", dismissData);
            NewsFlash.currentAd = null;
        }
    }


    /**
     * Registers this object for player events and keeps the player for onReady, the play button
     * and stopPlayer.
     */
    public void onInitSuccess(YouTubePlayer youTubePlayer) {
        Log.e(LOG_TAG, "onInitSuccess");
        youTubePlayer.addListener(this);
        youtubePlayer = youTubePlayer;
    }

    /**
     * Reads the ad's video URL, takes its v query parameter as the video id and reports the show
     * before loading; any failure goes through showFailed and skips loading.
     */
    public void onReady() {
        Log.e(LOG_TAG, "onReady");

        String videoId = "";
        try {
            NativeAd nativead = NewsFlash.currentAd;
            if (nativead == null) {
                NewsFlash.log(1, LOG_TAG, "nativead is null");
                JSONObject failedData = new JSONObject();
                failedData.put("reason", "nativead is null");
                showFailed("NETWORK_SHOW_FAILED", failedData);
                return;
            }

            Uri video_uri = Uri.parse(nativead.getVideoUrl());
            // For a URL whose query is v=abc123, videoId is abc123; a URL without v gives null and
            // a missing-data failure.
            videoId = video_uri.getQueryParameter("v");
            if (videoId == null) {
                NewsFlash.log(1, LOG_TAG, "no video id found");
                JSONObject failedData = new JSONObject();
                failedData.put("reason", "missing video id");
                failedData.put("id", String.valueOf(nativead.getUniqueId()));
                showFailed("NETWORK_MISSING_DATA", failedData);
                return;
            }

            JSONObject showSuccededData = new JSONObject();
            try { showSuccededData.put("id", String.valueOf(nativead.getUniqueId())); } catch (Exception e) { NewsFlash.log(1, LOG_TAG, "Error adding showSucceeded reason in onReady"); }
            NewsFlash.delegate.onShowSucceeded("NETWORK_SHOW", showSuccededData);
            NewsFlash.reportNativeAdImpression(nativead.getUniqueId(), nativead.getPlacementName());
        } catch (Exception e) {
            NewsFlash.log(1, LOG_TAG, "couldn't find video url");
            JSONObject failedData = new JSONObject();
            try {
                failedData.put("exception", e.getMessage());
            } catch (Exception e2) {
                NewsFlash.log(1, LOG_TAG, "error caught adding JSON to showFailed call in onInitializationSuccess: " +e2.getMessage());
            }
            showFailed("NETWORK_EXCEPTION", failedData);
            return;
        }

        // Loading from second 0 triggers the state changes that drive onStateChange.
        youtubePlayer.loadVideo(videoId, 0);

        Button playBtn = (Button)adLayout.findViewById(R.id.yt_playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                youtubePlayer.play();
            }
        });

        final Button closeBtn = (Button)adLayout.findViewById(R.id.yt_closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Log.d("tag", "here");
                try {
                    stopPlayer();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error: " +e.toString());
                }
            }
        });
        // Kept disabled here; onStateChange re-enables it after the skip delay once the player
        // reaches UNSTARTED.
        closeBtn.setEnabled(false);
    }

    /**
     * ENDED closes the ad; UNSTARTED is treated as the point the video is ready to show, so the
     * spinner goes, the frame appears and the skip timer starts.
     */
    public void onStateChange(PlayerConstants.PlayerState playerState) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "onStateChange: " + playerState.toString());

        if (playerState == PlayerConstants.PlayerState.ENDED) {
            stopPlayer();
        }

        if (playerState == PlayerConstants.PlayerState.UNSTARTED) {
            endLoadingIndicator();

            final Button closeBtn = (Button) adLayout.findViewById(R.id.yt_closeBtn);
            closeBtn.setVisibility(View.INVISIBLE);
            closeBtn.setEnabled(false);

            // At 5000 ms or more the button shows the seconds left and becomes clickable on
            // finish; below that it stays hidden until the delay passes and then appears enabled
            // with no countdown.
            if (skipDelayMilli >= 5000) {
                new CountDownTimer(skipDelayMilli, 1000) {
                    public void onTick(long millisUntilFinished) {
                        closeBtn.setVisibility(View.VISIBLE);
                        // Adding one rounds the remaining time up: at 6998 ms left the label reads
                        // 6 + 1 = 7, and at 1500 ms left it reads 2.
                        String timeLeft = "" + (millisUntilFinished / 1000 + 1);
                        closeBtn.setText(timeLeft);
                    }

                    public void onFinish() {
                        closeBtn.setVisibility(View.VISIBLE);
                        closeBtn.setText("X");
                        closeBtn.setEnabled(true);
                    }

                }.start();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeBtn.setEnabled(true);
                        closeBtn.setVisibility(View.VISIBLE);
                    }
                }, skipDelayMilli);
            }

            adLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any player error ends the ad through showFailed, with the error's text as the reason.
     */
    public void onError(PlayerConstants.PlayerError playerError) {
        NewsFlash.log(1, LOG_TAG, "onError: " + playerError.toString());
        JSONObject failedData = new JSONObject();
        try { failedData.put("reason", playerError.toString()); } catch (Exception e) { NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in onError"); }
        showFailed("NETWORK_SHOW_FAILED", failedData);
    }

    public void onCurrentSecond(float second) {}
    public void onVideoDuration(float duration) {}
    public void onVideoLoadedFraction(float loadedFraction) {}
    public void onPlaybackRateChange(PlayerConstants.PlaybackRate playbackRate) {}
    public void onPlaybackQualityChange(PlayerConstants.PlaybackQuality playbackQuality) {}
    public void onApiChange() {}
    public void onVideoId(String videoId) {}


    /**
     * stopPlayer runs first, so the delegate gets the native card or a dismissal, and currentAd
     * may already be cleared, before onShowFailed.
     */
    private void showFailed(String msg, JSONObject data) {
        stopPlayer();
        NewsFlash.delegate.onShowFailed(msg, data);
    }


    /**
     * Static, so all instances share one spinner; both fields are null when none is shown.
     */
    private static ProgressBar loadingIndicator = null;
    private static LinearLayout indicatorLayout = null;
    /**
     * Builds a centered ProgressBar overlay on the UI thread and adds it over the content; it does
     * nothing without an activity or while an overlay is already recorded.
     */
    private static void startLoadingIndicator() {
        if (NewsFlash.getActivity() == null) {
            return;
        }
        NewsFlash.log(Log.DEBUG, LOG_TAG, "startLoadingIndicator");
        if ((loadingIndicator == null) && (indicatorLayout == null)) {
            NewsFlash.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = NewsFlash.getActivity();
                    indicatorLayout = new LinearLayout(activity);
                    loadingIndicator = new ProgressBar(activity);
                    // getIdentifier returns 0 when the app has no id of that name.
                    int progressBarId = NewsFlash.getActivity().getResources().getIdentifier("progressBar", "id", NewsFlash.getActivity().getPackageName());
                    loadingIndicator.setId(progressBarId);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    indicatorLayout.addView(loadingIndicator, layoutParams);
                    indicatorLayout.setGravity(Gravity.CENTER);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    activity.addContentView(indicatorLayout, params);
                }
            });
        }
    }

    /**
     * Removes the overlay on the UI thread and nulls both fields so the next startLoadingIndicator
     * builds a new one; with no overlay recorded the posted work does nothing.
     */
    private static void endLoadingIndicator() {
        if (NewsFlash.getActivity() == null) {
            return;
        }
        NewsFlash.log(Log.DEBUG, LOG_TAG, "endLoadingIndicator");
        NewsFlash.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.GONE);
                    if (indicatorLayout.getParent() != null)
                        ((ViewGroup) indicatorLayout.getParent()).removeView(indicatorLayout);
                    loadingIndicator = null;
                    indicatorLayout = null;
                }
            }
        });
    }
}
