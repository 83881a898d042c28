/*
 * Checks MyLib calls made from outside the GL thread: pause and resume reach the engine on that
 * thread, and shutdown and the exit dialog finish the activity. The permission test shows
 * requestPermission and requestManifestPermissions ask only for permissions not yet granted.
 */
package com.dradavex.msmcomposer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyLibTest
{
	@Test
	public void pauseAndResumeRunOnTheGlThread() throws Exception
	{
		MyActivity activity = GLHost.start();
		// Called from the test thread; drain waits until the GL thread has run the pause.
		MyLib.getInstance().requestPauseGame();
		GLHost.drain(activity);
		List<String> log = GLHost.engineLog();
		assertEquals("MyLib.pause(true)", log.get(log.size() - 1));

		// A queued song is checked once the game resumes.
		MyLib.getInstance().queueImportSong(new byte[] { 1, 2, 3 }, false, 3);
		MyLib.getInstance().requestResumeGame();
		GLHost.drain(activity);
		log = GLHost.engineLog();
		int resumed = log.lastIndexOf("MyLib.pause(false)");
		// pause(false) must follow the last pause(true), and the song check must follow the
		// resume.
		assertTrue(log.toString(), resumed > log.lastIndexOf("MyLib.pause(true)") && log.lastIndexOf("MyLib.checkImportedSong()") > resumed);
	}

	@Test
	public void shutdownFinishesTheActivity() throws Exception
	{
		MyActivity activity = GLHost.start();
		MyLib.getInstance().requestShutdown();
		// Finishing happens through the main looper, so it is idled first.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitDialogFinishesOnYesAndStaysOnNo() throws Exception
	{
		MyActivity activity = GLHost.start();
		MyLib.getInstance().showExitDialog();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle().toString());
		// The negative button closes the dialog and leaves the game running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		MyLib.getInstance().showExitDialog();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void permissionsAreAskedForWhenNotGranted() throws Exception
	{
		MyActivity activity = GLHost.start();
		ShadowActivity shadow = shadowOf(activity);
		MyLib lib = MyLib.getInstance();
		assertFalse(lib.hasPermission(Manifest.permission.RECORD_AUDIO));
		lib.requestPermission(Manifest.permission.RECORD_AUDIO, 7);
		assertEquals(7, shadow.getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, shadow.getLastRequestedPermission().requestedPermissions);

		// Every declared permission not granted yet is asked for with it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		lib.requestManifestPermissions(Manifest.permission.RECORD_AUDIO, 8);
		assertEquals(8, shadow.getLastRequestedPermission().requestCode);
		// The permission asked for comes first, then the declared ones still not granted; the
		// three granted just above are left out.
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadow.getLastRequestedPermission().requestedPermissions);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(lib.hasPermission(Manifest.permission.RECORD_AUDIO));
		lib.requestPermission(Manifest.permission.RECORD_AUDIO, 9);
		lib.requestManifestPermissions(Manifest.permission.RECORD_AUDIO, 9);
		// Once RECORD_AUDIO is granted, neither call makes a request, so the last request code is
		// still 8.
		assertEquals(8, shadow.getLastRequestedPermission().requestCode);
	}
}
