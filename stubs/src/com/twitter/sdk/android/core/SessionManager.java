/*
 * Stand-in for the Twitter Kit's SessionManager (a sign-in service that can't be had here): holds the
 * active session, none until a test sets one.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
	private T mActiveSession;

	public synchronized T getActiveSession() {
		return mActiveSession;
	}

	public synchronized void setActiveSession(T inSession) {
		mActiveSession = inSession;
	}
}
