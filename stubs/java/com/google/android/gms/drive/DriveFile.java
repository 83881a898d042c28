/*
 * Stand-in for a Google Drive file (the service is not rebuilt): a title and its bytes in memory.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveFile
{
	public static final int MODE_READ_ONLY = android.os.ParcelFileDescriptor.MODE_READ_ONLY;

	private final String mTitle;
	private final byte[] mBytes;

	DriveFile(String title, byte[] bytes)
	{
		mTitle = title;
		mBytes = bytes;
	}

	String getTitle()
	{
		return mTitle;
	}

	/** The listener (download progress) is not used: the bytes are at hand. */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object listener)
	{
		return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(Status.SUCCESS, new DriveContents(mBytes)));
	}
}
