/*
 * Stand-in for Google Maps' TileProvider (com.google.android.gms.maps, a renderer that needs Google Play
 * services).
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
	/** Returned when no tile exists for the given coordinates. */
	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int inX, int inY, int inZoom);
}
