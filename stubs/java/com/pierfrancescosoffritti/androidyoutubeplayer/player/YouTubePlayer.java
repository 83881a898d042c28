package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

// Stand-in for the YouTube player library (not served): the player a YouTubePlayerView hands out.
public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);
    void play();
    boolean addListener(YouTubePlayerListener listener);
    boolean removeListener(YouTubePlayerListener listener);
}
