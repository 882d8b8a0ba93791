/*
 * Stand-in for Google Maps' LatLngBounds (com.google.android.gms.maps, a renderer that needs Google Play
 * services): a south-west and a north-east corner; a box whose west edge lies east of its east edge crosses
 * the 180th meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng inSouthwest, LatLng inNortheast) {
		if (inSouthwest.latitude > inNortheast.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude");
		}
		southwest = inSouthwest;
		northeast = inNortheast;
	}

	public boolean contains(LatLng inPoint) {
		return southwest.latitude <= inPoint.latitude && inPoint.latitude <= northeast.latitude && containsLongitude(inPoint.longitude);
	}

	public LatLngBounds including(LatLng inPoint) {
		double south = Math.min(southwest.latitude, inPoint.latitude);
		double north = Math.max(northeast.latitude, inPoint.latitude);
		double west = southwest.longitude;
		double east = northeast.longitude;

		if (!containsLongitude(inPoint.longitude)) {
			// Widen on the side that needs the smaller step.
			if (eastwardDistance(inPoint.longitude, west) < eastwardDistance(east, inPoint.longitude)) {
				west = inPoint.longitude;
			} else {
				east = inPoint.longitude;
			}
		}
		return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
	}

	public LatLng getCenter() {
		double span = eastwardDistance(southwest.longitude, northeast.longitude);
		return new LatLng((southwest.latitude + northeast.latitude) / 2.0, southwest.longitude + span / 2.0);
	}

	private boolean containsLongitude(double inLongitude) {
		if (southwest.longitude <= northeast.longitude) {
			return southwest.longitude <= inLongitude && inLongitude <= northeast.longitude;
		}
		return southwest.longitude <= inLongitude || inLongitude <= northeast.longitude;
	}

	private static double eastwardDistance(double inFrom, double inTo) {
		return ((inTo - inFrom) % 360.0 + 360.0) % 360.0;
	}

	@Override
	public boolean equals(Object inOther) {
		return inOther instanceof LatLngBounds && southwest.equals(((LatLngBounds) inOther).southwest) && northeast.equals(((LatLngBounds) inOther).northeast);
	}

	@Override
	public int hashCode() {
		return southwest.hashCode() * 31 + northeast.hashCode();
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {
		private LatLngBounds mBounds;

		public Builder include(LatLng inPoint) {
			mBounds = (mBounds == null) ? new LatLngBounds(inPoint, inPoint) : mBounds.including(inPoint);
			return this;
		}

		public LatLngBounds build() {
			if (mBounds == null) {
				throw new IllegalStateException("no included points");
			}
			return mBounds;
		}
	}
}
