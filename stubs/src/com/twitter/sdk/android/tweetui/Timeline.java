/*
 * Stand-in for the Twitter Kit's Timeline (a sign-in service that can't be had here): the API URL that
 * lists a timeline's tweets.
 */
package com.twitter.sdk.android.tweetui;

public abstract class Timeline {
	final String mUrl;

	Timeline(String inUrl) {
		mUrl = inUrl;
	}
}
