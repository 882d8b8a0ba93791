/*
 * Stand-in for Google Maps' GroundOverlayOptions (com.google.android.gms.maps, a renderer that needs Google
 * Play services).
 */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
	BitmapDescriptor mImage;
	LatLngBounds mBounds;
	/**
	 * The stub's GroundOverlay ignores anchor and zIndex; the library applies both.
	 */
	float mAnchorU = 0.5f;
	float mAnchorV = 0.5f;
	float mZIndex;

	public GroundOverlayOptions image(BitmapDescriptor inImage) {
		mImage = inImage;
		return this;
	}

	public GroundOverlayOptions positionFromBounds(LatLngBounds inBounds) {
		mBounds = inBounds;
		return this;
	}

	public GroundOverlayOptions anchor(float inU, float inV) {
		mAnchorU = inU;
		mAnchorV = inV;
		return this;
	}

	public GroundOverlayOptions zIndex(float inZIndex) {
		mZIndex = inZIndex;
		return this;
	}
}
