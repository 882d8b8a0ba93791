/*
 * Stand-in for Google Maps' Tile (com.google.android.gms.maps, a renderer that needs Google Play services): the
 * encoded image of one map tile.
 */
package com.google.android.gms.maps.model;

public final class Tile {
	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int inWidth, int inHeight, byte[] inData) {
		width = inWidth;
		height = inHeight;
		data = inData;
	}
}
