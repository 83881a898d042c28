/*
 * Stand-in for Google Cloud Messaging (the push service is not rebuilt): registering gives a
 * registration id per sender, kept in memory for the process.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private static GoogleCloudMessaging sInstance;

	private final Map<String, String> mIds = new HashMap<String, String>();

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new GoogleCloudMessaging();
		return sInstance;
	}

	public synchronized String register(String... senderIds) throws IOException
	{
		String senders = String.join(",", senderIds);
		String id = mIds.get(senders);
		if (id == null)
		{
			id = "gcm-" + UUID.randomUUID();
			mIds.put(senders, id);
		}
		return id;
	}
}
