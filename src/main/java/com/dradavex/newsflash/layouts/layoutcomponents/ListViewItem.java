/*
 * Holds the display values for one native-ad list row. The constructor copies the title, action
 * text and icon path out of the ad once. The setters change only these copies and leave the ad
 * itself untouched.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.app.Activity;

import com.dradavex.newsflash.NativeAd;

public class ListViewItem 
{
	private String titleText;
	private String iconPath;
	private String buttonText;
	private NativeAd nativeAd;
	private Activity activity;

	/**
	 * The ad must be non-null because its getters are called here. Later changes inside the ad are
	 * not seen by this row.
	 */
	public ListViewItem(NativeAd ad, Activity nfactivity)
	{
		titleText = ad.getTitleText();
		buttonText = ad.getActionText();
		iconPath = ad.getIconFilePath();
		nativeAd = ad;
		activity = nfactivity;
	}
	
	public String getIconPath()
	{
		return iconPath;
	}
	
	public String getButtonText()
	{
		return buttonText;
	}
	
	public String getTitleText()
	{
		return titleText;
	}
	
	public NativeAd getNativeAd()
	{
		return nativeAd;
	}
	
	public Activity getActivity()
	{
		return activity;
	}
	
	public void setTitleText(String title_text)
	{
		titleText = title_text;
	}
	
	public void setButtonText(String button_text)
	{
		buttonText = button_text;
	}
	
	public void setIconPath(String icon_path)
	{
		iconPath = icon_path;
	}
}
