/*
 * Stand-in for Google Maps' TileOverlay (com.google.android.gms.maps, a renderer that needs Google Play
 * services): a tile provider kept in its map's memory; the placeholder view draws no tiles.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
	private final GoogleMap mMap;
	private final TileProvider mTileProvider;
	private float mTransparency;

	public TileOverlay(GoogleMap inMap, TileOverlayOptions inOptions) {
		mMap = inMap;
		mTileProvider = inOptions.mTileProvider;
		mTransparency = inOptions.mTransparency;
	}

	/** The provider this overlay asks for its tiles. */
	public TileProvider getTileProvider() {
		return mTileProvider;
	}

	public void remove() {
		mMap.onShapeChanged(this, true);
	}

	public void setTransparency(float inTransparency) {
		mTransparency = inTransparency;
	}
}
