/*
 * Stand-in for the Twitter Kit's TwitterSession (a sign-in service that can't be had here): a signed-in
 * user's auth token.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {
	private final String mAuthToken;

	public TwitterSession(String inAuthToken) {
		mAuthToken = inAuthToken;
	}

	public String getAuthToken() {
		return mAuthToken;
	}
}
