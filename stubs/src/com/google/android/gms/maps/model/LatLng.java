/*
 * Stand-in for Google Maps' LatLng (com.google.android.gms.maps, a renderer that needs Google Play services):
 * a latitude clamped to [-90, 90] and a longitude wrapped to [-180, 180).
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double inLatitude, double inLongitude) {
		latitude = Math.max(-90.0, Math.min(90.0, inLatitude));
		longitude = (-180.0 <= inLongitude && inLongitude < 180.0) ? inLongitude : ((inLongitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
	}

	@Override
	public boolean equals(Object inOther) {
		return inOther instanceof LatLng && ((LatLng) inOther).latitude == latitude && ((LatLng) inOther).longitude == longitude;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
