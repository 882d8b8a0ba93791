/*
 * Stand-in for Google Maps' GoogleMapOptions (com.google.android.gms.maps, a renderer that needs Google Play
 * services): the start camera and UI settings of a new map view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
	CameraPosition mCamera;
	final UiSettings mUiSettings = new UiSettings();

	public GoogleMapOptions camera(CameraPosition inCamera) {
		mCamera = inCamera;
		return this;
	}

	public GoogleMapOptions tiltGesturesEnabled(boolean inEnabled) {
		mUiSettings.setTiltGesturesEnabled(inEnabled);
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean inEnabled) {
		mUiSettings.setRotateGesturesEnabled(inEnabled);
		return this;
	}

	public GoogleMapOptions zoomControlsEnabled(boolean inEnabled) {
		mUiSettings.setZoomControlsEnabled(inEnabled);
		return this;
	}

	public GoogleMapOptions mapToolbarEnabled(boolean inEnabled) {
		mUiSettings.setMapToolbarEnabled(inEnabled);
		return this;
	}

	public CameraPosition getCamera() {
		return mCamera;
	}
}
