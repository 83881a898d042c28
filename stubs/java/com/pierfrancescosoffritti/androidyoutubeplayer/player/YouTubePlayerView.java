/*
 * Sends every event through one main-looper handler, and state changes only when a posted report
 * runs; loadVideo first drops all pending posts, such as an earlier video's ENDED, and
 * handleNetworkEvents is ignored, unlike the real library.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;

/**
 * Stand-in for the YouTube player library (not served): a view whose player has no video stream.
 * It reports ready after initialize, and a loaded video goes UNSTARTED, then PLAYING, and ENDED
 * after VIDEO_SECONDS, all on the main looper.
 */
public class YouTubePlayerView extends FrameLayout {
    public static final float VIDEO_SECONDS = 30f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<YouTubePlayerListener> listeners = new ArrayList<YouTubePlayerListener>();
    private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNKNOWN;

    private final YouTubePlayer player = new YouTubePlayer() {
        public void loadVideo(final String videoId, final float startSeconds) {
            handler.removeCallbacksAndMessages(null);
            for (YouTubePlayerListener listener : copy()) {
                listener.onVideoId(videoId);
                listener.onVideoDuration(VIDEO_SECONDS);
            }
            report(PlayerConstants.PlayerState.UNSTARTED);
            play();
            // ENDED comes from a timer, e.g. a start of 10 s gives 20000 ms, with no
            // onCurrentSecond or loaded-fraction events between, which the real player sends.
            handler.postDelayed(new Runnable() {
                public void run() {
                    report(PlayerConstants.PlayerState.ENDED);
                }
            }, (long) ((VIDEO_SECONDS - startSeconds) * 1000));
        }

        public void play() {
            handler.post(new Runnable() {
                public void run() {
                    if (state == PlayerConstants.PlayerState.UNSTARTED || state == PlayerConstants.PlayerState.PAUSED)
                        report(PlayerConstants.PlayerState.PLAYING);
                }
            });
        }

        public boolean addListener(YouTubePlayerListener listener) {
            return listeners.add(listener);
        }

        public boolean removeListener(YouTubePlayerListener listener) {
            return listeners.remove(listener);
        }
    };

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View inflateCustomPlayerUI(int layoutId) {
        removeAllViews();
        return LayoutInflater.from(getContext()).inflate(layoutId, this);
    }

    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        handler.post(new Runnable() {
            public void run() {
                initListener.onInitSuccess(player);
                for (YouTubePlayerListener listener : copy())
                    listener.onReady();
            }
        });
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        state = PlayerConstants.PlayerState.UNKNOWN;
    }

    private void report(final PlayerConstants.PlayerState newState) {
        handler.post(new Runnable() {
            public void run() {
                state = newState;
                for (YouTubePlayerListener listener : copy())
                    listener.onStateChange(newState);
            }
        });
    }

    private ArrayList<YouTubePlayerListener> copy() {
        return new ArrayList<YouTubePlayerListener>(listeners);
    }
}
