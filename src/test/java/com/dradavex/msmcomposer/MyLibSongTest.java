/*
 * Covers songs arriving through VIEW intents and songs sent out through FileProvider. An opened
 * song is queued in MyLib, where dequeueSong, isFilenameOnly and numBytesRead report it, and the
 * engine checks it on each resume until releaseQueuedSong is called. Export starts a SEND intent
 * directly when one app can handle it, and a chooser when several can.
 */
package com.dradavex.msmcomposer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MyLibSongTest
{
	/**
	 * Files written to getFilesDir() are reached under this prefix, as the first test shows.
	 */
	private static final String PROVIDER = "content://com.dradavex.msmcomposer.provider/files/";

	@Test
	public void aSongOpenedWithTheAppIsCheckedOnResumeUntilReleased() throws Exception
	{
		byte[] song = { 4, 5, 6, 7 };
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.bbb").toPath(), song);
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(PROVIDER + "song.bbb"), "application/octet-stream");
		// The manifest sends this VIEW intent to MyActivity.
		assertEquals(MyActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.name);
		MyActivity activity = GLHost.start(open);
		final MyLib lib = MyLib.getInstance();
		assertArrayEquals(song, lib.dequeueSong());
		assertFalse(lib.isFilenameOnly());
		assertEquals(4, lib.numBytesRead());
		// The number of checks so far is kept to compare with after the release.
		int checks = Collections.frequency(GLHost.engineLog(), "MyLib.checkImportedSong()");
		assertTrue(checks > 0);

		lib.releaseQueuedSong();
		GLHost.onGlThread(activity, new Runnable()
		{
			public void run()
			{
				lib.resumeGame();
			}
		});
		// After release, resuming adds no further check.
		assertEquals(checks, Collections.frequency(GLHost.engineLog(), "MyLib.checkImportedSong()"));
	}

	@Test
	public void aFileUriIsQueuedByNameAndAnUnreadableOneNotAtAll() throws Exception
	{
		MyActivity activity = GLHost.start();
		MyLib lib = MyLib.getInstance();
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/song.bbb")));
		// A file URI is queued as its path text, not read: the 25 bytes are the length of
		// "/sdcard/Download/song.bbb".
		assertArrayEquals("/sdcard/Download/song.bbb".getBytes(), lib.dequeueSong());
		assertTrue(lib.isFilenameOnly());
		assertEquals(25, lib.numBytesRead());

		lib.releaseQueuedSong();
		// A provider URI for a file that does not exist queues nothing.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PROVIDER + "missing.bbb")));
		assertNull(lib.dequeueSong());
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
		// With a single app able to take the send, it is started directly.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app("mail"));

		MyLib.getInstance().exportSong(song.getAbsolutePath(), "Share with", "My song", "Listen");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10002, started.requestCode);
		assertEquals(Intent.ACTION_SEND, started.intent.getAction());
		Uri uri = started.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(PROVIDER + "song.bbb", uri.toString());
		assertEquals("My song", started.intent.getStringExtra(Intent.EXTRA_SUBJECT));

		// A second matching app turns the next export into a chooser that carries the send intent
		// inside it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app("chat"));
		MyLib.getInstance().exportSong(song.getAbsolutePath(), "Share with", "My song", "Listen");
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertNotNull(started.intent.getParcelableExtra(Intent.EXTRA_INTENT));
	}

	private static ResolveInfo app(String name)
	{
		// Gives just enough package and class for the package manager to count the app as a match.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example." + name;
		info.activityInfo.name = "com.example." + name + ".Share";
		return info;
	}
}
