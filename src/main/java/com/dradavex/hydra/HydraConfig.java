package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

// Holds the parameters passed to the HydraGame constructor.
public class HydraConfig
{
	public Context context;
	public Activity activity;
	public GLSurfaceView surface;
	public String APP_TAG;
	public int audioMaxSounds;
	public int audioCachedSounds;
	public int audioSampleRate;
	public boolean audioStereo;
	/** Path of an expansion zip whose assets/ entries are read before the app's assets; null for none. */
	public String audioAssetLocation;
}
