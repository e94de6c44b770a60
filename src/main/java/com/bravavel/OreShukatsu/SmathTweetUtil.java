/*
 * Builds twitter4j clients with the consumer key and secret taken from string resources, and keeps
 * the OAuth access token in a private SharedPreferences file. getTwitterInstance attaches the
 * stored token only if one exists, so a client built before storeAccessToken stays
 * unauthenticated. The public static fields are process-wide mutable state; SmathTweetDialog reads
 * TWEET_APP_URL when posting.
 */
package com.bravavel.OreShukatsu;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class SmathTweetUtil {
	public static String TWEET_POST_TEXT = "";
	public static String TWEET_POST_IMAGE = "";
	public static String TWEET_CALLBACK_URL = "";
	public static String TWEET_APP_URL = "";
	public static int TWEET_CONTEXT_ID = 0;

	private static final String PREF_NAME = "twitter_access_token";
	private static final String TOKEN = "token";
	private static final String TOKEN_SECRET = "token_secret";

	public static Twitter getTwitterInstance(Context context) {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(context.getString(R.string.twitter_consumer_key), context.getString(R.string.twitter_consumer_secret));
		if (hasAccessToken(context)) {
			SharedPreferences preferences = getPreferences(context);
			// The secret is not checked separately, because hasAccessToken judges presence by the
			// token alone.
			twitter.setOAuthAccessToken(new AccessToken(preferences.getString(TOKEN, null), preferences.getString(TOKEN_SECRET, null)));
		}
		return twitter;
	}

	public static boolean hasAccessToken(Context context) {
		return getPreferences(context).getString(TOKEN, null) != null;
	}

	public static void storeAccessToken(Context context, AccessToken accessToken) {
		// commit writes to disk before returning, so the token survives even if the process ends
		// right afterwards.
		getPreferences(context).edit().putString(TOKEN, accessToken.getToken()).putString(TOKEN_SECRET, accessToken.getTokenSecret()).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
