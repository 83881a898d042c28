/*
 * Stand-in for a Google Drive file's metadata (the service is not rebuilt).
 */
package com.google.android.gms.drive;

public class Metadata
{
	private final DriveFile mFile;

	Metadata(DriveFile file)
	{
		mFile = file;
	}

	public String getTitle()
	{
		return mFile.getTitle();
	}

	public DriveId getDriveId()
	{
		return new DriveId(mFile);
	}
}
