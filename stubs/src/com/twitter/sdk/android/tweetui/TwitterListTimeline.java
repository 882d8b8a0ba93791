/*
 * Stand-in for the Twitter Kit's TwitterListTimeline (a sign-in service that can't be had here): the
 * tweets of a list named by its slug and owner.
 */
package com.twitter.sdk.android.tweetui;

import android.net.Uri;

public class TwitterListTimeline extends Timeline {
	private TwitterListTimeline(String inUrl) {
		super(inUrl);
	}

	public static class Builder {
		private String mSlug;
		private String mOwnerScreenName;

		public Builder slugWithOwnerScreenName(String inSlug, String inOwnerScreenName) {
			mSlug = inSlug;
			mOwnerScreenName = inOwnerScreenName;
			return this;
		}

		public TwitterListTimeline build() {
			return new TwitterListTimeline(Uri.parse("https://api.twitter.com/1.1/lists/statuses.json").buildUpon()
					.appendQueryParameter("slug", mSlug).appendQueryParameter("owner_screen_name", mOwnerScreenName)
					.build().toString());
		}
	}
}
