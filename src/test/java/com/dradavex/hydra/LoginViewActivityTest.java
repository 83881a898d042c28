package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginViewActivityTest
{
	@Test
	public void showsTheLoginPageAndHoldsBackItsButtons() throws Exception
	{
		// Started as the framework starts a registered screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginViewActivity.class);
		LoginViewActivity activity = Robolectric.buildActivity(LoginViewActivity.class, intent).setup().get();
		// The WebView is taken as the first child of the content frame, so the activity must set
		// it as its whole content view for this cast to hold.
		WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/www/main.html", shadowOf(web).getLastLoadedUrl());

		InputStream in = activity.getAssets().open("www/main.html");
		// The \A delimiter matches only at the start of input, so next() returns the whole file as
		// one token.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		WebViewClient client = shadowOf(web).getWebViewClient();
		for (String button : new String[] { "facebook", "gamecenter", "login", "register" })
		{
			assertTrue(page.contains("href=\"button://" + button + "\""));
			// True means the client handles the link itself instead of letting the WebView
			// navigate to it.
			assertTrue(client.shouldOverrideUrlLoading(web, "button://" + button));
		}
		assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/terms"));

		// Back finishes the activity rather than stepping back through the page.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
