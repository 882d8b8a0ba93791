/*
 * Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps, a renderer that needs Google Play
 * services): the target, zoom, tilt and bearing of a map's camera.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	/**
	 * Stores all four values without checks. The Maps class rejects a null target and a tilt
	 * outside 0 to 90, and it brings the bearing into [0, 360).
	 */
	public CameraPosition(LatLng inTarget, float inZoom, float inTilt, float inBearing) {
		target = inTarget;
		zoom = inZoom;
		tilt = inTilt;
		bearing = inBearing;
	}

	@Override
	public boolean equals(Object inOther) {
		if (!(inOther instanceof CameraPosition)) {
			return false;
		}
		CameraPosition other = (CameraPosition) inOther;
		return target.equals(other.target) && zoom == other.zoom && tilt == other.tilt && bearing == other.bearing;
	}

	@Override
	public int hashCode() {
		return target.hashCode() * 31 + Float.floatToIntBits(zoom);
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
	}

	public static final class Builder {
		private LatLng mTarget;
		private float mZoom;
		private float mTilt;
		private float mBearing;

		public Builder target(LatLng inTarget) {
			mTarget = inTarget;
			return this;
		}

		public Builder zoom(float inZoom) {
			mZoom = inZoom;
			return this;
		}

		public Builder tilt(float inTilt) {
			mTilt = inTilt;
			return this;
		}

		public Builder bearing(float inBearing) {
			mBearing = inBearing;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
		}
	}
}
