/*
 * Stand-in for Google Play services' Api token (the Play services app is the host): names an API that a
 * GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
	private final String mName;

	public Api(String inName) {
		mName = inName;
	}

	public String getName() {
		return mName;
	}
}
