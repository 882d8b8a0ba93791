/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps, a renderer that needs Google Play
 * services): an image for a marker or ground overlay, held as a bitmap or a drawable resource.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
	private Bitmap mBitmap;
	private final int mResId;

	BitmapDescriptor(Bitmap inBitmap, int inResId) {
		mBitmap = inBitmap;
		mResId = inResId;
	}

	/** The image, decoded on first use. */
	public Bitmap getBitmap(Resources inResources) {
		if (mBitmap == null && mResId != 0) {
			mBitmap = BitmapFactory.decodeResource(inResources, mResId);
		}
		return mBitmap;
	}
}
