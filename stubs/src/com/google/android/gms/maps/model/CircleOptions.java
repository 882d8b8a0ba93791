/*
 * Stand-in for Google Maps' CircleOptions (com.google.android.gms.maps, a renderer that needs Google Play
 * services).
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng mCenter;
	double mRadius;
	int mFillColor;
	int mStrokeColor = 0xff000000;
	/**
	 * No strokeWidth setter here, unlike the library's, so this stays 10.
	 */
	float mStrokeWidth = 10;
	float mZIndex;

	public CircleOptions center(LatLng inCenter) {
		mCenter = inCenter;
		return this;
	}

	public CircleOptions radius(double inRadiusMeters) {
		mRadius = inRadiusMeters;
		return this;
	}

	public CircleOptions fillColor(int inColor) {
		mFillColor = inColor;
		return this;
	}

	public CircleOptions strokeColor(int inColor) {
		mStrokeColor = inColor;
		return this;
	}

	public CircleOptions zIndex(float inZIndex) {
		mZIndex = inZIndex;
		return this;
	}
}
