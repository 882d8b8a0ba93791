/*
 * Stand-in for Google Maps' Polygon (com.google.android.gms.maps, a renderer that needs Google Play services):
 * an outline with holes, kept in its map's memory.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final GoogleMap mMap;
	/**
	 * Fixed at creation: the library's Polygon has setters for points, holes, colours, stroke
	 * width and z-index; this stub has none.
	 */
	private final List<LatLng> mPoints;
	private final List<List<LatLng>> mHoles;
	private final int mFillColor;
	private final int mStrokeColor;
	private final float mStrokeWidth;
	private final float mZIndex;

	public Polygon(GoogleMap inMap, PolygonOptions inOptions) {
		mMap = inMap;
		mPoints = new ArrayList<>(inOptions.mPoints);
		mHoles = new ArrayList<>(inOptions.mHoles);
		mFillColor = inOptions.mFillColor;
		mStrokeColor = inOptions.mStrokeColor;
		mStrokeWidth = inOptions.mStrokeWidth;
		mZIndex = inOptions.mZIndex;
	}

	public void remove() {
		mMap.onShapeChanged(this, true);
	}

	public List<LatLng> getPoints() {
		return new ArrayList<>(mPoints);
	}

	public List<List<LatLng>> getHoles() {
		return new ArrayList<>(mHoles);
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

	public float getZIndex() {
		return mZIndex;
	}
}
