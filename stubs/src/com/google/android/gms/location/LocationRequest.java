/*
 * Stand-in for Google Play services' LocationRequest (the Play services app is the host): the priority and
 * interval of a request to the fused location provider.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_LOW_POWER = 104;

	private int mPriority = PRIORITY_HIGH_ACCURACY;
	private long mInterval = 60 * 60 * 1000L;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int inPriority) {
		mPriority = inPriority;
		return this;
	}

	public int getPriority() {
		return mPriority;
	}

	public LocationRequest setInterval(long inMillis) {
		mInterval = inMillis;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}

	/** The Android provider that serves this priority: GPS for high accuracy, else the network. */
	String provider() {
		return mPriority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}
}
