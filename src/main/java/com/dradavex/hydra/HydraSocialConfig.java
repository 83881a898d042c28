package com.dradavex.hydra;

import android.content.Context;
import android.opengl.GLSurfaceView;

// Holds the parameters passed to the HydraSocial constructor.
public class HydraSocialConfig {
	/**
	 * The HydraSocial constructor reads only context, surface and APP_TAG. Surface may be null.
	 */
	public Context context;
	public GLSurfaceView surface;
	public String APP_TAG;
    public String gameId;
    public String authURL;
}
