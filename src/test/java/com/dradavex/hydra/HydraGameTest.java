/*
 * Drives MyLib, the bridge between the activity and the game engine, under Robolectric and checks
 * what reaches the engine and the device. Each test starts the program with GLHost.start and makes
 * calls on the MyLib singleton. It then idles the main looper so posted work runs, drains the
 * activity, and reads GLHost.engineLog, whose lines name the engine calls made. The popup tests
 * pair dialog clicks with the engine lines those clicks cause. A blocking popup is shown from the
 * GL thread through queueEvent and released from the test thread. The other tests cover the soft
 * keyboard, intents for links and email, secure storage, device facts and application properties.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;
import com.dradavex.msmcomposer.MyLib;

import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HydraGameTest
{
	/**
	 * The engine lines a popup answer produces, true for OK and false for cancel. The tests
	 * compare whole lines, so the exact argument format matters.
	 */
	private static final String OK = "HydraGame.sendMsgPopupTextResult(true)";
	private static final String CANCEL = "HydraGame.sendMsgPopupTextResult(false)";

	@Test
	public void popupOkAndCancelReachTheEngine() throws Exception
	{
		MyActivity activity = GLHost.start();
		// The dialog is idled into view before getLatestAlertDialog is read, so the show runs
		// through the main looper.
		MyLib.getInstance().showPopup("Save?", true);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MyLib.getInstance().showPopup("Save?", true);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The click reaches its listener through the main looper, which then queues the answer.
		shadowOf(Looper.getMainLooper()).idle();
		// Draining lets queued engine calls run, so both answers are in the log before it is read.
		GLHost.drain(activity);
		List<String> log = GLHost.engineLog();
		// OK's line must be present and cancel's must come after it. The whole log is the failure
		// message, so a mismatch shows every line.
		assertTrue(log.toString(), log.indexOf(OK) >= 0 && log.indexOf(CANCEL) > log.indexOf(OK));
	}

	@Test
	public void blockingPopupWaitsUntilReleased() throws Exception
	{
		MyActivity activity = GLHost.start();
		// OK and back (cancel) release the wait and answer the engine; the rest release it silently.
		assertEquals(OK, blockingPopup(activity, new Release()
		{
			public void release(AlertDialog dialog)
			{
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}));
		assertEquals(CANCEL, blockingPopup(activity, new Release()
		{
			public void release(AlertDialog dialog)
			{
				dialog.onBackPressed();
			}
		}));
		// Closing all popups ends the wait without sending any answer, so the helper returns null.
		assertNull(blockingPopup(activity, new Release()
		{
			public void release(AlertDialog dialog)
			{
				MyLib.getInstance().onClosePopUps();
			}
		}));
		// onClosePopUps also dismisses the dialog; it does not only release the waiting thread.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// onResume likewise releases a waiting popup without sending an answer.
		assertNull(blockingPopup(activity, new Release()
		{
			public void release(AlertDialog dialog)
			{
				MyLib.getInstance().onResume();
			}
		}));
	}

	/**
	 * Ends a shown blocking popup. Each case in the test passes a different way of doing it.
	 */
	private interface Release
	{
		void release(AlertDialog dialog);
	}

	/** Shows a blocking popup from the GL thread, releases it, and gives the engine's last popup result after it. */
	private static String blockingPopup(MyActivity activity, Release release) throws Exception
	{
		// The GL-thread job counts this down once showPopupBlocking returns, which tells the test
		// whether the GL thread is still held.
		final CountDownLatch done = new CountDownLatch(1);
		// This is the log size before the call. Only later lines are searched, so answers from
		// earlier popups in the same test are not taken for this one's.
		int before = GLHost.engineLog().size();
		// Runs on the GL thread, which is the thread showPopupBlocking holds.
		MyLib.getInstance().queueEvent(new Runnable()
		{
			public void run()
			{
				MyLib.getInstance().showPopupBlocking("Wait", true, true);
				done.countDown();
			}
		});
		try
		{
			AlertDialog dialog = null;
			// Polls for up to 10 seconds, because the GL thread must first ask for the dialog and
			// the main looper must then show it.
			long deadline = System.currentTimeMillis() + 10000;
			while (dialog == null && System.currentTimeMillis() < deadline)
			{
				shadowOf(Looper.getMainLooper()).idle();
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				// Matching on the message keeps an earlier popup's dialog, which may still be the
				// latest, from being taken.
				if (latest != null && latest.isShowing() && "Wait".equals(shadowOf(latest).getMessage().toString()))
					dialog = latest;
				else
					Thread.sleep(10);
			}
			assertNotNull(dialog);
			// This 50 ms wait must time out, because the GL thread is still blocked while the
			// dialog shows.
			assertFalse(done.await(50, TimeUnit.MILLISECONDS));
			release.release(dialog);
			// Runs whatever the release posted to the main looper, then allows up to 10 seconds
			// for the GL thread to return.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
		finally
		{
			// Never leave the GL thread waiting.
			MyLib.getInstance().onResume();
		}
		// Draining puts any answer the release queued into the log.
		GLHost.drain(activity);
		List<String> log = GLHost.engineLog();
		String result = null;
		// Keeps the last popup-result line written after before. It stays null when the release
		// sent nothing.
		for (String line : log.subList(before, log.size()))
		{
			if (line.startsWith("HydraGame.sendMsgPopupTextResult"))
				result = line;
		}
		return result;
	}

	@Test
	public void showKeyboardShowsAndHidesTheSoftKeyboard() throws Exception
	{
		GLHost.start();
		InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		// showKeyboard returns true in both directions, and the shadow input manager then reports
		// whether the keyboard is visible.
		assertTrue(MyLib.getInstance().showKeyboard(true));
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertTrue(MyLib.getInstance().showKeyboard(false));
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void webPagesAndEmailLaunchTheirIntents() throws Exception
	{
		MyActivity activity = GLHost.start();
		// A plain link starts an ACTION_VIEW intent that carries the link as its data.
		MyLib.getInstance().launchWebPage("https://example.com/help");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/help"), view.getData());

		// A mailto link is split at ? and &, each part URL-decoded, and sent by email.
		MyLib.getInstance().launchWebPage("mailto:help%40example.com?subject=Song+help&body=It%20stops%3F");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("help@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Song help", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It stops?", email.getStringExtra(Intent.EXTRA_TEXT));

		// This call must start no activity and must log no web-view error; only the absence of
		// both is checked.
		MyLib.getInstance().launchWebNotView("https://example.com/ping");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Every message under MyLib.APP_TAG is checked for the error prefix.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MyLib.APP_TAG))
			assertFalse(item.msg, item.msg.startsWith("ERROR: Unable to open web view"));
	}

	@Test
	public void secureStorageReplacesTheWholeCategory() throws Exception
	{
		GLHost.start();
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("user", "ann");
		table.put("token", "t1");
		MyLib.getInstance().writeSecureStorage("auth", table);
		Hashtable<String, String> other = new Hashtable<String, String>();
		other.put("volume", "5");
		MyLib.getInstance().writeSecureStorage("settings", other);

		// The second write for auth holds only token. Reading back just that shows a write
		// replaces the category rather than merging keys.
		table.clear();
		table.put("token", "t2");
		MyLib.getInstance().writeSecureStorage("auth", table);
		// The target starts with a stale entry, so the equality check also shows that
		// readSecureStorage clears the table before filling it.
		Hashtable<String, String> read = new Hashtable<String, String>();
		read.put("stale", "x");
		MyLib.getInstance().readSecureStorage("auth", read);
		assertEquals(table, read);
		// Reading settings into the same table gives only its own entry, which shows the later
		// auth write left the other category alone.
		MyLib.getInstance().readSecureStorage("settings", read);
		assertEquals(other, read);
	}

	@Test
	public void deviceAndAppInfoComeFromTheInstall() throws Exception
	{
		GLHost.start();
		MyLib lib = MyLib.getInstance();
		// The version name and version code are as this test install reports them.
		assertEquals("2.0.5", lib.getVersion());
		assertEquals(1000, lib.getVersionCode());
		assertEquals("android", lib.getPlatform());
		String uuid = lib.getUUID();
		assertEquals(uuid, UUID.fromString(uuid).toString());
		// The returned UUID must match the one stored in shared preferences under device_id.
		assertEquals(uuid, RuntimeEnvironment.getApplication().getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).getString("device_id", null));
		// In this environment the MAC address reads as all zeros and the IMEI as empty.
		assertEquals("00:00:00:00:00:00", lib.getMACAddress());
		assertEquals("", lib.getIMEI());
		// The locale language here is a three-letter code.
		assertEquals("eng", lib.GetCurrentLocaleLang());
		assertEquals(0, lib.getScreenOrientation());
		assertTrue(lib.getScreenDPI() > 0 && lib.getDeviceSize() > 0);
		assertEquals("", lib.getProxyAddress());
		assertFalse(lib.isAmazonStreamBox());
		assertTrue(lib.checkInternetConnection());
		assertTrue(lib.getAvailableDiskSpace() >= 0);
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", HydraGame.md5(""));
		lib.setDeviceVolume(0.5f);
		// The volume is read back within 0.07 of the value set, not exactly.
		assertEquals(0.5f, lib.getDeviceVolume(), 0.07f);
	}

	@Test
	public void applicationPropertiesPreferSystemPropertiesThenTheFileThenEmpty() throws Exception
	{
		GLHost.start();
		MyLib lib = MyLib.getInstance();
		// A key found in neither place gives an empty string, not null.
		assertEquals("", lib.getApplicationProperty("HYDRA_TEST_KEY"));
		// As if app.properties held the key.
		lib.appProperties.setProperty("HYDRA_TEST_KEY", "from-file");
		assertEquals("from-file", lib.getApplicationProperty("HYDRA_TEST_KEY"));
		// A system property with the same name wins over the file's value.
		System.setProperty("HYDRA_TEST_KEY", "from-system");
		try
		{
			assertEquals("from-system", lib.getApplicationProperty("HYDRA_TEST_KEY"));
		}
		finally
		{
			// The property is cleared in finally so it cannot affect later tests in the same JVM.
			System.clearProperty("HYDRA_TEST_KEY");
		}
	}
}
