package com.dradavex.tenjin.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradavex.msmcomposer.GLHost;
import com.tenjin.android.TenjinSDK;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BBBTenjinTest
{
	/** What the SDK was told, for the key the manifest carries. */
	private static List<String> told(Activity activity)
	{
		// Tests take the last element of told, or the size of the list, to see what a call added.
		return TenjinSDK.getInstance(activity, "placeholderTenjinKey").told;
	}

	private static String last(List<String> list)
	{
		return list.get(list.size() - 1);
	}

	private static boolean logged(String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BBBTenjin"))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void initConnectsWithTheManifestKeyAndHandsOnTheDeferredDeepLink() throws Exception
	{
		Activity activity = GLHost.start();
		BBBTenjin.init(activity, "composer://song/7");

		List<String> told = told(activity);
		// Asking with an empty key still returns the instance whose apiKey is the manifest's
		// value, which means init took the key from the manifest.
		assertEquals("placeholderTenjinKey", TenjinSDK.getInstance(activity, "").apiKey);
		// Init's last two SDK calls are connect with the deep link passed in, followed by
		// getDeeplink.
		assertEquals("[connect(composer://song/7), getDeeplink]", told.subList(told.size() - 2, told.size()).toString());
		// First session after a clicked link: handed to BBBDeepLink, which this build has not.
		assertTrue(logged("Error saving deep link: java.lang.ClassNotFoundException: com.dradavex.ads.BBBDeepLink"));
	}

	@Test
	public void sendEventSendsTheName() throws Exception
	{
		Activity activity = GLHost.start();
		BBBTenjin.init(activity, "");
		BBBTenjin.sendEvent("song_saved");
		assertEquals("eventWithName(song_saved)", last(told(activity)));
	}

	@Test
	public void sendEventWithAValueSendsItAsText() throws Exception
	{
		Activity activity = GLHost.start();
		BBBTenjin.init(activity, "");
		BBBTenjin.sendEvent("level", 42);
		// The int value reaches the SDK as the text "42".
		assertEquals("eventWithNameAndValue(level, 42)", last(told(activity)));
	}

	@Test
	public void trackPurchaseSendsOneUnitInUsd() throws Exception
	{
		Activity activity = GLHost.start();
		BBBTenjin.init(activity, "");
		BBBTenjin.trackPurchase("com.dradavex.msmcomposer.gems", 4.99);
		// Each purchase is reported as one unit priced in USD, so 4.99 stays the unit price.
		assertEquals("transaction(com.dradavex.msmcomposer.gems, USD, 1, 4.99)", last(told(activity)));
	}

	@Test
	public void callsBeforeInitAndWithEmptyNamesTellTheSdkNothing() throws Exception
	{
		Activity activity = GLHost.start();
		Field instance = BBBTenjin.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Setting the static field to null makes the calls below run as if init had never been
		// made.
		instance.set(null, null);
		int before = told(activity).size();

		BBBTenjin.sendEvent("song_saved");
		BBBTenjin.sendEvent("level", 1);
		BBBTenjin.trackPurchase("gems", 1.0);
		assertTrue(logged("Call init before using this method"));

		BBBTenjin.init(activity, "");
		int connected = told(activity).size();
		BBBTenjin.sendEvent("");
		BBBTenjin.sendEvent(null, 1);
		BBBTenjin.trackPurchase("", 1.0);
		assertTrue(logged("event name was null or empty"));
		assertTrue(logged("productId was null or empty"));

		// Init adds exactly its two SDK calls. The three calls before init and the three with
		// empty or null names add nothing.
		assertEquals(before + 2, connected);
		assertEquals(connected, told(activity).size());
	}
}
