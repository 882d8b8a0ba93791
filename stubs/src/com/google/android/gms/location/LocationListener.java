/*
 * Stand-in for Google Play services' LocationListener (the Play services app is the host): receives the
 * positions of the fused location provider.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location inLocation);
}
