/*
 * Stand-in for the Facebook SDK's LoginResult (a sign-in service that can't be had here).
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	private final AccessToken mAccessToken;

	LoginResult(AccessToken inAccessToken) {
		mAccessToken = inAccessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}
}
