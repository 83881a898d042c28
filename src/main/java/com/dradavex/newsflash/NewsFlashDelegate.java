package com.dradavex.newsflash;

import org.json.JSONObject;

/**
 * The caller's side of NewsFlash: request progress per placement, and what happens to a shown ad.
 */
public interface NewsFlashDelegate {
    void onJsonDataDownloaded(String placement);
    void onJsonDataFailed(String placement, String description);
    void onImageDataDownloaded(String placement, int index);
    void onImageDataFailed(String placement, int index, String description);
    void onImageDataDownloadComplete(String placement);
    /** A click URL starting with "bbb", for the game to act on. */
    void onHandleIntent(String intent);
    void onShowSucceeded(String event, JSONObject data);
    void onShowFailed(String event, JSONObject data);
    void onAdClicked(String event, JSONObject data);
    void onDismissed(String event, JSONObject data);
}
