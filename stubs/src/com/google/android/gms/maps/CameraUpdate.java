/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps, a renderer that needs Google Play
 * services): computes the camera a map moves to from its current camera and view size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	interface Move {
		CameraPosition apply(CameraPosition inCurrent, int inWidth, int inHeight);
	}

	final Move mMove;

	CameraUpdate(Move inMove) {
		mMove = inMove;
	}
}
