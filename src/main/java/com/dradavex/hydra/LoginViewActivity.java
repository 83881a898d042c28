package com.dradavex.hydra;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LoginViewActivity extends Activity
{
	/**
	 * Turns page links into in-app button events instead of navigation; the remaining callbacks
	 * only log.
	 */
	private class LoginViewClient extends WebViewClient
	{
		/**
		 * Constructor
		 */
		public LoginViewClient()
		{
			Log.d("LoginViewClient", "LoginViewClient()");
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean abort = false;
			Uri uri = Uri.parse(url);
			String lowerUrl = uri.toString().toLowerCase();
			
			// indexOf matches the marker anywhere in the URL, not only as its scheme.
			if (lowerUrl.indexOf("button://") != -1) {
				Log.d("LoginViewClient", "Button clicked");
				if ((lowerUrl.indexOf("facebook") != -1) ||
					(lowerUrl.indexOf("gamecenter") != -1) ||
					(lowerUrl.indexOf("login") != -1) ||
					(lowerUrl.indexOf("register") != -1) ) {
			
				}
				else {
					Log.d("LoginViewClient", "Button Not Supported yet");	
				}
				abort = true;
			}
			else {
				// Returning false lets the WebView load this URL itself.
				Log.d("LoginViewClient", "launch " + url);
			}
			return abort;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			Log.d("LoginViewClient", "Page has finished loading");
			
		}	

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.d("LoginViewClient", "Page has failed to load");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		Log.d("LoginViewActivity", "******ON CREATE********");
        // Turns off HTTP keep-alive for java.net connections across the whole process, not just
        // this screen.
        System.setProperty("http.keepAlive", "false");
        super.onCreate(savedInstanceState);
        
        webview_ = new WebView(this);
        setContentView(webview_);
        webview_.setWebViewClient(new LoginViewClient());
        webview_.loadUrl("file:///android_asset/www/main.html");    
    }
	
	@Override
	public void onBackPressed()
	{
		Log.d("LoginViewActivity", "******USER PRESSED BACK********");
		destroy();
		return;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed on key-down and answered at once, so the default back handling does not
		// run for this key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.d("LoginViewActivity", "******USER PRESSED BACK********");
			destroy();
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Public, so other code can close the login screen too; the view reference is dropped before
	 * finish().
	 */
	public void destroy()
    {
		Log.d("LoginViewActivity", "******DESTROY********");
		webview_ = null;
		finish();		
    }
	
	private WebView webview_;
}
