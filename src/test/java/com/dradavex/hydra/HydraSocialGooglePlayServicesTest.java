package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;
import com.google.android.gms.games.Games;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HydraSocialGooglePlayServicesTest
{
	private static final String GPS = "HydraSocialGooglePlayServices.";

	private MyActivity mActivity;

	/** Starts the program and lets the engine load Google Play from the manifest. */
	private void start() throws Exception
	{
		mActivity = GLHost.start();
		engine(new Runnable() { public void run() { HydraSocial.getInstance().initGooglePlay(); } });
		ShadowLog.clear();
	}

	private void engine(Runnable call) throws Exception
	{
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
		shadowOf(mActivity).callOnActivityResult(requestCode, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(String call)
	{
		int n = 0;
		for (String line : GLHost.engineLog())
			if (line.equals(GPS + call))
				n++;
		return n;
	}

	private static boolean logged(String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HydraSocialGooglePlayServices"))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	/** Waits for the engine stand-in to hear of drive data, and clears the log for the next. */
	private String driveData() throws Exception
	{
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
		assertEquals(1, count("onGooglePlayDidLogin()"));
		assertTrue(HydraSocialGooglePlayServices.isConnected());

		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.setAchievement("ach_first_song", 100); } });
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.setAchievement("ach_first_song", 100); } });
		assertEquals(1, count("onGooglePlayAchievement(ach_first_song)"));
		// The achievements are reloaded on connecting.
		disconnect();
		assertEquals(1, count("onGooglePlayDidLogout()"));
		assertFalse(HydraSocialGooglePlayServices.isConnected());
		connect();
		assertTrue(HydraSocialGooglePlayServices.isUnlocked("ach_first_song"));
		assertEquals(1.0, HydraSocialGooglePlayServices.getAchievement("ach_first_song"), 0);
		assertEquals(-1.0, HydraSocialGooglePlayServices.getAchievement("ach_unknown"), 0);

		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.setLeaderboardName("lb_songs"); HydraSocialGooglePlayServices.setLeaderboard(1234.9); HydraSocialGooglePlayServices.sendEvent("ev_play", 2); } });
		assertTrue(logged("Set Leaderboard Score 1234"));
		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.showLeaderboard(); } });
		ShadowActivity.IntentForResult shown = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(HydraSocialGooglePlayServices.REQUEST_LEADERBOARD, shown.requestCode);
		assertEquals("lb_songs", shown.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
		// The board's screen closes: the engine refreshes.
		ShadowLog.clear();
		shadowOf(mActivity).receiveResult(shown.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("onGooglePlayRefresh()"));

		engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.writeData("save.txt", "first line\nsecond"); } });
		ShadowLog.clear();
		String data;
		do
		{
			engine(new Runnable() { public void run() { HydraSocialGooglePlayServices.readData("save.txt"); } });
			data = driveData();
		}
		while (data.endsWith(", 4)"));
		assertEquals(GPS + "onGoogleDriveData(first line, 0)", data);
	}
}
