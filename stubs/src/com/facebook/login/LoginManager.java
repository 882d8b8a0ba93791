/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service that can't be had here): no sign-in
 * screen exists, so a login succeeds only with the current token a test has set, and is cancelled
 * otherwise.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static LoginManager sInstance;

	private FacebookCallback<LoginResult> mCallback;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void registerCallback(CallbackManager inCallbackManager, FacebookCallback<LoginResult> inCallback) {
		mCallback = inCallback;
	}

	public void logInWithReadPermissions(Activity inActivity, Collection<String> inPermissions) {
		logIn();
	}

	public void logInWithPublishPermissions(Activity inActivity, Collection<String> inPermissions) {
		logIn();
	}

	private void logIn() {
		if (mCallback != null) {
			AccessToken token = AccessToken.getCurrentAccessToken();
			if (token != null) {
				mCallback.onSuccess(new LoginResult(token));
			} else {
				mCallback.onCancel();
			}
		}
	}
}
