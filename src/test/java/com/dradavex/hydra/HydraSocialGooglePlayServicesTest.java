/*
 * Tests HydraSocialGooglePlayServices, the engine's link to the Google Play Games API, through the
 * calls the engine makes on the GL thread. Each test starts the program, has the engine initialise
 * Google Play, and then connects and disconnects through GLHost.onGlThread. It checks the engine
 * calls counted in GLHost.engineLog, the messages logged under the class's tag, and the activities
 * started for a result. Results of those activities are fed back through the shadow activity, with
 * the main looper idled after each. The Games API seen here offers helpers, defineIncremental and
 * bestScore, which set up and inspect achievement and leaderboard state.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HydraSocialGooglePlayServicesTest
{
	/**
	 * Prefix of the engine lines this class produces; count adds it in front of the call text.
	 */
	private static final String GPS = "HydraSocialGooglePlayServices.";

	private MyActivity mActivity;

	/** Starts the program and lets the engine load Google Play from the manifest. */
	private void start() throws Exception
	{
		mActivity = GLHost.start();
		// ShadowLog is cleared after setup so that counts and logged checks see only what the
		// test's own calls produce.
		engine(new Runnable() { public void run() { HydraSocial.getInstance().initGooglePlay(); } });
		ShadowLog.clear();
	}

	private void engine(Runnable call) throws Exception
	{
		// Runs the call on the program's GL thread. The tests read results straight after, so they
		// depend on the call having finished.
		GLHost.onGlThread(mActivity, call);
	}

	private void connect() throws Exception
	{
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.connect(); } });
	}

	private void disconnect() throws Exception
	{
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.disconnect(); } });
	}

	private void result(int requestCode, int resultCode)
	{
		// Delivers an activity result with no data, then idles the main looper so anything it
		// posts runs before the assertions.
		shadowOf(mActivity).callOnActivityResult(requestCode, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(String call)
	{
		// Only exact matches are counted, so a call with other arguments is not counted.
		int n = 0;
		for (String line : GLHost.engineLog())
			if (line.equals(GPS + call))
				n++;
		return n;
	}

	private static boolean logged(String message)
	{
		// An exact text match against the messages under the class's tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HydraSocialGooglePlayServices"))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	/** Waits for the engine stand-in to hear of drive data, and clears the log for the next. */
	private String driveData() throws Exception
	{
		// Gives up after 10 seconds. The log is read afresh on each pass and restarts along with
		// ShadowLog, so clearing it on a hit stops the next call from finding this line again.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (String line : GLHost.engineLog())
				if (line.startsWith(GPS + "onGoogleDriveData"))
				{
					ShadowLog.clear();
					return line;
				}
			Thread.sleep(10);
		}
		throw new AssertionError("no drive data");
	}

	@Test
	public void engineSignsInAndUsesAchievementsLeaderboardsAndDrive() throws Exception
	{
		start();
		connect();
		// Connecting reports the login to the engine once.
		assertEquals(1, count("onGooglePlayDidLogin()"));
		assertTrue(HydraSocialGooglePlayServices.isConnected());

		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.setAchievement("ach_first_song", 100); } });
		// Setting the same achievement a second time sends no second notice to the engine.
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.setAchievement("ach_first_song", 100); } });
		assertEquals(1, count("onGooglePlayAchievement(ach_first_song)"));
		// The achievements are reloaded on connecting.
		disconnect();
		assertEquals(1, count("onGooglePlayDidLogout()"));
		assertFalse(HydraSocialGooglePlayServices.isConnected());
		connect();
		// After reconnecting, the achievement set with 100 reads as unlocked at 1.0, and an
		// unknown id reads as -1.
		assertTrue(HydraSocialGooglePlayServices.isUnlocked("ach_first_song"));
		assertEquals(1.0, HydraSocialGooglePlayServices.getAchievement("ach_first_song"), 0);
		assertEquals(-1.0, HydraSocialGooglePlayServices.getAchievement("ach_unknown"), 0);

		// setLeaderboard cuts 1234.9 down to 1234, as the log shows. sendEvent is called, but its
		// effect is not checked.
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.setLeaderboardName("lb_songs"); HydraSocialGooglePlayServices.setLeaderboard(1234.9); HydraSocialGooglePlayServices.sendEvent("ev_play", 2); } });
		assertTrue(logged("Set Leaderboard Score 1234"));
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.showLeaderboard(); } });
		ShadowActivity.IntentForResult shown = shadowOf(mActivity).getNextStartedActivityForResult();
		// The board opens for a result under REQUEST_LEADERBOARD, using the name that was set
		// earlier.
		assertEquals(HydraSocialGooglePlayServices.REQUEST_LEADERBOARD, shown.requestCode);
		assertEquals("lb_songs", shown.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
		// The board's screen closes: the engine refreshes.
		ShadowLog.clear();
		// Returning RESULT_OK from that screen makes the engine refresh once.
		shadowOf(mActivity).receiveResult(shown.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("onGooglePlayRefresh()"));

		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.writeData("save.txt", "first line\nsecond"); } });
		ShadowLog.clear();
		// The write finishes on its own thread: read until the file is there.
		String data = "";
		// Retries up to 100 reads until the line ends in status 0. A missing file gives status 4
		// instead, and each driveData waits up to 10 seconds.
		for (int i = 0; i < 100 && !data.endsWith(", 0)"); i++)
		{
			engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.readData("save.txt"); } });
			data = driveData();
		}
		// The expected line holds only the text before the newline.
		assertEquals(GPS + "onGoogleDriveData(first line, 0)", data);
	}

	@Test
	public void aPartialValueIncrementsTheAchievementToThatShareOfItsSteps() throws Exception
	{
		// Registers ach_ten_songs as incremental with 10 steps before connecting, so loading the
		// achievements finds it.
		Games.Achievements.defineIncremental("ach_ten_songs", 10);
		start();
		connect();
		// A value of 40 becomes 4 of the 10 steps, which reads back after reconnecting as 0.4.
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.setAchievement("ach_ten_songs", 40); } });
		disconnect();
		connect();
		assertEquals(0.4, HydraSocialGooglePlayServices.getAchievement("ach_ten_songs"), 1e-9);
		// Raising the value to 70 moves it to 7 steps, or 0.7. Short of all 10 steps, the
		// achievement stays locked.
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.setAchievement("ach_ten_songs", 70); } });
		disconnect();
		connect();
		assertEquals(0.7, HydraSocialGooglePlayServices.getAchievement("ach_ten_songs"), 1e-9);
		assertFalse(HydraSocialGooglePlayServices.isUnlocked("ach_ten_songs"));
	}

	@Test
	public void reportedScoreReachesItsLeaderboardOnlyWhenConnected() throws Exception
	{
		start();
		connect();
		// The fraction is dropped, so 99.7 reaches lb_reported as 99.
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.reportScore(99.7f, "lb_reported"); } });
		assertEquals(Long.valueOf(99), Games.Leaderboards.bestScore("lb_reported"));
		disconnect();
		// While disconnected the score is not submitted: bestScore stays null and Not Connected is
		// logged.
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.reportScore(5f, "lb_offline"); } });
		assertNull(Games.Leaderboards.bestScore("lb_offline"));
		assertTrue(logged("Not Connected"));
	}

	@Test
	public void signInResponsesRetryOrReportByLoginKind() throws Exception
	{
		start();
		connect();
		disconnect();
		// Clearing here makes the counts below cover only the sign-in results.
		ShadowLog.clear();
		// After a forced login a declined sign-in reports a logout; RESULT_OK connects again.
		result(HydraSocialGooglePlayServices.REQUEST_SIGNIN, 10002);
		assertEquals(1, count("onGooglePlayDidLogout()"));
		result(HydraSocialGooglePlayServices.REQUEST_SIGNIN, Activity.RESULT_OK);
		assertEquals(1, count("onGooglePlayDidLogin()"));
		assertEquals(0, count("onGooglePlayDidFail()"));

		// The activity's own start connects without telling the engine; a declined sign-in then
		// fails, and an unknown code does neither.
		disconnect();
		engine(new Runnable() { public void run() { HydraSocial.getInstance().onStart(); } });
		assertTrue(HydraSocialGooglePlayServices.isConnected());
		disconnect();
		ShadowLog.clear();
		result(HydraSocialGooglePlayServices.REQUEST_SIGNIN, Activity.RESULT_CANCELED);
		result(HydraSocialGooglePlayServices.REQUEST_SIGNIN, 5);
		assertEquals(1, count("onGooglePlayDidFail()"));
		assertEquals(0, count("onGooglePlayDidLogout()") + count("onGooglePlayDidLogin()"));
		assertFalse(HydraSocialGooglePlayServices.isConnected());
	}

	@Test
	public void activityResultsAreTakenOnlyForOwnRequestCodes() throws Exception
	{
		start();
		connect();
		HydraSocial social = HydraSocial.getInstance();
		// Starting the capture overlay opens an activity under REQUEST_CAPTURE, and the record
		// button is off while it is pending.
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.videoCaptureOverlay(); } });
		assertEquals(HydraSocialGooglePlayServices.REQUEST_CAPTURE, shadowOf(mActivity).getNextStartedActivityForResult().requestCode);
		assertFalse(HydraSocialGooglePlayServices.enableRecordButton());
		// RESULT_OK for capture marks the overlay as shown. RESULT_CANCELED then clears it and
		// turns the record button back on.
		assertTrue(social.onActivityResult(HydraSocialGooglePlayServices.REQUEST_CAPTURE, Activity.RESULT_OK, null));
		assertTrue(HydraSocialGooglePlayServices.showingGooglePlayOverlay());
		assertTrue(social.onActivityResult(HydraSocialGooglePlayServices.REQUEST_CAPTURE, Activity.RESULT_CANCELED, null));
		assertFalse(HydraSocialGooglePlayServices.showingGooglePlayOverlay());
		assertTrue(HydraSocialGooglePlayServices.enableRecordButton());

		ShadowLog.clear();
		// An achievements result is claimed and makes the engine refresh once.
		assertTrue(social.onActivityResult(HydraSocialGooglePlayServices.REQUEST_ACHIEVEMENTS, Activity.RESULT_OK, null));
		assertEquals(1, count("onGooglePlayRefresh()"));
		// A foreign code is left for the store, though the menus are refreshed.
		assertFalse(social.onActivityResult(12345, Activity.RESULT_OK, null));
		assertEquals(1, count("onGooglePlayRefresh()"));
		// Two menu refreshes: one for the achievements result and one for the foreign code.
		assertEquals(2, count("onRefreshMenus()"));
	}

	@Test
	public void readDataReportsMissingFilesAndTheSignedOutCase() throws Exception
	{
		start();
		connect();
		// A file that was never written answers with empty data and status 4.
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.readData("never-written.txt"); } });
		assertEquals(GPS + "onGoogleDriveData(, 4)", driveData());
		disconnect();
		// When signed out, a read still answers, with the same empty data and status 4.
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.readData("save.txt"); } });
		assertEquals(GPS + "onGoogleDriveData(, 4)", driveData());
	}
}
