/*
 * Stand-in for Google Drive's API (the service is not rebuilt): one app folder in memory, so it
 * is always in sync.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * An empty body: nothing syncs here, whereas the real API asks the Drive service to sync and
 * returns a PendingResult.
 */
public class DriveApi
{
	private final DriveFolder mAppFolder = new DriveFolder();

	DriveApi()
	{
	}

	public DriveFolder getAppFolder(GoogleApiClient client)
	{
		return mAppFolder;
	}

	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client)
	{
		return new PendingResult<DriveContentsResult>(new DriveContentsResult(Status.SUCCESS, new DriveContents(new byte[0])));
	}

	public void requestSync(GoogleApiClient client)
	{
	}

	public static class MetadataBufferResult
	{
		private final Status mStatus;
		private final MetadataBuffer mBuffer;

		MetadataBufferResult(Status status, MetadataBuffer buffer)
		{
			mStatus = status;
			mBuffer = buffer;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public MetadataBuffer getMetadataBuffer()
		{
			return mBuffer;
		}
	}

	public static class DriveContentsResult
	{
		private final Status mStatus;
		private final DriveContents mContents;

		DriveContentsResult(Status status, DriveContents contents)
		{
			mStatus = status;
			mContents = contents;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public DriveContents getDriveContents()
		{
			return mContents;
		}
	}
}
