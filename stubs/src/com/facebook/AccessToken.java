/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service that can't be had here): there is no
 * session until a test sets a current token.
 */
package com.facebook;

public final class AccessToken {
	private static AccessToken sCurrentAccessToken;

	private final String mToken;

	public AccessToken(String inToken) {
		mToken = inToken;
	}

	public String getToken() {
		return mToken;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken inAccessToken) {
		sCurrentAccessToken = inAccessToken;
	}
}
