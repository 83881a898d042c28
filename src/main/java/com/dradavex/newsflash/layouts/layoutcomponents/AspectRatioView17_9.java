/*
 * Lays out a RelativeLayout as a 17:9 box sized from the offered width. The box is scaled down in
 * 10% steps until its height fits the display, and children are then measured inside that exact
 * size.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dradavex.newsflash.NewsFlash;

public class AspectRatioView17_9 extends RelativeLayout
{	
	public AspectRatioView17_9(Context context)
	{
	    super(context);
	}

	public AspectRatioView17_9(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);
	}

	public AspectRatioView17_9(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    try
	    {
		    int width = MeasureSpec.getSize(widthMeasureSpec);
		    // Rounded up, so a width of 1080 gives 9*1080/17 = 571.76, which becomes 572.
		    int height = (int) Math.ceil((9f*width)/17);
		    int screenHeight = NewsFlash.getActivity().getWindowManager().getDefaultDisplay().getHeight();
		    // shrink until the 17:9 box fits on the screen
		    while(height > screenHeight)
		    {
		    	// Both sides shrink together and are truncated, so the ratio drifts slightly. On
		    	// an 800-pixel display, 2000 by 1059 goes to 1800 by 953, 1620 by 857, then 1458
		    	// by 771 and stops.
		    	height = (int)(height * 0.9);
		    	width = (int)(width * 0.9);
		    }
		    // EXACTLY makes the layout take this size whatever modes the parent passed in.
		    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	    }
	    catch(Exception e)
	    {
		    // Any exception, such as a null from NewsFlash.getActivity(), falls back to the
		    // parent's own specs with no ratio applied.
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);	    	
	    }
	}
}
