/*
 * Stand-in for the Twitter Kit's UserTimeline (a sign-in service that can't be had here): the tweets of
 * one user.
 */
package com.twitter.sdk.android.tweetui;

import android.net.Uri;

public class UserTimeline extends Timeline {
	private UserTimeline(String inUrl) {
		super(inUrl);
	}

	public static class Builder {
		private String mScreenName;

		public Builder screenName(String inScreenName) {
			mScreenName = inScreenName;
			return this;
		}

		public UserTimeline build() {
			return new UserTimeline(Uri.parse("https://api.twitter.com/1.1/statuses/user_timeline.json").buildUpon()
					.appendQueryParameter("screen_name", mScreenName).build().toString());
		}
	}
}
