/*
 * Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps, a renderer that needs Google Play
 * services).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap inMap);
}
