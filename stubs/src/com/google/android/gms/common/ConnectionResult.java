/*
 * Stand-in for Google Play services' ConnectionResult (the Play services app is the host and can't be had
 * here): the status codes the app compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int mStatusCode;

	public ConnectionResult(int inStatusCode) {
		mStatusCode = inStatusCode;
	}

	public int getErrorCode() {
		return mStatusCode;
	}

	public boolean isSuccess() {
		return mStatusCode == SUCCESS;
	}
}
