/*
 * Hosts the Twitter authorization page and watches each navigation. When a URL contains the
 * callback URL, it takes the verifier query parameter (its name comes from a string resource),
 * returns it as a RESULT_OK extra under that same name, and finishes. Pressing back returns
 * RESULT_CANCELED instead.
 */
package com.dradavex.hydratwitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {
	public static String EXTRA_URL = "extra_url";

	public static String CALLBACK_URL = "callback_url";
	/**
	 * Static, and replaced on each onCreate from the launching intent.
	 */
	private static String callback_url = null;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		setTitle("Login");

		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url == null) {
			Log.d("HYDRA_TWITTER", "URL cannot be null");
			finish();
		}

		callback_url = getIntent().getStringExtra(CALLBACK_URL);

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new MyWebViewClient());
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		Log.d("HYDRA_TWITTER", "back button pressed");
		Intent resultIntent = new Intent();

		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			boolean result = false;
			Log.d("HYDRA_TWITTER", "url returned = " + url);

			// A substring test, so the callback URL followed by "?oauth_verifier=..." still
			// matches.
			if (url.contains(callback_url)) {

				Uri uri = Uri.parse(url);
				String verifier = uri.getQueryParameter(getString(R.string.twitter_oauth_verifier));

				Intent resultIntent = new Intent();
				resultIntent.putExtra(getString(R.string.twitter_oauth_verifier), verifier);

				setResult(RESULT_OK, resultIntent);

				finish();

				// True stops the WebView from loading the callback URL after the result is set.
				result = true; 
			}
			return result;

		}
	}
}
