package com.dradavex.msmcomposer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MyLibSongTest
{
	@Test
	public void aQueuedSongIsCheckedOnResumeUntilReleased() throws Exception
	{
		MyActivity activity = GLHost.start();
		final MyLib lib = MyLib.getInstance();
		byte[] song = { 1, 2, 3 };
		lib.queueImportSong(song, true, 3);
		song[0] = 9;
		assertArrayEquals(new byte[] { 1, 2, 3 }, lib.dequeueSong());
		assertTrue(lib.isFilenameOnly());
		assertEquals(3, lib.numBytesRead());

		GLHost.onGlThread(activity, new Runnable()
		{
			public void run()
			{
				lib.resumeGame();
			}
		});
		assertEquals(1, Collections.frequency(GLHost.engineLog(), "MyLib.checkImportedSong()"));

		lib.releaseQueuedSong();
		assertNull(lib.dequeueSong());
		GLHost.onGlThread(activity, new Runnable()
		{
			public void run()
			{
				lib.resumeGame();
			}
		});
		assertEquals(1, Collections.frequency(GLHost.engineLog(), "MyLib.checkImportedSong()"));
	}

	@Test
	public void exportSharesTheFileThroughTheProviderWithAChooserForSeveralApps() throws Exception
	{
		MyActivity activity = GLHost.start();
		File song = new File(activity.getFilesDir(), "song.bbb");
		try (FileOutputStream out = new FileOutputStream(song))
		{
			out.write(new byte[] { 1, 2, 3 });
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app("mail"));

		MyLib.getInstance().exportSong(song.getAbsolutePath(), "Share with", "My song", "Listen");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10002, started.requestCode);
		assertEquals(Intent.ACTION_SEND, started.intent.getAction());
		Uri uri = started.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.dradavex.msmcomposer.provider/files/song.bbb", uri.toString());
		assertEquals("My song", started.intent.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app("chat"));
		MyLib.getInstance().exportSong(song.getAbsolutePath(), "Share with", "My song", "Listen");
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertNotNull(started.intent.getParcelableExtra(Intent.EXTRA_INTENT));
	}

	private static ResolveInfo app(String name)
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example." + name;
		info.activityInfo.name = "com.example." + name + ".Share";
		return info;
	}
}
