/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps, a renderer that needs Google
 * Play services).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap inImage) {
		return new BitmapDescriptor(inImage, 0);
	}

	public static BitmapDescriptor fromResource(int inResourceId) {
		return new BitmapDescriptor(null, inResourceId);
	}
}
