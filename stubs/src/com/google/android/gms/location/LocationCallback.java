/*
 * Stand-in for Google Play services' LocationCallback (the Play services app is the host): told by the fused
 * location provider whether locations are available.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
	public void onLocationAvailability(LocationAvailability inAvailability) {
	}
}
