/*
 * Stand-in for a Google Drive folder (the service is not rebuilt): its files in memory, in the
 * order they were created.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class DriveFolder
{
	private final List<DriveFile> mChildren = new ArrayList<DriveFile>();

	DriveFolder()
	{
	}

	public synchronized PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client)
	{
		List<Metadata> list = new ArrayList<Metadata>();
		for (DriveFile file : mChildren)
			list.add(new Metadata(file));
		return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(Status.SUCCESS, new MetadataBuffer(list)));
	}

	/**
	 * Ignores the client and adds the file at once in memory; the result always succeeds and,
	 * unlike the real one, has no getDriveFile.
	 */
	public synchronized PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents)
	{
		DriveFile file = new DriveFile(changeSet.getTitle(), contents.getBytes());
		mChildren.add(file);
		return new PendingResult<DriveFileResult>(new DriveFileResult(Status.SUCCESS));
	}

	public static class DriveFileResult
	{
		private final Status mStatus;

		DriveFileResult(Status status)
		{
			mStatus = status;
		}

		public Status getStatus()
		{
			return mStatus;
		}
	}
}
