/*
 * Mutable holder for one native ad, filled through setters. Texts, URLs and file paths start as
 * "", image bytes and the view as null, and the two image ids as -1 until set. toDictionary
 * exposes the texts, URLs, file paths and advertiser data but leaves out the image bytes, the ids
 * and the view. Equality and hash both rest on the unique id alone.
 */
package com.dradavex.newsflash;

import android.view.View;

import java.util.HashMap;

/**
 * One native ad of a placement: its texts, image URLs, downloaded image data and files, and the
 * view showing it. Two ads are equal when their unique ids are.
 */
public class NativeAd {
    /**
     * Set only by the constructor and has no setter, so the hash of an ad stays fixed while it
     * sits in a hash-based collection.
     */
    private int uniqueId;
    /**
     * The text fields start as "", so toDictionary puts no null for them unless a setter was given
     * null.
     */
    private String placementName = "";
    private String titleText = "";
    private String mainText = "";
    private String actionText = "";
    private String mainImgUrl = "";
    private String iconImgUrl = "";
    private String videoUrl = "";
    private String extraData = "";
    /**
     * Starts as an empty map; the getter returns the map itself, so a caller's changes show up in
     * the ad and in toDictionary.
     */
    private HashMap<String, Object> advertiserData = new HashMap<String, Object>();
    private byte[] mainImgData = null;
    private byte[] iconImgData = null;
    /**
     * -1 until an image id is set.
     */
    private long mainImgId = -1;
    private long iconImgId = -1;
    private String mainFilePath = "";
    private String iconFilePath = "";
    /**
     * Null until the view showing the ad is set.
     */
    private View adView = null;

    public NativeAd(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getUniqueId() { return uniqueId; }

    public String getPlacementName() { return placementName; }
    public void setPlacementName(String placementName) { this.placementName = placementName; }

    public String getTitleText() { return titleText; }
    public void setTitleText(String titleText) { this.titleText = titleText; }

    public String getMainText() { return mainText; }
    public void setMainText(String mainText) { this.mainText = mainText; }

    public String getActionText() { return actionText; }
    public void setActionText(String actionText) { this.actionText = actionText; }

    public String getMainImgUrl() { return mainImgUrl; }
    public void setMainImgUrl(String mainImgUrl) { this.mainImgUrl = mainImgUrl; }

    public String getIconImgUrl() { return iconImgUrl; }
    public void setIconImgUrl(String iconImgUrl) { this.iconImgUrl = iconImgUrl; }

    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }

    public String getExtraData() { return extraData; }
    public void setExtraData(String extraData) { this.extraData = extraData; }

    public HashMap<String, Object> getAdvertiserData() { return advertiserData; }
    /**
     * Stores the given map itself, so later changes the caller makes to it also show up in this
     * ad.
     */
    public void setAdvertiserData(HashMap<String, Object> advertiserData) { this.advertiserData = advertiserData; }

    public byte[] getMainImgData() { return mainImgData; }
    public void setMainImgData(byte[] mainImgData) { this.mainImgData = mainImgData; }

    public byte[] getIconImgData() { return iconImgData; }
    public void setIconImgData(byte[] iconImgData) { this.iconImgData = iconImgData; }

    public long getMainImgId() { return mainImgId; }
    public void setMainImgId(long mainImgId) { this.mainImgId = mainImgId; }

    public long getIconImgId() { return iconImgId; }
    public void setIconImgId(long iconImgId) { this.iconImgId = iconImgId; }

    public String getMainFilePath() { return mainFilePath; }
    public void setMainFilePath(String mainFilePath) { this.mainFilePath = mainFilePath; }

    public String getIconFilePath() { return iconFilePath; }
    public void setIconFilePath(String iconFilePath) { this.iconFilePath = iconFilePath; }

    public View getAdView() { return adView; }
    public void setAdView(View adView) { this.adView = adView; }

    /**
     * The ad as the caller reads it in getNativePlacementJson: texts, URLs and the cached image
     * files.
     */
    public HashMap<String, Object> toDictionary() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        // The id is boxed to an Integer in the map.
        dict.put("id", uniqueId);
        dict.put("placement", placementName);
        dict.put("title", titleText);
        dict.put("body", mainText);
        dict.put("call_to_action", actionText);
        dict.put("image_url", mainImgUrl);
        dict.put("icon_url", iconImgUrl);
        dict.put("image_path", mainFilePath);
        dict.put("icon_path", iconFilePath);
        dict.put("video_url", videoUrl);
        dict.put("extra_data", extraData);
        // The advertiser map is nested as is, not flattened into the dictionary.
        dict.put("advertiser_data", advertiserData);
        return dict;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) is false. Any two ads with the same id are
        // equal, whatever their other fields hold.
        return other instanceof NativeAd && ((NativeAd) other).uniqueId == uniqueId;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which keeps equal ads in the same hash bucket.
        return uniqueId;
    }
}
