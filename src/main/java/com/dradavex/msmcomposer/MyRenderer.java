/*
 * Renderer for MyGLView's GL thread that owns the MyLib game and HydraSocial instances and turns
 * surface callbacks and queued input into native calls. onSurfaceCreated runs initGL, and
 * onSurfaceChanged initializes social and computes the logical screen size for native init; both
 * then resume the game. onDrawFrame ticks the game every frame. Touch, accelerometer and lifecycle
 * calls arrive through MyGLView's queueEvent.
 */
package com.dradavex.msmcomposer;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraSocial;
import com.dradavex.hydra.HydraSocialConfig;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRenderer implements GLSurfaceView.Renderer
{
	private final String APP_TAG = "libcomposer";
	
	private final MyLib mLib;
	private final HydraSocial mSocial;
	private int deviceRefreshTimer = 1;

	public MyRenderer(Context context, GLSurfaceView surface)
	{
		Log.d(APP_TAG, "Renderer (" + this + ") Created ...");
		
		HydraConfig config = new HydraConfig();
		config.context = context.getApplicationContext();
		// The context must be an Activity, or this cast throws ClassCastException.
		config.activity = (Activity)context;
		config.surface = surface;
		config.APP_TAG = APP_TAG;
		config.audioMaxSounds = MyLib.MAX_SOUNDS;
		config.audioCachedSounds = MyLib.MAX_CACHED_SOUNDS;
		config.audioSampleRate = MyConsts.AUDIO_SAMPLE_RATE;
		config.audioStereo = MyConsts.AUDIO_STEREO;
		
    	mLib = new MyLib(config);
		
		// Social
		HydraSocialConfig socialConfig = new HydraSocialConfig();
		socialConfig.context = context;
		socialConfig.APP_TAG = APP_TAG;
		socialConfig.surface = surface;
		
		mSocial = new HydraSocial(socialConfig);
	}

	public void handleAccelEvent(float x, float y, float z)
	{
		 mLib.accel(x, y, z);
	}

	/**
	 * Both DOWN kinds map to touchDown and both UP kinds to touchUp. MyGLView sends only the
	 * primary pointer here, and any other action code is just logged.
	 */
	public void handleTouchEvent(int action, float x, float y)
	{			
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			mLib.touchDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mLib.touchMove(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mLib.touchUp(x, y);
			break;
		default:
			Log.d(APP_TAG, "What event is this: " + action);
			break;
		}

	}
	
	public void handleTouchStateEvent(float[] x, float[] y)
	{			
		mLib.touchState(x, y);
	}

	public void onDestroy()
	{
		Log.d(APP_TAG, "Rendering/Game (" + this + ") thread destroyed ...\n");
		// Teardown order: sound, then store, then native kill, then social.
		mLib.quitSound(); 
		mLib.destroy();
		mLib.kill();
		mSocial.kill();
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{		
		mLib.tick();
	}
	
	public void onPause()
	{
		Log.d(APP_TAG, "MyRender::onPause()");
		Log.d(APP_TAG, "Rendering/Game (" + this + ") thread paused ...\n");
		mLib.pauseGame();
	}
	
	public void onResume()
	{
		// Only logs; resumeGame runs from onSurfaceCreated and onSurfaceChanged instead.
		Log.d(APP_TAG, "Rendering/Game (" + this + ") thread resumed ...\n");
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Log.d(APP_TAG, "Renderer (" + this + ") onSurfacedChanged() to " + width + "x" + height);

		mSocial.init();
		
		float allotedWidth = MyLib.TARGET_WIDTH;
		float allotedHeight = MyLib.TARGET_HEIGHT;
		// Example: 1024x768 gives 327680/368640 ≈ 0.889, so height grows to 360 while width stays
		// 480; 1920x1080 gives ≈ 1.185, so width widens to about 569 while height stays 320.
		float ratio = (width * MyLib.TARGET_HEIGHT) / (height * MyLib.TARGET_WIDTH);

		if (ratio > 1.0f)
			allotedWidth *= ratio;
		if (ratio < 1.0f)
			allotedHeight /= ratio;

		mLib.init(mLib.getApkPath(), width, height, allotedWidth, allotedHeight);
		mLib.resumeGame();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.d(APP_TAG, "Renderer (" + this + ") onSurfaceCreated() ...");
		mLib.initGL();
		mLib.resumeGame();
	}
}
