/*
 * Checks that HydraSocialGooglePushNotifications registers the device for push messages, keeps the
 * registration in its shared preferences, and posts it to the auth server named in app.properties.
 * setUp starts a local PushRegistrationServer on a free port. It also installs a default
 * ProxySelector that routes only the auth server's host and port to that server, so the forms the
 * code posts are captured there. tearDown restores the earlier selector and stops the server. The
 * tests build the class directly or through the engine and read the posted forms in order with
 * form.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PushRegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class HydraSocialGooglePushNotificationsTest
{
	private PushRegistrationServer mServer;
	private ProxySelector mDefaultSelector;
	private MyActivity mActivity;

	/**
	 * Starts the program and the auth server stand-in on a free port. The push code reads
	 * BBB_AUTH_SERVER from the packaged app.properties, so requests for that address are routed
	 * to the stand-in.
	 */
	@Before
	public void setUp() throws Exception
	{
		mActivity = GLHost.start();
		// Port 0 lets the server pick a free port, which is read back with getPort.
		mServer = new PushRegistrationServer(0);
		Properties properties = new Properties();
		try (InputStream in = mActivity.getAssets().open("app.properties"))
		{
			properties.load(in);
		}
		// This is the same file the push code reads, so the selector matches exactly the auth
		// address the code uses.
		final URI auth = URI.create(properties.getProperty("BBB_AUTH_SERVER"));
		final Proxy standIn = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", mServer.getPort()));
		mDefaultSelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector()
		{
			public List<Proxy> select(URI uri)
			{
				// Host and port must both match. A URI with no explicit port gives -1, which
				// matches only an auth address that also has none.
				boolean toAuth = auth.getHost().equals(uri.getHost()) && auth.getPort() == uri.getPort();
				return Collections.singletonList(toAuth ? standIn : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
	}

	@After
	public void tearDown()
	{
		// The selector is restored first, so later tests are not routed to a stopped server.
		ProxySelector.setDefault(mDefaultSelector);
		mServer.stop();
	}

	/** Waits for the form with this index to reach the stand-in. */
	private Map<String, String> form(int index) throws Exception
	{
		long deadline = System.currentTimeMillis() + 10000;
		// Waits until at least index + 1 forms have arrived, idling the main looper on each pass.
		// After 10 seconds it fails and lists the forms received so far.
		while (mServer.getForms().size() <= index)
		{
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("no form " + index + ", got " + mServer.getForms());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return mServer.getForms().get(index);
	}

	private SharedPreferences prefs()
	{
		return mActivity.getSharedPreferences("HydraSocialGooglePushNotifications", Context.MODE_PRIVATE);
	}

	@Test
	public void engineRegistersForPushAndReportsTheDeviceToTheAuthServer() throws Exception
	{
		GLHost.onGlThread(mActivity, new Runnable() { public void run() { HydraSocial.getInstance().initGooglePushNotifications("sender-7", "uuid-7"); } });

		Map<String, String> posted = form(0);
		// The form's key must equal the stored registration_id, id is the uuid passed in, sid is
		// the sender, and appVersion stores version code 1000.
		String id = prefs().getString("registration_id", "");
		assertEquals(id, posted.get("key"));
		assertEquals("uuid-7", posted.get("id"));
		assertEquals("composer", posted.get("game"));
		assertEquals("sender-7", posted.get("sid"));
		assertEquals(1000, prefs().getInt("appVersion", 0));
	}

	@Test
	public void disablingPostsDisableOnceAndEnablingPostsTheIdAgain() throws Exception
	{
		new HydraSocialGooglePushNotifications(mActivity, mActivity, "sender-7", "uuid-7");
		String id = form(0).get("key");

		// Disabling twice posts DISABLE only once. The third form is the re-enable with the saved
		// id, making three forms in all.
		HydraSocialGooglePushNotifications.setGoogleNotificationsEnabled(false);
		HydraSocialGooglePushNotifications.setGoogleNotificationsEnabled(false);
		assertEquals("DISABLE", form(1).get("key"));
		HydraSocialGooglePushNotifications.setGoogleNotificationsEnabled(true);
		assertEquals(id, form(2).get("key"));
		assertEquals(3, mServer.getForms().size());
	}

	@Test
	public void aRegistrationTheServerDidNotGetIsSentAgainAtTheNextStart() throws Exception
	{
		int port = mServer.getPort();
		// Stopping the server makes the first upload fail.
		mServer.stop();
		new HydraSocialGooglePushNotifications(mActivity, mActivity, "sender-7", "uuid-7");
		long deadline = System.currentTimeMillis() + 10000;
		// Waits until an id is stored and no onServerExpirationTimeMs is present, which is the
		// state a failed upload must leave behind.
		while (prefs().getString("registration_id", "").isEmpty() || prefs().contains("onServerExpirationTimeMs"))
		{
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("the failed upload left the registration valid");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A new server on the same port, which the selector still routes to.
		mServer = new PushRegistrationServer(port);
		new HydraSocialGooglePushNotifications(mActivity, mActivity, "sender-7", "uuid-7");
		assertEquals(prefs().getString("registration_id", ""), form(0).get("key"));
	}

	@Test
	public void registersAgainOnlyWhenTheVersionChangedOrTheRegistrationExpired() throws Exception
	{
		long week = 7L * 24 * 60 * 60 * 1000;
		// A stored id from version 999 with a week left. The current version, 1000, differs, so
		// the constructor registers again and replaces both the id and the version.
		prefs().edit().putString("registration_id", "old-id").putInt("appVersion", 999).putLong("onServerExpirationTimeMs", System.currentTimeMillis() + week).commit();
		new HydraSocialGooglePushNotifications(mActivity, mActivity, "sender-7", "uuid-7");
		String id = form(0).get("key");
		assertEquals(id, prefs().getString("registration_id", ""));
		assertEquals(1000, prefs().getInt("appVersion", 0));

		// An expiry 1 ms in the past causes a new registration, which posts the same id again.
		prefs().edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
		new HydraSocialGooglePushNotifications(mActivity, mActivity, "sender-7", "uuid-7");
		assertEquals(id, form(1).get("key"));

		// Stored, same version and not expired: nothing is sent until the next change.
		new HydraSocialGooglePushNotifications(mActivity, mActivity, "sender-7", "uuid-7");
		// DISABLE arriving as form 2 shows that the third construction posted nothing.
		HydraSocialGooglePushNotifications.setGoogleNotificationsEnabled(false);
		assertEquals("DISABLE", form(2).get("key"));
		assertEquals(3, mServer.getForms().size());
	}
}
