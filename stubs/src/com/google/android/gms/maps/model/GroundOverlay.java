/*
 * Stand-in for Google Maps' GroundOverlay (com.google.android.gms.maps, a renderer that needs Google Play
 * services): an image over fixed bounds, kept in its map's memory.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
	private final GoogleMap mMap;
	private BitmapDescriptor mImage;
	private LatLngBounds mBounds;
	private float mTransparency;

	public GroundOverlay(GoogleMap inMap, GroundOverlayOptions inOptions) {
		if (inOptions.mImage == null || inOptions.mBounds == null) {
			throw new IllegalArgumentException("a ground overlay needs an image and bounds");
		}
		mMap = inMap;
		mImage = inOptions.mImage;
		mBounds = inOptions.mBounds;
	}

	public void remove() {
		mMap.onShapeChanged(this, true);
	}

	public BitmapDescriptor getImage() {
		return mImage;
	}

	public void setImage(BitmapDescriptor inImage) {
		mImage = inImage;
		mMap.onShapeChanged(this, false);
	}

	public LatLngBounds getBounds() {
		return mBounds;
	}

	public float getTransparency() {
		return mTransparency;
	}

	public void setTransparency(float inTransparency) {
		mTransparency = inTransparency;
		mMap.onShapeChanged(this, false);
	}
}
