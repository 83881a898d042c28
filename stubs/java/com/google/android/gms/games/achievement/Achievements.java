/*
 * Stand-in for Google Play games' achievements API (the service is not rebuilt): the player's
 * achievements are kept in memory for the process. An achievement becomes known when it is first
 * unlocked, or when a test defines it as incremental (as the game's console would). Increments add
 * steps up to the total and take none away; the unlock or increment that completes an achievement
 * answers STATUS_ACHIEVEMENT_UNLOCKED (3003), a repeated one STATUS_OK (0).
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Achievements
{
	public static final String ACTION_SHOW_ACHIEVEMENTS = "standin.gms.games.SHOW_ACHIEVEMENTS";

	private final Map<String, Achievement> mAchievements = new LinkedHashMap<String, Achievement>();

	public synchronized PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
	{
		Achievement old = mAchievements.get(id);
		return incrementImmediate(client, id, old == null ? 1 : old.getTotalSteps());
	}

	public synchronized PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps)
	{
		Achievement old = mAchievements.get(id);
		int total = old == null ? 1 : old.getTotalSteps();
		int steps = Math.min(total, (old == null ? 0 : old.getCurrentSteps()) + Math.max(0, numSteps));
		boolean unlockedNow = steps == total && (old == null || old.getState() != Achievement.STATE_UNLOCKED);
		mAchievements.put(id, new Achievement(id, steps == total ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED, steps, total));
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(unlockedNow ? GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED : GamesStatusCodes.STATUS_OK), id));
	}

	/** The game's definition of an incremental achievement: revealed, no steps done, totalSteps to unlock. */
	public synchronized void defineIncremental(String id, int totalSteps)
	{
		mAchievements.put(id, new Achievement(id, Achievement.STATE_REVEALED, 0, totalSteps));
	}

	public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
	{
		AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(mAchievements.values()));
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(Status.SUCCESS, buffer));
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}

	public static class UpdateAchievementResult
	{
		private final Status mStatus;
		private final String mId;

		UpdateAchievementResult(Status status, String id)
		{
			mStatus = status;
			mId = id;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public String getAchievementId()
		{
			return mId;
		}
	}

	public static class LoadAchievementsResult
	{
		private final Status mStatus;
		private final AchievementBuffer mBuffer;

		LoadAchievementsResult(Status status, AchievementBuffer buffer)
		{
			mStatus = status;
			mBuffer = buffer;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public AchievementBuffer getAchievements()
		{
			return mBuffer;
		}
	}
}
