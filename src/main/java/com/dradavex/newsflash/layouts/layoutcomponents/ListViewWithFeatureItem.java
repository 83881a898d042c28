/*
 * Wraps one native ad as a list row with a button, copying its title, action text, icon path and
 * main text once and keeping the ad and activity beside them.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.app.Activity;

import com.dradavex.newsflash.NativeAd;

public class ListViewWithFeatureItem {
    private String buttonText;
    private String titleText;
    private String descriptionText;
    private String iconPath;
    private NativeAd nativeAd;
    private Activity activity;

    /**
     * Needs a non-null ad; the button label is the ad's action text, the description its main
     * text.
     */
    public ListViewWithFeatureItem(NativeAd nativeAd, Activity activity){
        this.titleText = nativeAd.getTitleText();
        this.buttonText = nativeAd.getActionText();
        this.iconPath = nativeAd.getIconFilePath();
        this.descriptionText = nativeAd.getMainText();
        this.nativeAd = nativeAd;
        this.activity = activity;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getDescriptionText(){ return descriptionText; }

    public NativeAd getNativeAd(){ return nativeAd; }

    public Activity getActivity(){ return activity; }

    /**
     * Setters overwrite only these copied fields; the description has none, so it always holds the
     * ad's main text as read in the constructor.
     */
    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }


}
