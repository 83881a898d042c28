/*
 * Exercises BBBMetrics against a local MetricsServer whose address reaches the metrics code
 * through the "metrics.url" system property. Each test logs events, then calls flushUntil, which
 * flushes repeatedly and scans the server's recorded posts from the `seen` cursor on until one
 * matches a predicate, so successive waits in one test only look at newer posts. The static
 * helpers read the events array, the event names and the name-plus-data strings out of a post
 * body. The back-off test reaches the private worker by reflection and calls getNextSendTime
 * directly.
 */
package com.dradavex.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dradavex.msmcomposer.GLHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class BBBMetricsTest
{
	private MetricsServer server;
	/**
	 * Index of the first recorded post flushUntil has not examined; it only grows, so a later wait
	 * never matches a post an earlier wait already passed over or returned.
	 */
	private int seen;

	@Before
	public void setUp() throws Exception
	{
		server = new MetricsServer();
		// The property is set before init is called, so it already names this test's server by
		// then.
		System.setProperty("metrics.url", server.url());
		BBBMetrics.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		// Consent is set back on even when a test failed while it was off.
		BBBMetrics.setUserConsent(true);
		System.clearProperty("metrics.url");
		server.stop();
	}

	@Test
	public void launchEventReachesTheServerHashedWithTheKey() throws Exception
	{
		// Launching the app through GLHost is what should produce the game_launch event.
		GLHost.start();
		MetricsServer.Request post = flushUntil(r -> names(r).contains("game_launch"));

		assertEquals("/msmcomposer", post.path);
		// The query holds only a decimal time and a hash of exactly 32 lowercase hex digits, in
		// that order.
		assertTrue(post.query, post.query.matches("time=\\d+&hash=[0-9a-f]{32}"));
		// The expected hash is MD5 over the exact body text followed by the key string; the sign
		// argument 1 keeps the digest positive, and %032x puts back leading zeros a small digest
		// value would lose.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((post.body + "placeholder0123456789abcdef").getBytes())));
		assertTrue(post.query.endsWith("&hash=" + md5));
		JSONObject body = new JSONObject(post.body);
		assertEquals("com.dradavex.msmcomposer", body.getJSONObject("device_info").getString("package"));
		JSONObject launch = event(post, "game_launch");
		// getString throws when launch_time is missing, so this line mainly checks that it is
		// present.
		assertNotNull(launch.getJSONObject("data").getString("launch_time"));
	}

	@Test
	public void batchesHoldAtMost25AndOnlyASuccessfulSendDeletes() throws Exception
	{
		// With every post failing, 30 events cannot fit in one batch, and the first failed post
		// must hold exactly 25.
		server.setStatus(500);
		for (int i = 0; i < 30; i++)
			BBBMetrics.logEvent("batch_test", "n", "" + i);
		MetricsServer.Request failed = flushUntil(r -> events(r).length() == 25);

		server.setStatus(200);
		// The first regular post after the server recovers must resend the same 25 events, so a
		// failed send deleted nothing.
		MetricsServer.Request sent = flushUntil(r -> !anonymous(r));
		// values pairs each event name with its data, so equal lists also mean the same n values
		// in the same order.
		assertEquals(values(failed), values(sent));
		// No value in the following batch appears in the one that succeeded, so success removed
		// what it sent.
		MetricsServer.Request next = flushUntil(r -> names(r).contains("batch_test"));
		for (String value : values(next))
			assertFalse(values(sent).contains(value));
		// Every post recorded in the test, failed ones included, stays within 25 events.
		for (MetricsServer.Request request : server.await(0, 0))
			assertTrue(events(request).length() <= 25);
	}

	@Test
	public void anonymousBatchFollowsOnlyAGoodRegularOneAndConsentHoldsRegularBack() throws Exception
	{
		server.setStatus(500);
		BBBMetrics.logEvent("held");
		BBBMetrics.logEventAnonymous("check");
		// Waiting twice for "held" shows the failed regular batch is retried rather than dropped.
		flushUntil(r -> names(r).contains("held"));
		flushUntil(r -> names(r).contains("held"));
		// No anonymous post went out while the regular batch kept failing.
		assertFalse(anyPost(r -> anonymous(r)));

		server.setStatus(200);
		// logEventAnonymous("check") arrives as "anon_check", and only after a regular post has
		// succeeded.
		MetricsServer.Request anon = flushUntil(r -> names(r).contains("anon_check"));
		assertTrue(anonymous(anon));

		BBBMetrics.setUserConsent(false);
		BBBMetrics.logEvent("needs_consent");
		BBBMetrics.logEventAnonymous("without_consent");
		// Waiting for the anonymous post shows a flush ran after consent was withdrawn, so the
		// absence check below has something to go on.
		flushUntil(r -> names(r).contains("anon_without_consent"));
		assertFalse(anyPost(r -> names(r).contains("needs_consent")));
		BBBMetrics.setUserConsent(true);
		// Giving consent back releases the regular event that was held.
		flushUntil(r -> names(r).contains("needs_consent"));
	}

	@Test
	public void eventDataIsTypedAndDefaultsJoinRegularEventsUntilCleared() throws Exception
	{
		// Default data set here should be added to regular events logged afterwards.
		BBBMetrics.setDefaultEventData("level", "7");
		Map<String, String> values = new HashMap<String, String>();
		// Strings that parse as a JSON array or object are expected back as nested JSON, as the
		// assertions below check.
		values.put("list", "[1,2]");
		values.put("object", "{\"x\":1}");
		values.put("negative", "-5");
		BBBMetrics.logEvent("typed", values);
		// This anonymous event is logged while the default level is still set.
		BBBMetrics.logEventAnonymous("typed", "list", "[3]");
		// After this call the "cleared" event must carry no level.
		BBBMetrics.setDefaultEventData("level", "");
		BBBMetrics.logEvent("cleared");

		// Waiting on the last regular event logged; find then searches every post, since "typed"
		// may have gone out in an earlier one.
		flushUntil(r -> names(r).contains("cleared"));
		JSONObject typed = event(find("typed"), "typed").getJSONObject("data");
		assertEquals(2, typed.getJSONArray("list").length());
		assertEquals(1, typed.getJSONObject("object").getInt("x"));
		assertEquals("-5", typed.getString("negative"));
		assertEquals("7", typed.getString("level"));
		assertFalse(event(find("cleared"), "cleared").getJSONObject("data").has("level"));
		JSONObject anon = event(flushUntil(r -> names(r).contains("anon_typed")), "anon_typed").getJSONObject("data");
		// Anonymous events get no default data even while a default is set.
		assertFalse(anon.has("level"));
	}

	@Test
	public void backOffDoublesPerFailureWithinItsJitterAndStopsAt1024() throws Exception
	{
		// Reads the static _metrics instance, then its _worker field.
		Object worker = field(field(null, BBBMetrics.class, "_metrics"), BBBMetrics.class, "_worker");
		Method next = worker.getClass().getDeclaredMethod("getNextSendTime", long.class, long.class);
		next.setAccessible(true);
		// Pairs of failure count and expected multiple of the base delay: 0 and 1 give 1, 3 gives
		// 4, and 11 and 40 both give 1024; the cases fit 2 to the power of one less than the
		// failure count, capped at 1024.
		long[][] cases = { { 0, 1 }, { 1, 1 }, { 3, 4 }, { 11, 1024 }, { 40, 1024 } };
		for (long[] c : cases)
		{
			long before = System.currentTimeMillis();
			// getNextSendTime returns an absolute time in milliseconds, so subtracting the clock
			// reading gives the delay for a 1000 ms base.
			long delay = (Long) next.invoke(worker, c[0], 1000L) - before;
			long nominal = 1000L * c[1];
			// Accepts 20% either way, plus 50 ms for the time the call itself takes; for 3
			// failures, nominal 4000, anything from 3200 to 4850 passes.
			assertTrue(c[0] + " failures: " + delay, delay >= nominal * 8 / 10 && delay <= nominal * 12 / 10 + 50);
		}
	}

	private MetricsServer.Request flushUntil(Predicate<MetricsServer.Request> wanted) throws Exception
	{
		// The whole wait is bounded at 15 s; each pass flushes again and rescans the recorded
		// posts from the cursor.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline)
		{
			BBBMetrics.flush();
			List<MetricsServer.Request> all = server.await(seen, 1500);
			for (; seen < all.size(); seen++)
			{
				if (wanted.test(all.get(seen)))
					return all.get(seen++);
			}
		}
		// On timeout, the event names of every recorded post go into the error.
		List<String> posts = new ArrayList<String>();
		for (MetricsServer.Request request : server.await(0, 0))
			posts.add(names(request).toString());
		throw new AssertionError("no such post in " + posts);
	}

	/**
	 * Searches every recorded post from the first, ignoring the cursor, and returns the earliest
	 * one containing the name.
	 */
	private MetricsServer.Request find(String name) throws Exception
	{
		for (MetricsServer.Request request : server.await(0, 0))
		{
			if (names(request).contains(name))
				return request;
		}
		throw new AssertionError(name + " was not posted");
	}

	private boolean anyPost(Predicate<MetricsServer.Request> test) throws Exception
	{
		for (MetricsServer.Request request : server.await(0, 0))
		{
			if (test.test(request))
				return true;
		}
		return false;
	}

	private static JSONArray events(MetricsServer.Request request)
	{
		try
		{
			// A body that is not JSON with an events array fails the test with that body as the
			// message.
			return new JSONObject(request.body).getJSONArray("events");
		}
		catch (Exception e)
		{
			throw new AssertionError(request.body, e);
		}
	}

	private static boolean anonymous(MetricsServer.Request request)
	{
		// A post counts as anonymous by its first event alone.
		return events(request).optJSONObject(0).optString("event").startsWith("anon_");
	}

	private static List<String> names(MetricsServer.Request request)
	{
		List<String> names = new ArrayList<String>();
		JSONArray events = events(request);
		for (int i = 0; i < events.length(); i++)
			names.add(events.optJSONObject(i).optString("event"));
		return names;
	}

	private static List<String> values(MetricsServer.Request request)
	{
		List<String> values = new ArrayList<String>();
		JSONArray events = events(request);
		for (int i = 0; i < events.length(); i++)
			values.add(events.optJSONObject(i).optString("event") + events.optJSONObject(i).optJSONObject("data"));
		return values;
	}

	/**
	 * Returns the first event in the post with that exact name.
	 */
	private static JSONObject event(MetricsServer.Request request, String name)
	{
		JSONArray events = events(request);
		for (int i = 0; i < events.length(); i++)
		{
			if (name.equals(events.optJSONObject(i).optString("event")))
				return events.optJSONObject(i);
		}
		throw new AssertionError(name + " not in " + request.body);
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception
	{
		// With a null owner this reads a static field.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
