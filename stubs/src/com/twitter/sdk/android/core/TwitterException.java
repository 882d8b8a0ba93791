/*
 * Stand-in for the Twitter Kit's TwitterException (a sign-in service that can't be had here).
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
	public TwitterException(String inMessage) {
		super(inMessage);
	}
}
