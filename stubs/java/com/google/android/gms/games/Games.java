/*
 * Stand-in for Google Play games (the service is not rebuilt): one local player; achievements,
 * leaderboard scores and events are kept in memory for the process.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final com.google.android.gms.games.achievement.Achievements Achievements = new com.google.android.gms.games.achievement.Achievements();
	public static final com.google.android.gms.games.video.Videos Videos = new com.google.android.gms.games.video.Videos();

	private Games()
	{
	}

	/** Signing out ends the session; connecting again signs the local player back in. */
	public static void signOut(GoogleApiClient client)
	{
		client.disconnect();
	}

	public static final class Players
	{
		public static String getCurrentPlayerId(GoogleApiClient client)
		{
			return "local-player";
		}
	}

	public static final class Leaderboards
	{
		public static final String ACTION_SHOW_LEADERBOARD = "standin.gms.games.SHOW_LEADERBOARD";
		public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

		private static final Map<String, Long> sBest = new HashMap<String, Long>();

		/** Keeps the player's best (highest) score per leaderboard. */
		public static synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			Long best = sBest.get(leaderboardId);
			if (best == null || score > best)
				sBest.put(leaderboardId, score);
		}

		/** The best score kept for the leaderboard, or null; a test's own look. */
		public static synchronized Long bestScore(String leaderboardId)
		{
			return sBest.get(leaderboardId);
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
		{
			return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
		}
	}

	public static final class Events
	{
		private static final Map<String, Integer> sCounts = new HashMap<String, Integer>();

		public static synchronized void increment(GoogleApiClient client, String eventId, int incrementAmount)
		{
			Integer count = sCounts.get(eventId);
			sCounts.put(eventId, (count == null ? 0 : count) + incrementAmount);
		}
	}
}
