/*
 * Stand-in for Google Play services' pending result (the services are not rebuilt). The stand-in
 * services answer at once: await returns the result, and a callback gets it on the main looper,
 * where the real services deliver theirs.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public R await(long time, TimeUnit unit)
	{
		return mResult;
	}

	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.onResult(mResult);
			}
		});
	}
}
