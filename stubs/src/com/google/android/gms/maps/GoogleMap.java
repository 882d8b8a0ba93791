/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps, a renderer that needs Google Play
 * services): markers, circles, polygons, ground and tile overlays and the camera are kept in memory; camera
 * moves and animations apply at once, and the idle listener and callbacks follow on the main looper (the
 * loaded callback and a first idle once the view is laid out). Its MapView draws a plain placeholder (a
 * solid background, ground overlay images, shapes, markers as their icons or dots, the open info window)
 * and passes taps on to the listeners as a user's tap would.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera and every shape in memory and paints them over a flat colour. Unlike Google
 * Maps, it draws no base map or tile imagery, and no drag or pinch pans, zooms, tilts or rotates
 * the camera; only taps and marker drags reach it.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2.0f;
	private static final float MAX_ZOOM = 21.0f;
	private static final int MARKER_DOT_SIZE = 24;

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng inPoint);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker inMarker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker inMarker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker inMarker);

		void onMarkerDrag(Marker inMarker);

		void onMarkerDragEnd(Marker inMarker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker inMarker);

		View getInfoContents(Marker inMarker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap inSnapshot);
	}

	private final MapView mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings;
	private final int[] mPadding = new int[4];
	private CameraPosition mCamera;
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private boolean mIdlePending;
	private int mNextMarkerId;

	private final List<Marker> mMarkers = new ArrayList<>();
	private final List<Circle> mCircles = new ArrayList<>();
	private final List<Polygon> mPolygons = new ArrayList<>();
	private final List<GroundOverlay> mGroundOverlays = new ArrayList<>();
	private final List<TileOverlay> mTileOverlays = new ArrayList<>();
	private Marker mInfoWindowMarker;
	private View mInfoWindow;

	private OnCameraIdleListener mCameraIdleListener;
	private OnMapClickListener mMapClickListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private OnMarkerDragListener mMarkerDragListener;
	private Marker mDraggedMarker;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnMapLoadedCallback mMapLoadedCallback;

	GoogleMap(MapView inView, GoogleMapOptions inOptions) {
		mView = inView;
		mUiSettings = inOptions.mUiSettings;
		mCamera = (inOptions.mCamera != null) ? inOptions.mCamera : new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	}

	// ----- Camera

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate inUpdate) {
		CameraPosition position = inUpdate.mMove.apply(mCamera, mView.getWidth(), mView.getHeight());
		mCamera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)), position.tilt, position.bearing);
		mView.invalidate();
		postCameraIdle();
	}

	private void postCameraIdle() {
		if (!mIdlePending) {
			mIdlePending = true;
			mHandler.post(() -> {
				mIdlePending = false;
				if (mCameraIdleListener != null) {
					mCameraIdleListener.onCameraIdle();
				}
			});
		}
	}

	public void animateCamera(CameraUpdate inUpdate) {
		moveCamera(inUpdate);
	}

	public Projection getProjection() {
		return new Projection(mCamera, mView.getWidth(), mView.getHeight(), mPadding);
	}

	public void setPadding(int inLeft, int inTop, int inRight, int inBottom) {
		mPadding[0] = inLeft;
		mPadding[1] = inTop;
		mPadding[2] = inRight;
		mPadding[3] = inBottom;
		mView.invalidate();
	}

	// ----- Settings

	public UiSettings getUiSettings() {
		// The settings are only held: nothing in GoogleMap or MapView reads them, so turning
		// gestures or controls on or off has no effect here, unlike Google Maps.
		return mUiSettings;
	}

	public int getMapType() {
		return mMapType;
	}

	/**
	 * Only the background colour follows the type: hybrid gets one flat colour and every other
	 * type another, where Google Maps shows different imagery for each type.
	 */
	public void setMapType(int inType) {
		mMapType = inType;
		mView.invalidate();
	}

	/**
	 * Only the flag is stored: no location dot or button appears and no location permission is
	 * checked, whereas Google Maps throws SecurityException when the permission is missing.
	 */
	public void setMyLocationEnabled(boolean inEnabled) {
		mMyLocationEnabled = inEnabled;
	}

	// ----- Shapes

	public Marker addMarker(MarkerOptions inOptions) {
		Marker marker = new Marker(this, "m" + mNextMarkerId++, inOptions);
		mMarkers.add(marker);
		mView.invalidate();
		return marker;
	}

	public Circle addCircle(CircleOptions inOptions) {
		Circle circle = new Circle(this, inOptions);
		mCircles.add(circle);
		mView.invalidate();
		return circle;
	}

	public Polygon addPolygon(PolygonOptions inOptions) {
		Polygon polygon = new Polygon(this, inOptions);
		mPolygons.add(polygon);
		mView.invalidate();
		return polygon;
	}

	public GroundOverlay addGroundOverlay(GroundOverlayOptions inOptions) {
		GroundOverlay overlay = new GroundOverlay(this, inOptions);
		mGroundOverlays.add(overlay);
		mView.invalidate();
		return overlay;
	}

	/**
	 * The overlay is only listed and draw() paints nothing of it, whereas Google Maps fetches and
	 * shows its tiles.
	 */
	public TileOverlay addTileOverlay(TileOverlayOptions inOptions) {
		TileOverlay overlay = new TileOverlay(this, inOptions);
		mTileOverlays.add(overlay);
		return overlay;
	}

	public void clear() {
		mMarkers.clear();
		mCircles.clear();
		mPolygons.clear();
		mGroundOverlays.clear();
		mTileOverlays.clear();
		setInfoWindowMarker(null);
	}

	/** Stand-in plumbing (not in the real API): a shape of this map changed, or was removed. */
	public void onShapeChanged(Object inShape, boolean inRemoved) {
		if (inRemoved) {
			mMarkers.remove(inShape);
			mCircles.remove(inShape);
			mPolygons.remove(inShape);
			mGroundOverlays.remove(inShape);
			mTileOverlays.remove(inShape);
			if (inShape == mInfoWindowMarker) {
				setInfoWindowMarker(null);
			}
		}
		mView.invalidate();
	}

	/** Stand-in plumbing (not in the real API): the markers, polygons and tile overlays on the map, in the order added. */
	public List<Marker> getMarkers() {
		return new ArrayList<>(mMarkers);
	}

	public List<Polygon> getPolygons() {
		return new ArrayList<>(mPolygons);
	}

	public List<TileOverlay> getTileOverlays() {
		return new ArrayList<>(mTileOverlays);
	}

	/** Stand-in plumbing (not in the real API): the marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return mInfoWindowMarker;
	}

	/** Stand-in plumbing (not in the real API): opens the marker's info window (closes it for null). */
	public void setInfoWindowMarker(Marker inMarker) {
		View window = null;

		if (inMarker != null) {
			window = (mInfoWindowAdapter != null) ? mInfoWindowAdapter.getInfoWindow(inMarker) : null;
			View contents = (window == null && mInfoWindowAdapter != null) ? mInfoWindowAdapter.getInfoContents(inMarker) : null;

			if (window == null && contents == null && inMarker.getTitle() != null) {
				TextView text = new TextView(mView.getContext());
				text.setTextColor(Color.BLACK);
				text.setText((inMarker.getSnippet() != null) ? inMarker.getTitle() + "\n" + inMarker.getSnippet() : inMarker.getTitle());
				contents = text;
			}
			if (window == null && contents != null) {
				contents.setBackgroundColor(Color.WHITE);
				contents.setPadding(12, 8, 12, 8);
				window = contents;
			}
			if (window != null) {
				window.measure(View.MeasureSpec.makeMeasureSpec(Math.max(mView.getWidth(), 1), View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
			}
		}
		mInfoWindowMarker = (window != null) ? inMarker : null;
		mInfoWindow = window;
		mView.invalidate();
	}

	// ----- Listeners and callbacks

	public void setOnCameraIdleListener(OnCameraIdleListener inListener) {
		mCameraIdleListener = inListener;
	}

	public void setOnMapClickListener(OnMapClickListener inListener) {
		mMapClickListener = inListener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener inListener) {
		mMarkerClickListener = inListener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener inListener) {
		mInfoWindowClickListener = inListener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener inListener) {
		mMarkerDragListener = inListener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter inAdapter) {
		mInfoWindowAdapter = inAdapter;
	}

	/** The placeholder has nothing to load: the callback follows on the main looper once the view is laid out. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback inCallback) {
		mMapLoadedCallback = inCallback;
		if (inCallback != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
			postMapLoaded();
		}
	}

	private void postMapLoaded() {
		final OnMapLoadedCallback callback = mMapLoadedCallback;
		mHandler.post(() -> {
			if (mMapLoadedCallback == callback) {
				mMapLoadedCallback = null;
				callback.onMapLoaded();
			}
		});
	}

	/** Draws the placeholder view into a bitmap of its size and hands it on, on the main looper. */
	public void snapshot(final SnapshotReadyCallback inCallback) {
		mHandler.post(() -> {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(mView.getWidth(), 1), Math.max(mView.getHeight(), 1), Bitmap.Config.ARGB_8888);
			draw(new Canvas(bitmap));
			inCallback.onSnapshotReady(bitmap);
		});
	}

	// ----- The placeholder view's part

	/** The view got its size: the map is drawn, loaded and its camera settled. */
	void onLaidOut() {
		if (mMapLoadedCallback != null) {
			postMapLoaded();
		}
		postCameraIdle();
	}

	/** A tap at view coordinates: the open info window, else the top marker there, else the map. */
	void onTap(int inX, int inY) {
		Projection projection = getProjection();
		if (mInfoWindow != null && infoWindowRect(projection).contains(inX, inY)) {
			if (mInfoWindowClickListener != null) {
				mInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
			}
			return;
		}

		for (int i = mMarkers.size() - 1; i >= 0; i--) {
			Marker marker = mMarkers.get(i);
			if (marker.isVisible() && markerRect(marker, projection).contains(inX, inY)) {
				if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
					// The default: open the info window and centre the marker.
					marker.showInfoWindow();
					animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				}
				return;
			}
		}

		setInfoWindowMarker(null);
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(projection.fromScreenLocation(new Point(inX, inY)));
		}
	}

	/** A press on a draggable marker picks it up, a move carries it, the release drops it; true while one is carried. */
	boolean onDrag(int inAction, int inX, int inY) {
		Projection projection = getProjection();
		// A press picks the marker up at once, whereas Google Maps starts a marker drag only after
		// a long press.
		if (inAction == MotionEvent.ACTION_DOWN) {
			mDraggedMarker = null;
			for (int i = mMarkers.size() - 1; i >= 0 && mDraggedMarker == null; i--) {
				Marker marker = mMarkers.get(i);
				if (marker.isDraggable() && marker.isVisible() && markerRect(marker, projection).contains(inX, inY)) {
					mDraggedMarker = marker;
				}
			}
			if (mDraggedMarker != null && mMarkerDragListener != null) {
				mMarkerDragListener.onMarkerDragStart(mDraggedMarker);
			}
			return mDraggedMarker != null;
		}
		Marker marker = mDraggedMarker;
		if (marker != null) {
			marker.setPosition(projection.fromScreenLocation(new Point(inX, inY)));
			if (inAction != MotionEvent.ACTION_MOVE) {
				mDraggedMarker = null;
			}
			if (mMarkerDragListener != null && inAction == MotionEvent.ACTION_MOVE) {
				mMarkerDragListener.onMarkerDrag(marker);
			} else if (mMarkerDragListener != null) {
				mMarkerDragListener.onMarkerDragEnd(marker);
			}
		}
		return marker != null;
	}

	private RectF markerRect(Marker inMarker, Projection inProjection) {
		Point point = inProjection.toScreenLocation(inMarker.getPosition());
		Bitmap icon = iconOf(inMarker);
		float width = (icon != null) ? icon.getWidth() : MARKER_DOT_SIZE;
		float height = (icon != null) ? icon.getHeight() : MARKER_DOT_SIZE;
		float left = point.x - inMarker.getAnchorU() * width;
		float top = point.y - inMarker.getAnchorV() * height;
		return new RectF(left, top, left + width, top + height);
	}

	/** The open info window sits centred above its marker's icon. */
	private Rect infoWindowRect(Projection inProjection) {
		RectF anchor = markerRect(mInfoWindowMarker, inProjection);
		int left = Math.round(anchor.centerX() - mInfoWindow.getWidth() / 2.0f);
		int top = Math.round(anchor.top) - mInfoWindow.getHeight();
		return new Rect(left, top, left + mInfoWindow.getWidth(), top + mInfoWindow.getHeight());
	}

	private Bitmap iconOf(Marker inMarker) {
		BitmapDescriptor icon = inMarker.getIcon();
		return (icon != null) ? icon.getBitmap(mView.getResources()) : null;
	}

	void draw(Canvas inCanvas) {
		inCanvas.drawColor((mMapType == MAP_TYPE_HYBRID) ? 0xff3d5240 : 0xffe8e4d8);
		Projection projection = getProjection();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		for (GroundOverlay overlay : mGroundOverlays) {
			Bitmap image = overlay.getImage().getBitmap(mView.getResources());
			if (image != null) {
				Point southWest = projection.toScreenLocation(overlay.getBounds().southwest);
				Point northEast = projection.toScreenLocation(overlay.getBounds().northeast);
				paint.setAlpha(Math.round(255 * (1.0f - overlay.getTransparency())));
				inCanvas.drawBitmap(image, null, new RectF(southWest.x, northEast.y, northEast.x, southWest.y), paint);
			}
		}
		paint.setAlpha(255);

		for (Polygon polygon : mPolygons) {
			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			addRing(path, polygon.getPoints(), projection);
			for (List<LatLng> hole : polygon.getHoles()) {
				addRing(path, hole, projection);
			}
			drawShape(inCanvas, paint, path, polygon.getFillColor(), polygon.getStrokeColor(), polygon.getStrokeWidth());
		}

		for (Circle circle : mCircles) {
			Point center = projection.toScreenLocation(circle.getCenter());
			// Meters per pixel at the circle's latitude, from the earth's circumference.
			double metersPerPixel = 40075016.686 * Math.cos(Math.toRadians(circle.getCenter().latitude)) / (Projection.TILE_SIZE * Math.pow(2.0, mCamera.zoom));
			Path path = new Path();
			path.addCircle(center.x, center.y, (float) (circle.getRadius() / metersPerPixel), Path.Direction.CW);
			drawShape(inCanvas, paint, path, circle.getFillColor(), circle.getStrokeColor(), circle.getStrokeWidth());
		}

		paint.setStyle(Paint.Style.FILL);
		for (Marker marker : mMarkers) {
			if (marker.isVisible()) {
				RectF rect = markerRect(marker, projection);
				Bitmap icon = iconOf(marker);
				paint.setAlpha(Math.round(255 * marker.getAlpha()));
				if (icon != null) {
					inCanvas.drawBitmap(icon, null, rect, paint);
				} else {
					// With no icon this stub draws a red dot, where Google Maps draws its default
					// marker pin.
					paint.setColor(Color.RED);
					paint.setAlpha(Math.round(255 * marker.getAlpha()));
					inCanvas.drawCircle(rect.centerX(), rect.centerY(), MARKER_DOT_SIZE / 2.0f, paint);
				}
			}
		}

		if (mInfoWindow != null) {
			Rect rect = infoWindowRect(projection);
			inCanvas.save();
			inCanvas.translate(rect.left, rect.top);
			// The view itself is drawn on each redraw, whereas Google Maps shows an image of it
			// taken when the window opens, so later changes to the view can show here but not
			// there.
			mInfoWindow.draw(inCanvas);
			inCanvas.restore();
		}
	}

	private static void addRing(Path inPath, List<LatLng> inRing, Projection inProjection) {
		for (int i = 0; i < inRing.size(); i++) {
			Point screen = inProjection.toScreenLocation(inRing.get(i));
			if (i == 0) {
				inPath.moveTo(screen.x, screen.y);
			} else {
				inPath.lineTo(screen.x, screen.y);
			}
		}
		inPath.close();
	}

	private static void drawShape(Canvas inCanvas, Paint inPaint, Path inPath, int inFill, int inStroke, float inStrokeWidth) {
		inPaint.setStyle(Paint.Style.FILL);
		inPaint.setColor(inFill);
		inCanvas.drawPath(inPath, inPaint);
		inPaint.setStyle(Paint.Style.STROKE);
		inPaint.setColor(inStroke);
		inPaint.setStrokeWidth(inStrokeWidth);
		inCanvas.drawPath(inPath, inPaint);
	}
}
