/*
 * Stand-in for the Twitter Kit's TwitterLoginButton (a sign-in service that can't be had here): no
 * sign-in screen exists, so a tap succeeds only with the active session a test has set, and fails
 * otherwise.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
	private Callback<TwitterSession> mCallback;

	public TwitterLoginButton(Context inContext, AttributeSet inAttrs) {
		super(inContext, inAttrs);
		setText("Log in with Twitter");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View inView) {
				if (mCallback != null) {
					TwitterSession session = Twitter.getSessionManager().getActiveSession();
					if (session != null) {
						mCallback.success(new Result<>(session));
					} else {
						mCallback.failure(new TwitterException("Twitter sign-in is not available"));
					}
				}
			}
		});
	}

	public void setCallback(Callback<TwitterSession> inCallback) {
		mCallback = inCallback;
	}

	public void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
	}
}
