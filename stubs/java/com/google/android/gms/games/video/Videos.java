/*
 * Stand-in for Google Play games' video capture API (the service is not rebuilt). The capture
 * overlay itself is not rebuilt, so its intent leads nowhere and no overlay state changes arrive.
 */
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Videos
{
	public static final String ACTION_CAPTURE_OVERLAY = "standin.gms.games.CAPTURE_OVERLAY";

	public interface CaptureOverlayStateListener
	{
		void onCaptureOverlayStateChanged(int overlayState);
	}

	public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener)
	{
	}

	public void unregisterCaptureOverlayStateChangedListener(GoogleApiClient client)
	{
	}

	public boolean isCaptureSupported(GoogleApiClient client)
	{
		return true;
	}

	public Intent getCaptureOverlayIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_CAPTURE_OVERLAY);
	}
}
