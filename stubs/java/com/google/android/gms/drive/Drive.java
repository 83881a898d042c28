/*
 * Stand-in for Google Drive's API entry point (the service is not rebuilt): the app folder is
 * kept in memory for the process.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

public final class Drive
{
	public static final Api API = new Api("Drive.API");
	public static final DriveApi DriveApi = new DriveApi();

	private Drive()
	{
	}
}
