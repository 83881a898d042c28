/*
 * The player view here calls only onReady, onStateChange, onVideoDuration and onVideoId.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

// Stand-in for the YouTube player library (not served): the player's events.
public interface YouTubePlayerListener {
    void onReady();
    void onStateChange(PlayerConstants.PlayerState state);
    void onPlaybackQualityChange(PlayerConstants.PlaybackQuality playbackQuality);
    void onPlaybackRateChange(PlayerConstants.PlaybackRate playbackRate);
    void onError(PlayerConstants.PlayerError error);
    void onApiChange();
    void onCurrentSecond(float second);
    void onVideoDuration(float duration);
    void onVideoLoadedFraction(float loadedFraction);
    void onVideoId(String videoId);
}
