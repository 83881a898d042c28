/*
 * Stand-in for Google Drive's metadata change set (the service is not rebuilt): the title and
 * MIME type a new file gets.
 */
package com.google.android.gms.drive;

public class MetadataChangeSet
{
	private final String mTitle;
	private final String mMimeType;

	private MetadataChangeSet(Builder builder)
	{
		mTitle = builder.mTitle;
		mMimeType = builder.mMimeType;
	}

	String getTitle()
	{
		return mTitle;
	}

	public static class Builder
	{
		private String mTitle;
		private String mMimeType;

		public Builder setTitle(String title)
		{
			mTitle = title;
			return this;
		}

		public Builder setMimeType(String mimeType)
		{
			mMimeType = mimeType;
			return this;
		}

		public MetadataChangeSet build()
		{
			return new MetadataChangeSet(this);
		}
	}
}
