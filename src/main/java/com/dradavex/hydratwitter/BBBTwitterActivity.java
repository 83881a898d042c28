/*
 * Runs one Twitter action behind an OAuth login, without a layout of its own. onCreate validates
 * the launch extras, then loginToTwitter fetches a request token and opens WebViewActivity on the
 * authorization page. onActivityResult trades the returned verifier for an access token,
 * saveTwitterInfo stores it in private SharedPreferences, and beginAction starts an AsyncTask.
 * That task rebuilds a client from the stored token and follows or posts. It then reports through
 * a native callback, shows a toast and finishes the activity. The static twitter and requestToken
 * link the login step to the result step, and pDialog is shared across each task's phases.
 */
package com.dradavex.hydratwitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class BBBTwitterActivity extends Activity {
	/**
	 * onActivityResult never checks this code, so any result delivered to this activity is treated
	 * as the login result.
	 */
	public static final int WEBVIEW_REQUEST_CODE = 100;
	/**
	 * An HTTP 403 from updateStatus is reported to the user as a duplicate tweet.
	 */
	public static final int DUPLICATE_MESSAGE_CODE = 403;
	
	/**
	 * Static, so the client that requested the token is still there when the verifier comes back;
	 * loginToTwitter replaces it on each login.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;
	private static SharedPreferences mSharedPreferences;

	private String consumerKey = null;
	private String consumerSecret = null;
	private String callbackUrl = null;
	/**
	 * Holds the resource string used as the name of the verifier query parameter and result extra,
	 * not the verifier itself.
	 */
	private String oAuthVerifier = null;
	private ProgressDialog pDialog;

	private enum Action {STATUSUPDATE, FOLLOWUS};
	private Action action;


	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		
		// A launch with no extras throws inside initTwitterConfigs, which is caught there and
		// treated as invalid.
		if(!initTwitterConfigs(getIntent().getExtras()))
		{
			Log.d("HYDRA_TWITTER", "not all Twitter info is set! keys and app info must be passed to the twitter activity via intent bundle");
			finish();
		}
		else
		{

			// Lets the request-token and access-token calls below run on the UI thread without a
			// StrictMode exception.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			mSharedPreferences = getSharedPreferences(Constants.PREF_NAME, MODE_PRIVATE);

			mSharedPreferences.getBoolean(Constants.PREF_KEY_TWITTER_LOGIN, false);
			Log.d("HYDRA_TWITTER", " not logged in, showing login page");
			Uri uri = getIntent().getData();
			// The branch runs only when this activity is reopened by a URI beginning with the
			// callback URL. loginToTwitter is called afterwards either way.
			if (uri != null && uri.toString().startsWith(callbackUrl)) {
				String verifier = uri.getQueryParameter(oAuthVerifier);
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					long userID = accessToken.getUserId();
					final User user = twitter.showUser(userID);
					user.getName();

					saveTwitterInfo(accessToken);

				} catch (Exception e) {
					Log.d("HYDRA_TWITTER", "Failed to login Twitter!! " + e.getMessage());
				}
			}
			loginToTwitter();
		}
	}
	
	/**
	 * If showUser throws, nothing is written, so the token, secret, login flag and name are saved
	 * together or not at all, and the exception reaches the caller, which then takes no action.
	 */
	private void saveTwitterInfo(AccessToken accessToken) throws TwitterException {
		
		long userID = accessToken.getUserId();		
		User user;
		try {
			user = twitter.showUser(userID);
			final String  username = user.getName();
			SharedPreferences.Editor editor = mSharedPreferences.edit();

			editor.putString(Constants.PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
			editor.putString(Constants.PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
			editor.putBoolean(Constants.PREF_KEY_TWITTER_LOGIN, true);
			editor.putString(Constants.PREF_USER_NAME, username);

			editor.commit();
			
		} catch (TwitterException e) {
			e.printStackTrace();
			throw e;
		}
		
	}

	/**
	 * Returns true only when all three credential extras and at least one action extra are
	 * present. If both action extras are set, "status" wins: status="hi" together with
	 * followAccount="x" gives STATUSUPDATE.
	 */
	private boolean initTwitterConfigs(Bundle bundle) {
		
		try {

			consumerKey = bundle.getString("consumer_key");
			consumerSecret = bundle.getString("secret_key");
			callbackUrl = bundle.getString("callback_url");
			oAuthVerifier = getString(R.string.twitter_oauth_verifier);
			
			if(bundle.getString("status") != null)
			{
				action = Action.STATUSUPDATE;
			}
			else if(bundle.getString("followAccount") != null)
			{
				action = Action.FOLLOWUS;
			}
			
		} catch (Exception e) {
			// A null bundle reaches this catch through the first getString call.
			Log.d("HYDRA_TWITTER", "Failed to login Twitter!! " + e.getMessage());
			return false;
		}

		if (consumerKey == null			||
			consumerSecret == null		||
			callbackUrl == null			||
			(bundle.getString("status") == null && bundle.getString("followAccount") == null))
		{
			return false;
		}

		return true;
	}

	/**
	 * Replaces the static twitter instance with a fresh one for every login. If the request token
	 * cannot be fetched, no login page opens and the activity finishes without a native callback.
	 */
	private void loginToTwitter() {
		
		mSharedPreferences.getBoolean(Constants.PREF_KEY_TWITTER_LOGIN, false);
		
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(consumerKey);
			builder.setOAuthConsumerSecret(consumerSecret);

			Configuration configuration = builder.build();

			TwitterFactory factory = new TwitterFactory(configuration);
			twitter = factory.getInstance();

			try {
				// A network call on the UI thread, allowed by the policy set in onCreate; the
				// token it returns must survive until onActivityResult.
				requestToken = twitter.getOAuthRequestToken(callbackUrl);
				
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra(WebViewActivity.EXTRA_URL, requestToken.getAuthenticationURL());
				intent.putExtra(WebViewActivity.CALLBACK_URL, callbackUrl);
				startActivityForResult(intent, WEBVIEW_REQUEST_CODE);

			} catch (TwitterException e) {
				e.printStackTrace();
				finish();
			}
	}
	
	/**
	 * The text or account name is read again from the launching intent. If action is null, nothing
	 * runs and the activity stays open.
	 */
	private void beginAction()
	{
		if(action == Action.FOLLOWUS)
		{
			new FollowTwitterAccount().execute(this.getIntent().getExtras().getString("followAccount"));
		}
		else if(action == Action.STATUSUPDATE)
		{
			new UpdateTwitterStatus().execute(this.getIntent().getExtras().getString("status"));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// WebViewActivity sets RESULT_OK only after the browser reaches the callback URL; pressing
		// back there yields RESULT_CANCELED and this activity closes.
		if (resultCode == Activity.RESULT_OK) {

			String verifier = data.getExtras().getString(oAuthVerifier);
			try {
				// Works only with the same static twitter and requestToken that loginToTwitter set
				// up.
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

				long userID = accessToken.getUserId();
				final User user = twitter.showUser(userID);
				user.getName();

				saveTwitterInfo(accessToken);

				// Reached only if the token exchange, user lookup and save all succeed; any
				// exception finishes without a native callback.
				beginAction();

			} catch (Exception e) {
				Log.d("HYDRA_TWITTER", "Twitter Login Failed : " + e.getMessage());
				finish();
			}
		} else {
			Log.d("HYDRA_TWITTER", "webview with result = " + resultCode + " , returning to game");
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * Implemented in native code and called from the worker thread, before the toast and finish
	 * run on the UI thread.
	 */
	public static native void twitterFollowFinish(boolean result); //true on success
	

	class FollowTwitterAccount extends AsyncTask<String, String, Void> {

		String toastMessage = "";
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(BBBTwitterActivity.this);
			pDialog.setMessage("Following...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Following the account in background thread
		 * */
		@Override
		protected Void doInBackground(String... args) {


			String account = args[0];
			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(consumerKey);
				builder.setOAuthConsumerSecret(consumerSecret);

				// Access Token
				String access_token = mSharedPreferences.getString(Constants.PREF_KEY_OAUTH_TOKEN, "");
				// Access Token Secret
				String access_token_secret = mSharedPreferences.getString(Constants.PREF_KEY_OAUTH_SECRET, "");

				AccessToken accessToken = new AccessToken(access_token, access_token_secret);
				// A separate client built from the token just saved to preferences; the static
				// twitter field is not used here.
				Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

				// The account string is passed to createFriendship as a screen name.
				twitter.createFriendship(account);
				toastMessage = getResources().getString(R.string.follow_succeed);
				twitterFollowFinish(true);
			} catch (TwitterException e) {
				Log.d("HYDRA_TWITTER", "Failed to follow! : "+ e.getMessage());
				// On failure the user sees the general message and the native side receives false.
				toastMessage = getResources().getString(R.string.follow_fail_general);
				twitterFollowFinish(false);
			}
			
			return (null);
		}

		/**
		 * After completing background task dismiss the progress dialog,
		 * show the result and close the activity
		 * **/
		protected void onPostExecute(Void result) {

			// Runs on the UI thread after doInBackground, so the dialog created in onPreExecute is
			// still the one in pDialog.
			pDialog.dismiss();
			Toast.makeText(BBBTwitterActivity.this, toastMessage,  Toast.LENGTH_SHORT).show();

			finish();
		}
	}

	public static native void twitterTweetFinish(boolean result); //true on success
	
	class UpdateTwitterStatus extends AsyncTask<String, String, Void> {
		
		String toastMessage = "";

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(BBBTwitterActivity.this);
			pDialog.setMessage("Posting to twitter...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Posting the status in background thread
		 * */
		@Override
		protected Void doInBackground(String... args) {


			String status = args[0];
			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(consumerKey);
				builder.setOAuthConsumerSecret(consumerSecret);

				// Access Token
				String access_token = mSharedPreferences.getString(Constants.PREF_KEY_OAUTH_TOKEN, "");
				// Access Token Secret
				String access_token_secret = mSharedPreferences.getString(Constants.PREF_KEY_OAUTH_SECRET, "");

				AccessToken accessToken = new AccessToken(access_token, access_token_secret);
				// The same construction as in FollowTwitterAccount, so both tasks depend on the
				// token saved by saveTwitterInfo.
				Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

				// Update status
				StatusUpdate statusUpdate = new StatusUpdate(status);

				twitter4j.Status response = twitter.updateStatus(statusUpdate);			

				Log.d("HYDRA_TWITTER", "Status : " + response.getText());
				toastMessage = getResources().getString(R.string.tweet_succeed);
				twitterTweetFinish(true);
			} catch (TwitterException e) {
				// Chooses the toast by status code: 403 gives the duplicate-message text, any
				// other code the general failure text. The native callback receives false in both
				// cases.
				if (e.getStatusCode() == DUPLICATE_MESSAGE_CODE) {
					toastMessage = getResources().getString(R.string.tweet_fail_duplicate);
				} else {
					toastMessage = getResources().getString(R.string.tweet_fail_general);
				}
				Log.d("HYDRA_TWITTER", "Failed to post! : "+ e.getMessage());
				twitterTweetFinish(false);
			}
			
			return (null);
		}

		/**
		 * After completing background task dismiss the progress dialog,
		 * show the result and close the activity
		 * **/
		protected void onPostExecute(Void result) {

			pDialog.dismiss();
			Toast.makeText(BBBTwitterActivity.this, toastMessage,  Toast.LENGTH_SHORT).show();

			//get rid of the activity
			finish();
		}
	}	
}
