/*
 * Stand-in for the Twitter Kit's Twitter kit (a sign-in service that can't be had here): holds the
 * consumer key and the session manager, which has no session until a test sets one.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
	private static final SessionManager<TwitterSession> sSessionManager = new SessionManager<>();

	private final TwitterAuthConfig mAuthConfig;

	public Twitter(TwitterAuthConfig inAuthConfig) {
		mAuthConfig = inAuthConfig;
	}

	public static SessionManager<TwitterSession> getSessionManager() {
		return sSessionManager;
	}
}
