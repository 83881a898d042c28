/*
 * Drives the screen recorder of a freshly started MyActivity under Robolectric through its chain
 * of requests. Starting asks for capture (request code 271828); after a stop, a preview request
 * (314159) is started, and answering it starts a share request (602214). Each step is answered by
 * feeding a result back to the activity. expectStarted pops these requests from a queue, so
 * results are given in the order the activity starts them. The tests cover four cases: a granted
 * capture saved to the media folder, a denied capture written to the app's external files folder
 * when the media folder can't be made, a stop with no recording, and a later recording after that.
 */
package com.dradavex.msmcomposer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyScreenRecorderTest
{
	@Test
	public void recordingSavesThenOffersPreviewThenShare() throws Exception
	{
		MyActivity activity = GLHost.start();
		// Recordings land in the "Monsters" subfolder of the first external media folder.
		File media = mediaDir(activity);
		MyScreenRecorder recorder = activity.getScreenRecorder();

		recorder.startRecording();
		assertTrue(recorder.isRecording());
		Intent capture = expectStarted(activity, 271828);
		// startRecording has already created the output file, so it is the folder's only entry.
		// The three bytes written give the later content URI something to compare against.
		File video = new File(media, "Monsters").listFiles()[0];
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		// Capture granted: the result carries the system's projection token.
		Binder token = new Binder();
		// With the default IMediaProjection attached under its descriptor, the binder read from
		// the result extras can be turned back into a projection interface in-process.
		token.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
		Bundle extras = new Bundle();
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
		// A granted result with the token moves the prepared recorder to the recording state. The
		// next line reads that state through the shadow of the private MediaRecorder.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtras(extras));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder(recorder)).getState());

		recorder.stopRecording();
		// Idling the main looper lets work that stopRecording queued there run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(recorder.isRecording());
		assertEquals(activity.getString(R.string.save_video), ShadowToast.getTextOfLatestToast());
		// Before the stop, no broadcast was sent, so the first one is the media scan request for
		// the saved file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
		Intent preview = expectStarted(activity, 314159);
		// The started preview intent carries the actual VIEW intent in EXTRA_INTENT.
		Intent view = preview.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		// Reading the content URI back yields the three bytes written earlier, so the URI points
		// at the recorded file.
		assertArrayEquals(new byte[] { 1, 2, 3 }, activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
		// Answering the preview is what makes the recorder start the share request.
		shadowOf(activity).receiveResult(preview, Activity.RESULT_OK, null);
		Intent share = expectStarted(activity, 602214);
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
		// A video saved to the media folder is kept after sharing, so no "delete()" line is
		// logged.
		assertFalse(logged("delete()"));
	}

	@Test
	public void fallbackVideoIsDeletedOnceSharingReturns() throws Exception
	{
		// The media folder can't be made (a file stands in its way and no storage service helps),
		// so getExternalMediaDirs gives null and the app's external files folder is used.
		MyActivity activity = GLHost.start();
		// The media folder's parent is removed and a plain file is created at that path, so the
		// media folder cannot be created beneath it.
		File blocked = mediaDir(activity).getParentFile();
		delete(blocked);
		blocked.createNewFile();
		((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.STORAGE_SERVICE);
		try
		{
			recordThroughTheFallbackPath(activity);
		}
		finally
		{
			// Removing the blocking file lets the media folder be made again, even if the fallback
			// checks fail.
			blocked.delete();
		}
		// The media folder is back: the next recording is scanned and kept.
		recordDenied(activity);
		// The fallback recording sent no broadcast, so index 0 is this recording's scan request.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
		shadowOf(activity).receiveResult(expectStarted(activity, 314159), Activity.RESULT_OK, null);
		shadowOf(activity).receiveResult(expectStarted(activity, 602214), Activity.RESULT_CANCELED, null);
		// Only this recording's file is left in the media folder: a cancelled share does not
		// delete a saved video.
		assertEquals(1, new File(mediaDir(activity), "Monsters").list().length);
	}

	/**
	 * Records with capture denied while the media folder is blocked. It checks that the file goes
	 * to the external files folder, is not scanned, and is removed once sharing returns.
	 */
	private static void recordThroughTheFallbackPath(MyActivity activity) throws Exception
	{
		MyScreenRecorder recorder = activity.getScreenRecorder();

		recorder.startRecording();
		// Capture denied: the prepared recorder is left unstarted.
		shadowOf(activity).receiveResult(expectStarted(activity, 271828), Activity.RESULT_CANCELED, null);
		assertTrue(logged("Screen Record Permission Denied"));
		File folder = new File(activity.getExternalFilesDir(null), "Monsters");
		// startRecording has already made exactly one file in the fallback folder.
		assertEquals(1, folder.list().length);
		recorder.stopRecording();
		shadowOf(Looper.getMainLooper()).idle();
		// Not sent to the media scanner, and no saved toast.
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
		shadowOf(activity).receiveResult(expectStarted(activity, 314159), Activity.RESULT_OK, null);
		shadowOf(activity).receiveResult(expectStarted(activity, 602214), Activity.RESULT_CANCELED, null);
		// Even with the share cancelled, the fallback file is gone once the result comes back.
		assertEquals(0, folder.list().length);
	}

	@Test
	public void aFailedStopAbortsThatRecordingOnly() throws Exception
	{
		// Stopping without a recorder fails.
		MyActivity activity = GLHost.start();
		// With no recording started, stop fails. It shows the abort toast, logs "delete()" and
		// starts nothing.
		activity.getScreenRecorder().stopRecording();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.abort_video), ShadowToast.getTextOfLatestToast());
		assertTrue(logged("delete()"));
		// getNextStartedActivity covers plain starts too, so null means no preview or share was
		// launched.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// The failed stop leaves no state behind: the next recording is saved and offers its
		// preview as usual.
		recordDenied(activity);
		assertEquals(activity.getString(R.string.save_video), ShadowToast.getTextOfLatestToast());
		expectStarted(activity, 314159);
	}

	/** Starts a recording, is denied capture, and stops it. */
	private static void recordDenied(MyActivity activity) throws Exception
	{
		activity.getScreenRecorder().startRecording();
		shadowOf(activity).receiveResult(expectStarted(activity, 271828), Activity.RESULT_CANCELED, null);
		activity.getScreenRecorder().stopRecording();
		// Idling runs the queued save so the caller can check toasts and started requests.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File mediaDir(MyActivity activity)
	{
		// Index 0 is the primary external media folder. In the fallback test its parent is what
		// gets blocked.
		return activity.getExternalMediaDirs()[0];
	}

	private static void delete(File file)
	{
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children are deleted first because File.delete fails on a non-empty folder.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				delete(child);
		}
		file.delete();
	}

	private static MediaRecorder recorder(MyScreenRecorder recorder) throws Exception
	{
		// Reads the private field by name, so renaming mRecorder makes getDeclaredField throw
		// NoSuchFieldException.
		Field field = MyScreenRecorder.class.getDeclaredField("mRecorder");
		field.setAccessible(true);
		return (MediaRecorder) field.get(recorder);
	}

	private static Intent expectStarted(MyActivity activity, int requestCode)
	{
		// Each call pops the oldest request started for result. A null entry or a different
		// request code fails the test.
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	private static boolean logged(String message)
	{
		// Only the "libcomposer" tag is searched, and a message must match exactly.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libcomposer"))
		{
			if (item.msg.equals(message))
				return true;
		}
		return false;
	}
}
