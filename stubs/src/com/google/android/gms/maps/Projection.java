/*
 * Stand-in for Google Maps' Projection (com.google.android.gms.maps, a renderer that needs Google Play
 * services): Web Mercator at the camera's zoom (a world 256 * 2^zoom pixels wide), the camera target at the
 * centre of the view inside its padding; bearing and tilt are not drawn.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	static final double TILE_SIZE = 256.0;

	private final double mWorldSize;
	private final double mTargetX;
	private final double mTargetY;
	private final double mCenterX;
	private final double mCenterY;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition inCamera, int inWidth, int inHeight, int[] inPadding) {
		mWorldSize = TILE_SIZE * Math.pow(2.0, inCamera.zoom);
		mTargetX = worldX(inCamera.target.longitude) * mWorldSize;
		mTargetY = worldY(inCamera.target.latitude) * mWorldSize;
		mCenterX = inPadding[0] + (inWidth - inPadding[0] - inPadding[2]) / 2.0;
		mCenterY = inPadding[1] + (inHeight - inPadding[1] - inPadding[3]) / 2.0;
		mWidth = inWidth;
		mHeight = inHeight;
	}

	/** The fraction of the world's width east of the 180th meridian (0-1). */
	static double worldX(double inLongitude) {
		return (inLongitude + 180.0) / 360.0;
	}

	/** The fraction of the world's height south of its top edge (0-1). */
	static double worldY(double inLatitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, inLatitude))));
		return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
	}

	static double latitude(double inWorldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * inWorldY))));
	}

	public Point toScreenLocation(LatLng inLocation) {
		double dx = worldX(inLocation.longitude) * mWorldSize - mTargetX;
		// The world repeats east and west: take the copy nearest the target.
		dx -= Math.rint(dx / mWorldSize) * mWorldSize;
		double dy = worldY(inLocation.latitude) * mWorldSize - mTargetY;
		return new Point((int) Math.round(mCenterX + dx), (int) Math.round(mCenterY + dy));
	}

	public LatLng fromScreenLocation(Point inPoint) {
		double x = (mTargetX + inPoint.x - mCenterX) / mWorldSize;
		double y = Math.max(0.0, Math.min(1.0, (mTargetY + inPoint.y - mCenterY) / mWorldSize));
		return new LatLng(latitude(y), x * 360.0 - 180.0);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng farLeft = fromScreenLocation(new Point(0, 0));
		LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
		LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
		LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
		LatLngBounds bounds = (mWidth >= mWorldSize)
				? new LatLngBounds(new LatLng(nearLeft.latitude, -180.0), new LatLng(farLeft.latitude, 179.999999))
				: new LatLngBounds(nearLeft, farRight);
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
	}
}
