/*
 * Stand-in for Google Maps' UiSettings (com.google.android.gms.maps, a renderer that needs Google Play
 * services): the settings are kept; the placeholder map answers taps only.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mScrollGestures = true;
	private boolean mZoomGestures = true;
	private boolean mRotateGestures = true;
	private boolean mTiltGestures = true;
	private boolean mZoomControls = true;
	private boolean mMapToolbar = true;
	private boolean mMyLocationButton = true;

	public void setAllGesturesEnabled(boolean inEnabled) {
		mScrollGestures = inEnabled;
		mZoomGestures = inEnabled;
		mRotateGestures = inEnabled;
		mTiltGestures = inEnabled;
	}

	public void setScrollGesturesEnabled(boolean inEnabled) {
		mScrollGestures = inEnabled;
	}

	public boolean isScrollGesturesEnabled() {
		return mScrollGestures;
	}

	public void setZoomGesturesEnabled(boolean inEnabled) {
		mZoomGestures = inEnabled;
	}

	public boolean isZoomGesturesEnabled() {
		return mZoomGestures;
	}

	public void setRotateGesturesEnabled(boolean inEnabled) {
		mRotateGestures = inEnabled;
	}

	public boolean isRotateGesturesEnabled() {
		return mRotateGestures;
	}

	public void setTiltGesturesEnabled(boolean inEnabled) {
		mTiltGestures = inEnabled;
	}

	public boolean isTiltGesturesEnabled() {
		return mTiltGestures;
	}

	public void setZoomControlsEnabled(boolean inEnabled) {
		mZoomControls = inEnabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControls;
	}

	public void setMapToolbarEnabled(boolean inEnabled) {
		mMapToolbar = inEnabled;
	}

	public boolean isMapToolbarEnabled() {
		return mMapToolbar;
	}

	public void setMyLocationButtonEnabled(boolean inEnabled) {
		mMyLocationButton = inEnabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return mMyLocationButton;
	}
}
