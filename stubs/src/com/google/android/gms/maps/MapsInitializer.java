/*
 * Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps, a renderer that needs Google Play
 * services): the stand-in needs no initialising, so it always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	/** @return 0, Play services' code for success */
	public static synchronized int initialize(Context inContext) {
		return 0;
	}
}
