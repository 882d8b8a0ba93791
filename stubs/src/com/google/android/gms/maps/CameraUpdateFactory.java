/*
 * Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps, a renderer that needs Google
 * Play services).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Each factory method returns a CameraUpdate that holds a lambda, which works out the new camera
 * from the current camera and the map's pixel size only when the update is applied; bounds fitting
 * uses Projection's Mercator world coordinates.
 */
public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition inPosition) {
		return new CameraUpdate((current, width, height) -> inPosition);
	}

	public static CameraUpdate newLatLng(final LatLng inTarget) {
		return new CameraUpdate((current, width, height) -> new CameraPosition(inTarget, current.zoom, current.tilt, current.bearing));
	}

	public static CameraUpdate newLatLngZoom(final LatLng inTarget, final float inZoom) {
		return new CameraUpdate((current, width, height) -> new CameraPosition(inTarget, inZoom, current.tilt, current.bearing));
	}

	/** The largest zoom that shows the bounds with inPadding pixels to spare on each side; the map must be laid out. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds inBounds, final int inPadding) {
		return new CameraUpdate((current, width, height) -> {
			if (width <= 0 || height <= 0) {
				throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
			}
			double west = Projection.worldX(inBounds.southwest.longitude);
			double east = Projection.worldX(inBounds.northeast.longitude);
			if (east < west) {
				east += 1.0;
			}
			double north = Projection.worldY(inBounds.northeast.latitude);
			double south = Projection.worldY(inBounds.southwest.latitude);
			double fitX = Math.max(1, width - 2 * inPadding) / (Projection.TILE_SIZE * Math.max(east - west, 1e-9));
			double fitY = Math.max(1, height - 2 * inPadding) / (Projection.TILE_SIZE * Math.max(south - north, 1e-9));
			float zoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2.0));
			LatLng center = new LatLng(Projection.latitude((north + south) / 2.0), (west + east) / 2.0 * 360.0 - 180.0);
			return new CameraPosition(center, zoom, 0, 0);
		});
	}
}
