package com.dradavex.hydra.sound;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SoundManTest
{
	@Test
	public void releaseEndsEveryClipThread() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		SoundMan soundMan = new SoundMan(context, 2, 2, 22050, false);
		soundMan.release();

		long deadline = System.currentTimeMillis() + 10000;
		while (stopped() < 2 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertEquals(2, stopped());
	}

	private static int stopped()
	{
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libcomposer"))
		{
			if (item.msg.startsWith("Stopping Audio Clip thread"))
				count++;
		}
		return count;
	}
}
