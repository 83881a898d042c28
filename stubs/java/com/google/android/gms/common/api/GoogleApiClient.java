/*
 * Stand-in for Google Play services' API client (sign-in is not rebuilt): connecting always
 * succeeds, and onConnected arrives on the main looper as the real client delivers it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final ConnectionCallbacks mCallbacks;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener)
		{
			mCallbacks = callbacks;
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public Builder setGravityForPopups(int gravity)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(mCallbacks);
		}
	}

	private final ConnectionCallbacks mCallbacks;
	private volatile boolean mConnected = false;
	private volatile boolean mConnecting = false;

	private GoogleApiClient(ConnectionCallbacks callbacks)
	{
		mCallbacks = callbacks;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean isConnecting()
	{
		return mConnecting;
	}

	public void reconnect()
	{
		mConnected = false;
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				// A disconnect in the meantime calls the attempt off.
				if (!mConnecting)
					return;
				mConnecting = false;
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect()
	{
		mConnecting = false;
		mConnected = false;
	}
}
