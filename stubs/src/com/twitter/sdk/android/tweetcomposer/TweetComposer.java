/*
 * Stand-in for the Twitter Kit's TweetComposer (a sign-in service that can't be had here): hands the
 * tweet to any app that shares text.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

public class TweetComposer {
	public static class Builder {
		private final Context mContext;

		public Builder(Context inContext) {
			mContext = inContext;
		}

		public void show() {
			Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
			mContext.startActivity(Intent.createChooser(intent, null));
		}
	}
}
