/*
 * Stand-in for a Google Drive id (the service is not rebuilt): refers to one file in memory.
 */
package com.google.android.gms.drive;

public class DriveId
{
	private final DriveFile mFile;

	DriveId(DriveFile file)
	{
		mFile = file;
	}

	public DriveFile asDriveFile()
	{
		return mFile;
	}
}
