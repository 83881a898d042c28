package com.dradavex.msmcomposer;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dradavex.hydra.HydraGame;

/**
 * Holds the one GL view and places it from the screen size recorded in onMeasure.
 */
class MyLayout extends ViewGroup
{
	private final String APP_TAG = "libcomposer";

	private MyGLView mView;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mViewWidth; // The actual width of the View (in pixels)
	private int mViewHeight; // The actual height of the View (in pixels)
	private int mViewOffsetX; // Number of pixels extra LEFT and RIGHT side (if any) 
	private int mViewOffsetY; // Number of pixels extra TOP and BOTTOM (if any)
	
	public MyLayout(Context context)
	{
		super(context);
		Log.d(APP_TAG, "Layout Created ...");

		mView = new MyGLView(context);
		addView(mView);
	}

	// Function that calculates the view size and the offsets.
	private void determineViewSize(int widthPixels, int heightPixels)
	{
		// On Kindle Fire the measured size is replaced by a fixed 1024x580.
		if (HydraGame.isKindleFire())
		{
			// Kindle Fire uses a fixed view size
			widthPixels = 1024;
			heightPixels = 580;
		}
		
		int viewHeight = heightPixels;
		int viewWidth = widthPixels;

		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		// The view size equals the given size here, so both offsets are 0. With a smaller view
		// they centre it: width 1100 with a view of 1024 gives 38.
		mViewOffsetX = (widthPixels - viewWidth) / 2; // Split evenly on the left & right sides
		mViewOffsetY = (heightPixels - viewHeight) / 2; // Split evenly on the top & bottom
		
		Log.d(APP_TAG, "View is: " + mViewWidth + "x" + mViewHeight + " with offset (" + mViewOffsetX + ", " + mViewOffsetY + ")\n");
	}

	public void onDestroy()
	{
		Log.d(APP_TAG, "Layout onDestroy() ...");
		mView.onDestroy();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		Log.d(APP_TAG, "Layout onLayout() ...");
		// Position the GLSurfaceView using the computed size and offsets
		determineViewSize(mScreenWidth, mScreenHeight);
		mView.layout(mViewOffsetX, mViewOffsetY, mViewOffsetX + mViewWidth, mViewOffsetY + mViewHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Log.d(APP_TAG, "Layout onMeasure() ...");
		mScreenWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		mScreenHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		Log.d(APP_TAG, "Screen size determined to be (" + mScreenWidth + ", " + mScreenHeight + ")\n");
		// The spec sizes become this layout's own size. The child view is never measured, only
		// laid out.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void onPause()
	{
		Log.d(APP_TAG, "Layout onPause() ...");
		mView.onPause();
	}

	public void onResume()
	{
		Log.d(APP_TAG, "Layout onResume() ...");
		mView.onResume();
	}

	public void onStart()
	{

	}

	public void onStop()
	{

	}
}
