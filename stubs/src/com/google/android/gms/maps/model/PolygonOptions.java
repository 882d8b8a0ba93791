/*
 * Stand-in for Google Maps' PolygonOptions (com.google.android.gms.maps, a renderer that needs Google Play
 * services).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	final List<LatLng> mPoints = new ArrayList<>();
	final List<List<LatLng>> mHoles = new ArrayList<>();
	int mFillColor;
	int mStrokeColor = 0xff000000;
	float mStrokeWidth = 10;
	float mZIndex;

	/**
	 * Unlike the library, there is no add(LatLng...) here; points go in only through addAll.
	 */
	public PolygonOptions addAll(Iterable<LatLng> inPoints) {
		for (LatLng point : inPoints) {
			mPoints.add(point);
		}
		return this;
	}

	public PolygonOptions addHole(Iterable<LatLng> inPoints) {
		List<LatLng> hole = new ArrayList<>();
		for (LatLng point : inPoints) {
			hole.add(point);
		}
		mHoles.add(hole);
		return this;
	}

	public PolygonOptions fillColor(int inColor) {
		mFillColor = inColor;
		return this;
	}

	public PolygonOptions strokeColor(int inColor) {
		mStrokeColor = inColor;
		return this;
	}

	public PolygonOptions strokeWidth(float inWidth) {
		mStrokeWidth = inWidth;
		return this;
	}

	public PolygonOptions zIndex(float inZIndex) {
		mZIndex = inZIndex;
		return this;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}
}
