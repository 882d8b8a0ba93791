/*
 * Stand-in for Google Maps' Circle (com.google.android.gms.maps, a renderer that needs Google Play services):
 * a circle kept in its map's memory.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
	private final GoogleMap mMap;
	private LatLng mCenter;
	private double mRadius;
	private final int mFillColor;
	private final int mStrokeColor;
	private final float mStrokeWidth;

	public Circle(GoogleMap inMap, CircleOptions inOptions) {
		mMap = inMap;
		mCenter = inOptions.mCenter;
		mRadius = inOptions.mRadius;
		mFillColor = inOptions.mFillColor;
		mStrokeColor = inOptions.mStrokeColor;
		mStrokeWidth = inOptions.mStrokeWidth;
	}

	public void remove() {
		mMap.onShapeChanged(this, true);
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public double getRadius() {
		return mRadius;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}
}
