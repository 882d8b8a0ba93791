/*
 * Stand-in for Google Play services' fused location provider (the Play services app is the host): it hands
 * requests on to Android's LocationManager, GPS for high accuracy and the network provider otherwise, so that
 * whatever sets the device's locations (Robolectric's shadow in a run) feeds the app.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	private final Map<Object, android.location.LocationListener> mRegistrations = new HashMap<>();

	FusedLocationProviderApi() {
	}

	private static LocationManager locationManager(GoogleApiClient inClient) {
		return (LocationManager) inClient.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest location that any enabled provider knows, or null. */
	public Location getLastLocation(GoogleApiClient inClient) {
		LocationManager manager = locationManager(inClient);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		return newest;
	}

	public void requestLocationUpdates(final GoogleApiClient inClient, LocationRequest inRequest,
			final LocationListener inListener) {
		register(inClient, inRequest, inListener, new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location inLocation) {
				if (inClient.isConnected())
					inListener.onLocationChanged(inLocation);
				else
					removeUpdates(inClient, inListener);
			}
		}, Looper.getMainLooper());
	}

	public void requestLocationUpdates(final GoogleApiClient inClient, final LocationRequest inRequest,
			final LocationCallback inCallback, Looper inLooper) {
		Looper looper = inLooper != null ? inLooper : Looper.getMainLooper();
		register(inClient, inRequest, inCallback, new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location inLocation) {
				if (!inClient.isConnected())
					removeUpdates(inClient, inCallback);
			}

			@Override
			public void onProviderEnabled(String inProvider) {
				inCallback.onLocationAvailability(new LocationAvailability(true));
			}

			@Override
			public void onProviderDisabled(String inProvider) {
				inCallback.onLocationAvailability(new LocationAvailability(false));
			}
		}, looper);
		final boolean available = locationManager(inClient).isProviderEnabled(inRequest.provider());
		new Handler(looper).post(new Runnable() {
			@Override
			public void run() {
				if (inClient.isConnected())
					inCallback.onLocationAvailability(new LocationAvailability(available));
			}
		});
	}

	/** A listener or callback registered again replaces its earlier request. */
	private synchronized void register(GoogleApiClient inClient, LocationRequest inRequest, Object inKey,
			android.location.LocationListener inAndroidListener, Looper inLooper) {
		removeUpdates(inClient, inKey);
		mRegistrations.put(inKey, inAndroidListener);
		locationManager(inClient).requestLocationUpdates(inRequest.provider(), inRequest.getInterval(), 0f,
				inAndroidListener, inLooper);
	}

	private synchronized void removeUpdates(GoogleApiClient inClient, Object inKey) {
		android.location.LocationListener old = mRegistrations.remove(inKey);
		if (old != null)
			locationManager(inClient).removeUpdates(old);
	}
}
