/*
 * Stand-in for Google Maps' TileOverlayOptions (com.google.android.gms.maps, a renderer that needs Google Play
 * services).
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	TileProvider mTileProvider;
	float mTransparency;
	float mZIndex;

	public TileOverlayOptions tileProvider(TileProvider inTileProvider) {
		mTileProvider = inTileProvider;
		return this;
	}

	public TileOverlayOptions transparency(float inTransparency) {
		mTransparency = inTransparency;
		return this;
	}

	public TileOverlayOptions zIndex(float inZIndex) {
		mZIndex = inZIndex;
		return this;
	}
}
