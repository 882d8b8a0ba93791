/*
 * Stand-in for Google Maps' VisibleRegion (com.google.android.gms.maps, a renderer that needs Google Play
 * services): the corners of the map view and the smallest bounds holding them.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLng nearLeft;
	public final LatLng nearRight;
	public final LatLng farLeft;
	public final LatLng farRight;
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLng inNearLeft, LatLng inNearRight, LatLng inFarLeft, LatLng inFarRight, LatLngBounds inBounds) {
		nearLeft = inNearLeft;
		nearRight = inNearRight;
		farLeft = inFarLeft;
		farRight = inFarRight;
		latLngBounds = inBounds;
	}
}
