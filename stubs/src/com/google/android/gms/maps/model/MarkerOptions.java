/*
 * Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps, a renderer that needs Google Play
 * services).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng mPosition;
	String mTitle;
	String mSnippet;
	BitmapDescriptor mIcon;
	float mAnchorU = 0.5f;
	float mAnchorV = 1.0f;
	float mAlpha = 1.0f;
	float mZIndex;
	boolean mDraggable;
	boolean mVisible = true;

	/**
	 * A null position is stored here as given, whereas the Maps class throws
	 * IllegalArgumentException for a null position.
	 */
	public MarkerOptions position(LatLng inPosition) {
		mPosition = inPosition;
		return this;
	}

	public MarkerOptions title(String inTitle) {
		mTitle = inTitle;
		return this;
	}

	public MarkerOptions snippet(String inSnippet) {
		mSnippet = inSnippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor inIcon) {
		mIcon = inIcon;
		return this;
	}

	public MarkerOptions anchor(float inU, float inV) {
		mAnchorU = inU;
		mAnchorV = inV;
		return this;
	}

	public MarkerOptions alpha(float inAlpha) {
		mAlpha = inAlpha;
		return this;
	}

	public MarkerOptions zIndex(float inZIndex) {
		mZIndex = inZIndex;
		return this;
	}

	public MarkerOptions draggable(boolean inDraggable) {
		mDraggable = inDraggable;
		return this;
	}

	public MarkerOptions visible(boolean inVisible) {
		mVisible = inVisible;
		return this;
	}
}
