/*
 * Holds the ads of one placement in the order they were added, with lookup by index or by unique
 * id and a JSON view of the whole list. NativeAdManager adds ads as their images arrive.
 * loadImages queues downloads again for ads whose images are missing, and updateImageData copies
 * the results into the stored entry, calling NewsFlash.imageDataDownloadComplete once
 * areImagesLoaded holds. isLoaded is cleared whenever an ad is added and is otherwise set only
 * through setLoaded.
 */
package com.dradavex.newsflash;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdPlacement {
    private final static String LOG_TAG = "NativeAdPlacement";
    public String placementName;
    private ArrayList<NativeAd> nativeAds;
    /**
     * Reset to false by each successful addNativeAd; only setLoaded sets it to true.
     */
    private boolean isLoaded;

    public NativeAdPlacement(String placementName) {
        this.placementName = placementName;
        nativeAds = new ArrayList<NativeAd>();
        isLoaded = false;
    }

    /**
     * Duplicates are detected with contains, that is, by equals on NativeAd. A refused ad returns
     * false, which NativeAdManager uses to decide between adding and updating.
     */
    public boolean addNativeAd(NativeAd nativeAd) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "addNativeAd");
        if (nativeAd == null) {
            NewsFlash.log(1, LOG_TAG, "ad is null");
            return false;
        }
        else if (nativeAds.contains(nativeAd)) {
            NewsFlash.log(Log.INFO, LOG_TAG, "ad is already in placement");
            return false;
        }
        else {
            isLoaded = false;
            nativeAds.add(nativeAd);
            return true;
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect this placement.
     */
    public ArrayList<NativeAd> getNativeAds() {
        return nativeAds;
    }

    /**
     * Returns null instead of throwing for an index outside 0 to size-1.
     */
    public NativeAd getNativeAd(int index) {
        if (index >= 0 && nativeAds.size() > index) {
            return nativeAds.get(index);
        }
        else return  null;
    }

    /**
     * Produces {"ad_list":[...],"placement_name":...}, with one object per ad built from
     * toDictionary. Returns "" if a JSONException occurs.
     */
    public String getJsonRepresentation() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        String result = "";

        try {

            NewsFlash.log(Log.DEBUG, LOG_TAG, "nativeAds.size = " + nativeAds.size());
            for (int i = 0; i < nativeAds.size(); i++) {
                NativeAd ad = nativeAds.get(i);
                JSONObject obj = new JSONObject(ad.toDictionary());
                jsonArray.put(obj);
            }
            jsonObject.put("ad_list", jsonArray);
            jsonObject.put("placement_name", placementName);
            result = jsonObject.toString();
        }
        catch (JSONException e) {
            NewsFlash.log(1, LOG_TAG, "error converting ad placement to json");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * null both for an index out of range and for an ad whose main image has no data yet.
     */
    public byte[] getMainImgData(int index) {
        if (index >= 0 && nativeAds.size() > index) {
            NativeAd nativeAd = nativeAds.get(index);
            return nativeAd.getMainImgData();
        }
        else return  null;
    }

    public byte[] getIconImgData(int index) {
        if (index >= 0 && nativeAds.size() > index) {
            NativeAd nativeAd = nativeAds.get(index);
            return nativeAd.getIconImgData();
        }
        else return  null;
    }

    /**
     * Linear scan that returns the first ad with a matching id, or null.
     */
    public NativeAd getAdById(int id) {
        for (NativeAd ad : nativeAds) {
            if (ad.getUniqueId() == id) {
                return ad;
            }
        }
        return null;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void loadImages(String gameParams) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "loadImages");
        for (int i = 0; i < nativeAds.size(); i++) {
            NativeAd nativeAd = nativeAds.get(i);

            // An ad qualifies when any non-empty URL lacks data. Both images are then cleared, so
            // both are downloaded again even if only one was missing.
            if ((!nativeAd.getMainImgUrl().contentEquals("") && nativeAd.getMainImgData() == null) || (!nativeAd.getIconImgUrl().contentEquals("") && nativeAd.getIconImgData() == null)) {
                //load image
                nativeAd.setIconImgData(null);
                nativeAd.setMainImgData(null);
                nativeAd.setIconFilePath("");
                nativeAd.setMainFilePath("");
                NativeAdManager.getInstance().enqueue(nativeAd);
            }
        }
    }

    public boolean areImagesLoaded() {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "areImagesLoaded");
        for (int i = 0; i < nativeAds.size(); i++) {
            NativeAd nativeAd = nativeAds.get(i);
            // An ad counts as loaded when every non-empty URL has both a file path and data. An
            // empty placement returns true.
            if ((!isNullOrEmpty(nativeAd.getMainImgUrl()) && (isNullOrEmpty(nativeAd.getMainFilePath()) || nativeAd.getMainImgData() == null)) || (!isNullOrEmpty(nativeAd.getIconImgUrl()) && (isNullOrEmpty(nativeAd.getIconFilePath()) || nativeAd.getIconImgData() == null))) {
                return false;
            }
        }

        return true;
    }

    private static boolean isNullOrEmpty(String value) {
        if (value == null || value.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Finds the stored ad by unique id and copies in the image data and file paths from ad.
     * Returns false when ad is null or not contained according to equals.
     */
    public boolean updateImageData(NativeAd ad) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "updateImageData");
        if (ad == null || !nativeAds.contains(ad)) {
            return false;
        }
        else {
            for (int i = 0; i < nativeAds.size(); i++) {
                NativeAd nativeAd = nativeAds.get(i);

                if (nativeAd.getUniqueId() == ad.getUniqueId()) {
                    try {
                        nativeAd.setMainImgData(ad.getMainImgData());
                        nativeAd.setMainFilePath(ad.getMainFilePath());
                        nativeAd.setIconImgData(ad.getIconImgData());
                        nativeAd.setIconFilePath(ad.getIconFilePath());
                        nativeAds.set(i, nativeAd);

                        if (areImagesLoaded()) {
                            NewsFlash.imageDataDownloadComplete(placementName);
                        }
                        return true;
                    }
                    catch (Exception e) {
                        NewsFlash.log(1, LOG_TAG, "Error updating Image Data: " + e.getMessage());
                    }
                }
            }
        }
        return false;
    }
}
