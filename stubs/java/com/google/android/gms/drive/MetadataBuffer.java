/*
 * Stand-in for Google Drive's metadata buffer (the service is not rebuilt): a folder listing as
 * it was when listed.
 */
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer
{
	private final List<Metadata> mList;

	MetadataBuffer(List<Metadata> list)
	{
		mList = list;
	}

	public int getCount()
	{
		return mList.size();
	}

	public Metadata get(int index)
	{
		return mList.get(index);
	}

	public void release()
	{
		mList.clear();
	}
}
