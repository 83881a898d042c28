/*
 * Stand-in for Google Play games' status codes (the service is not rebuilt): the codes the
 * stand-in services answer with.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_ACHIEVEMENT_UNLOCKED = 3003;

	private GamesStatusCodes()
	{
	}
}
