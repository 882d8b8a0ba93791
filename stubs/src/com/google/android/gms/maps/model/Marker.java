/*
 * Stand-in for Google Maps' Marker (com.google.android.gms.maps, a renderer that needs Google Play services):
 * a marker kept in its map's memory; each change redraws the map's placeholder view.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap mMap;
	/**
	 * Kept but never read: unlike the library's Marker, this stub has no getId.
	 */
	private final String mId;
	private LatLng mPosition;
	/**
	 * No setTitle or setSnippet here, unlike the library, so title and snippet stay as created.
	 */
	private String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon;
	private float mAnchorU;
	private float mAnchorV;
	private float mAlpha;
	private boolean mDraggable;
	private boolean mVisible;

	public Marker(GoogleMap inMap, String inId, MarkerOptions inOptions) {
		mMap = inMap;
		mId = inId;
		mPosition = inOptions.mPosition;
		mTitle = inOptions.mTitle;
		mSnippet = inOptions.mSnippet;
		mIcon = inOptions.mIcon;
		mAnchorU = inOptions.mAnchorU;
		mAnchorV = inOptions.mAnchorV;
		mAlpha = inOptions.mAlpha;
		mDraggable = inOptions.mDraggable;
		mVisible = inOptions.mVisible;
	}

	public void remove() {
		mMap.onShapeChanged(this, true);
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng inPosition) {
		mPosition = inPosition;
		mMap.onShapeChanged(this, false);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void setIcon(BitmapDescriptor inIcon) {
		mIcon = inIcon;
		mMap.onShapeChanged(this, false);
	}

	public float getAnchorU() {
		return mAnchorU;
	}

	public float getAnchorV() {
		return mAnchorV;
	}

	public float getAlpha() {
		return mAlpha;
	}

	public void setAlpha(float inAlpha) {
		mAlpha = inAlpha;
		mMap.onShapeChanged(this, false);
	}

	public void setDraggable(boolean inDraggable) {
		mDraggable = inDraggable;
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean inVisible) {
		mVisible = inVisible;
		mMap.onShapeChanged(this, false);
	}

	public void showInfoWindow() {
		mMap.setInfoWindowMarker(this);
	}
}
