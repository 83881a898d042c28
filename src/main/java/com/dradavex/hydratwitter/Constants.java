/*
 * Shared key names and fixed strings. BBBTwitterActivity uses the preference file name and keys to
 * save and read the OAuth token; changing any of them leaves earlier saved values unread.
 */
package com.dradavex.hydratwitter;

public class Constants {


	public final static String PREF_NAME = "sample_twitter_pref";
	public final static String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	public final static String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	public final static String PREF_KEY_TWITTER_LOGIN = "is_twitter_loggedin";
	public final static String PREF_USER_NAME = "twitter_user_name";

	public final static String TWITTER_ACCT_TO_FOLLOW = "example_studio";
		
	public final static String PLEASE_AUTHORIZE = "Please Authorize";
	public final static String DEFAULT_RESPONSE = "Authorization Successful";
	public final static String AUTHORIZATION_FAILED = "Authorization Failed";
}
