/*
 * Stand-in for Google Maps' MapView (com.google.android.gms.maps, a renderer that needs Google Play services):
 * a plain placeholder view that owns one GoogleMap, draws it and passes taps on to it. The camera survives
 * onSaveInstanceState / onCreate.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
	private static final String STATE_KEY = "MapViewCamera";

	private final GoogleMap mMap;
	private float mDownX;
	private float mDownY;

	public MapView(Context inContext) {
		this(inContext, (GoogleMapOptions) null);
	}

	public MapView(Context inContext, AttributeSet inAttrs) {
		this(inContext, inAttrs, 0);
	}

	public MapView(Context inContext, AttributeSet inAttrs, int inDefStyle) {
		super(inContext, inAttrs, inDefStyle);
		// XML attributes are ignored: the map gets default options, whereas Google Maps reads map
		// attributes such as the start camera from them.
		mMap = new GoogleMap(this, new GoogleMapOptions());
		setWillNotDraw(false);
	}

	public MapView(Context inContext, GoogleMapOptions inOptions) {
		super(inContext);
		mMap = new GoogleMap(this, (inOptions != null) ? inOptions : new GoogleMapOptions());
		setWillNotDraw(false);
	}

	/** The map is handed on from the main looper, as when it is ready. */
	public void getMapAsync(final OnMapReadyCallback inCallback) {
		new Handler(Looper.getMainLooper()).post(() -> inCallback.onMapReady(mMap));
	}

	public void onCreate(Bundle inSavedState) {
		double[] camera = (inSavedState != null) ? inSavedState.getDoubleArray(STATE_KEY) : null;
		if (camera != null) {
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3], (float) camera[4])));
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = mMap.getCameraPosition();
		outState.putDoubleArray(STATE_KEY, new double[] {camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing});
	}

	/**
	 * These lifecycle calls do nothing here; Google Maps' MapView needs each one forwarded.
	 */
	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	@Override
	protected void onSizeChanged(int inWidth, int inHeight, int inOldWidth, int inOldHeight) {
		super.onSizeChanged(inWidth, inHeight, inOldWidth, inOldHeight);
		if (inWidth > 0 && inHeight > 0) {
			mMap.onLaidOut();
		}
	}

	@Override
	protected void onDraw(Canvas inCanvas) {
		super.onDraw(inCanvas);
		mMap.draw(inCanvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent inEvent) {
		// Unlike Google Maps, drags that don't start on a draggable marker don't pan the map here.
		if (mMap.onDrag(inEvent.getActionMasked(), Math.round(inEvent.getX()), Math.round(inEvent.getY()))) {
			return true;
		}
		if (inEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = inEvent.getX();
			mDownY = inEvent.getY();
		} else if (inEvent.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(inEvent.getX() - mDownX) <= slop && Math.abs(inEvent.getY() - mDownY) <= slop) {
				mMap.onTap(Math.round(inEvent.getX()), Math.round(inEvent.getY()));
			}
		}
		return true;
	}
}
