/*
 * Stand-in for Google Play services' LocationServices (the Play services app is the host): the API token a
 * GoogleApiClient is built with, and the fused location provider, which hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
	public static final Api API = new Api("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
