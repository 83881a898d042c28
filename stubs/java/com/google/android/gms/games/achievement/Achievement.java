/*
 * Stand-in for Google Play games' achievement (the service is not rebuilt): a snapshot of one
 * achievement's state and steps.
 */
package com.google.android.gms.games.achievement;

public final class Achievement
{
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String mId;
	private final int mState;
	private final int mCurrentSteps;
	private final int mTotalSteps;

	Achievement(String id, int state, int currentSteps, int totalSteps)
	{
		mId = id;
		mState = state;
		mCurrentSteps = currentSteps;
		mTotalSteps = totalSteps;
	}

	public String getAchievementId()
	{
		return mId;
	}

	public int getState()
	{
		return mState;
	}

	public int getCurrentSteps()
	{
		return mCurrentSteps;
	}

	public int getTotalSteps()
	{
		return mTotalSteps;
	}
}
