/*
 * Stand-in for the Twitter Kit's TwitterAuthConfig (a sign-in service that can't be had here): the
 * app's consumer key and secret.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
	private final String mConsumerKey;
	private final String mConsumerSecret;

	public TwitterAuthConfig(String inConsumerKey, String inConsumerSecret) {
		mConsumerKey = inConsumerKey;
		mConsumerSecret = inConsumerSecret;
	}
}
