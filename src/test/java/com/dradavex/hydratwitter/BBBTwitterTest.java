/*
 * Tests BBBTwitter's tweet and follow flows end to end against a local TwitterApiServer. An engine
 * call on the GL thread starts BBBTwitterActivity, which opens WebViewActivity for result on the
 * login page. The test replays the login redirect, hands the web view's result back, and waits for
 * the background request to report to the engine, show a toast and finish. twitter4j is pointed at
 * the server through system properties before each test. open sets the activity fields that signIn
 * and awaitFinish use, so it must come first.
 */
package com.dradavex.hydratwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;
import standin.TwitterApiServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBBTwitterTest
{
	/**
	 * Passed to BBBTwitter.init; the web view client claims the login page's redirect to it.
	 */
	private static final String CALLBACK = "composer://twitter";

	/** One for the run: twitter4j reads a request token's authentication URL from its JVM-wide configuration, made once. */
	private static TwitterApiServer server;
	private MyActivity game;
	private BBBTwitterActivity twitter;
	/**
	 * The login request that BBBTwitterActivity started, kept so the web view's result can be
	 * handed back against the same intent.
	 */
	private ShadowActivity.IntentForResult login;
	private WebViewActivity web;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new TwitterApiServer("player", "example_studio");
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Before
	public void setUp() throws Exception
	{
		// Reset before every test, because two tests point the token or REST URL at a stopped
		// server.
		System.setProperty("twitter4j.oauth.requestTokenURL", server.url() + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authenticationURL", server.url() + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", server.url() + "oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", server.url() + "1.1/");
		game = GLHost.start();
		// The last argument is the account that followUsOnTwitter follows.
		BBBTwitter.init(game, "consumer-key", "consumer-secret", CALLBACK, "example_studio");
	}

	@Test
	public void tweetPostsTheStatusAfterLoginAndTellsDuplicates() throws Exception
	{
		open(() -> BBBTwitter.sendTweet("My new song"));
		signIn();
		awaitFinish();
		// The server records the status under the signed-in user.
		assertTrue(server.statuses("player").contains("My new song"));
		assertTrue(GLHost.engineLog().contains("BBBTwitterActivity.twitterTweetFinish(true)"));
		assertEquals(twitter.getString(R.string.tweet_succeed), ShadowToast.getTextOfLatestToast());

		// The same text again is refused as a duplicate and gets its own toast.
		open(() -> BBBTwitter.sendTweet("My new song"));
		signIn();
		awaitFinish();
		assertTrue(GLHost.engineLog().contains("BBBTwitterActivity.twitterTweetFinish(false)"));
		assertEquals(twitter.getString(R.string.tweet_fail_duplicate), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void followFollowsTheAccountAfterLoginAndFailsForAnUnknownOne() throws Exception
	{
		open(() -> BBBTwitter.followUsOnTwitter());
		signIn();
		awaitFinish();
		assertTrue(server.friends("player").contains("example_studio"));
		assertTrue(GLHost.engineLog().contains("BBBTwitterActivity.twitterFollowFinish(true)"));
		assertEquals(twitter.getString(R.string.follow_succeed), ShadowToast.getTextOfLatestToast());

		// Re-initialising with an account the server does not know makes the follow fail, with the
		// general toast.
		BBBTwitter.init(game, "consumer-key", "consumer-secret", CALLBACK, "nobody_here");
		open(() -> BBBTwitter.followUsOnTwitter());
		signIn();
		awaitFinish();
		assertTrue(GLHost.engineLog().contains("BBBTwitterActivity.twitterFollowFinish(false)"));
		assertEquals(twitter.getString(R.string.follow_fail_general), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPostThatFailsOtherwiseThanDuplicateGetsTheGeneralToast() throws Exception
	{
		open(() -> BBBTwitter.sendTweet("Out of tune"));
		// The network goes away after the login page: the post, configured afresh, finds no server.
		TwitterApiServer gone = new TwitterApiServer();
		// Stopped right away, it leaves a URL on which nothing is listening.
		gone.stop();
		System.setProperty("twitter4j.restBaseURL", gone.url() + "1.1/");
		signIn();
		awaitFinish();
		assertTrue(GLHost.engineLog().contains("BBBTwitterActivity.twitterTweetFinish(false)"));
		assertEquals(twitter.getString(R.string.tweet_fail_general), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoginThatCannotReachTheServerClosesTheActivity() throws Exception
	{
		TwitterApiServer gone = new TwitterApiServer();
		gone.stop();
		System.setProperty("twitter4j.oauth.requestTokenURL", gone.url() + "oauth/request_token");
		GLHost.onGlThread(game, () -> BBBTwitter.sendTweet("No network"));
		// No request token can be fetched, so the activity is already finishing once setup
		// returns.
		twitter = Robolectric.buildActivity(BBBTwitterActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		assertTrue(twitter.isFinishing());
	}

	@Test
	public void missingExtrasFinishTheActivityWithoutLogin()
	{
		// Only create() runs; with no extras the activity finishes at once.
		Activity none = Robolectric.buildActivity(BBBTwitterActivity.class, new Intent(game, BBBTwitterActivity.class)).create().get();
		assertTrue(none.isFinishing());
		Intent noAction = new Intent(game, BBBTwitterActivity.class).putExtra("consumer_key", "consumer-key")
				.putExtra("secret_key", "consumer-secret").putExtra("callback_url", CALLBACK);
		Activity idle = Robolectric.buildActivity(BBBTwitterActivity.class, noAction).create().get();
		assertTrue(idle.isFinishing());
		// With keys and a callback but no action, it finishes without asking for the login page.
		assertNull(shadowOf(idle).getNextStartedActivityForResult());
	}

	@Test
	public void backInTheWebViewReturnsToTheGameWithoutCallback() throws Exception
	{
		open(() -> BBBTwitter.sendTweet("Never sent"));
		web.onBackPressed();
		// The result that back set is handed on the way the system would pass it;
		// BBBTwitterActivity then finishes without posting anything or calling the engine.
		shadowOf(twitter).receiveResult(login.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		assertTrue(twitter.isFinishing());
		assertFalse(server.statuses("player").contains("Never sent"));
		assertFalse(GLHost.engineLog().toString().contains("twitterTweetFinish"));
	}

	/** Plays the engine's call on the GL thread, then starts BBBTwitterActivity and the login page it asks for. */
	private void open(Runnable engineCall) throws Exception
	{
		GLHost.onGlThread(game, engineCall);
		// The intent the game started is used as it is, so its extras are exactly the ones
		// BBBTwitter built.
		twitter = Robolectric.buildActivity(BBBTwitterActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		login = shadowOf(twitter).getNextStartedActivityForResult();
		// The web view activity is built from the very intent BBBTwitterActivity asked to start.
		web = Robolectric.buildActivity(WebViewActivity.class, login.intent).setup().get();
	}

	/** Plays the web view: the login page redirects to the callback URL, which goes to the page's own client. */
	private void signIn() throws Exception
	{
		WebView view = web.findViewById(R.id.webView);
		// Fetched straight from the server with redirects turned off, so the Location header holds
		// the redirect the page would make.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		// The client must claim the redirect, which also finishes the web activity and sets its
		// result.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
		assertTrue(web.isFinishing());
		shadowOf(twitter).receiveResult(login.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	/** Waits, with a deadline, until the background task has reported and closed the activity. */
	private void awaitFinish() throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 10000;
		// Each pass idles the main looper so that what the background task posted, such as the
		// finish, gets run; the deadline assert fails with a message instead of hanging.
		while (!twitter.isFinishing())
		{
			assertTrue("BBBTwitterActivity did not finish", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
