/*
 * Sizes an ImageView to its drawable's aspect ratio at the offered width. It then shrinks width
 * and height together in 5% steps until the height is within 95% of the display height. Without a
 * drawable it measures normally.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dradavex.newsflash.NewsFlash;

public class DynamicImageView extends ImageView
{
    public DynamicImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable drawable = getDrawable();

        if (drawable != null)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows the drawable's intrinsic ratio, so a width of 800 with a 400x500
            // drawable gives 1000.
            int height = (int) Math.ceil((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
            
            // shrink until the image fits within 95% of the screen height
            Activity activity = NewsFlash.getActivity();
            while(height > (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.95))
            {
            	// With a 1000-pixel display the limit is 950, so 800 by 1000 becomes 760 by 950
            	// and stops, since 950 is not above 950. The display height is read again on each
            	// pass.
            	height = (int)(height * 0.95);
            	width = (int)(width * 0.95);
            }
            // The size is set directly, so the spec modes are ignored and the height is not
            // bounded by what the parent offered.
            setMeasuredDimension(width, height);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
