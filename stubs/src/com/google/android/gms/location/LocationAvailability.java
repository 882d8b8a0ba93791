/*
 * Stand-in for Google Play services' LocationAvailability (the Play services app is the host): whether the
 * provider that serves a request is enabled.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
	private final boolean mAvailable;

	LocationAvailability(boolean inAvailable) {
		mAvailable = inAvailable;
	}

	public boolean isLocationAvailable() {
		return mAvailable;
	}
}
