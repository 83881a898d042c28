/*
 * Stand-in for Google Drive file contents (the service is not rebuilt): reads the bytes it was
 * opened with; what is written goes to a new file when one is created from it.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents
{
	private final byte[] mBytes;
	private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

	DriveContents(byte[] bytes)
	{
		mBytes = bytes;
	}

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(mBytes);
	}

	public OutputStream getOutputStream()
	{
		return mOut;
	}

	/** Nothing is held open, so there is nothing to release. */
	public void discard(GoogleApiClient client)
	{
	}

	byte[] getBytes()
	{
		return mOut.toByteArray();
	}
}
