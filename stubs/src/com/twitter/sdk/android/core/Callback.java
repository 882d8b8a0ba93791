/*
 * Stand-in for the Twitter Kit's Callback (a sign-in service that can't be had here).
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
	public abstract void success(Result<T> inResult);

	public abstract void failure(TwitterException inException);
}
