/*
 * Stand-in for Google Play games' achievement buffer (the service is not rebuilt): the
 * achievements as they were when loaded.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public final class AchievementBuffer
{
	private final List<Achievement> mAchievements;

	AchievementBuffer(List<Achievement> achievements)
	{
		mAchievements = new ArrayList<Achievement>(achievements);
	}

	public int getCount()
	{
		return mAchievements.size();
	}

	public Achievement get(int position)
	{
		return mAchievements.get(position);
	}
}
