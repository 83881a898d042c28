/*
 * Wraps one native ad as a selectable list row, holding its title and icon path with the ad and
 * its activity.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.app.Activity;

import com.dradavex.newsflash.NativeAd;

public class ListViewSelectFeatureItem {
    private String titleText;
    private String iconPath;
    private NativeAd nativeAd;
    private Activity activity;

    /**
     * The ad must be non-null since its getters run first; title and icon path are read once, so
     * the setters below change only this item's fields.
     */
    public ListViewSelectFeatureItem(NativeAd nativeAd, Activity activity){
        this.titleText = nativeAd.getTitleText();
        this.iconPath = nativeAd.getIconFilePath();
        this.nativeAd = nativeAd;
        this.activity = activity;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getTitleText() {
        return titleText;
    }

    public NativeAd getNativeAd(){ return nativeAd; }

    public Activity getActivity(){ return activity; }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }


}
