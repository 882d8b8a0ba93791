/*
 * MapView subclass that shows a non-interactive map centred on the current location, with one
 * marker whose icon can be replaced by a weather icon on a filled circle. setupMap must be called
 * first. Its async callback stores the GoogleMap, moves the camera, creates the marker and
 * disables gestures and controls. moveCameraToLocation caches the location that updateMarker then
 * relies on, so the camera move must come before the marker update. updateWeatherCondition needs
 * the marker, which exists only after the map is ready and a current location was found.
 */
package com.valteno.android.whitelabel.fragments.social.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.maps.WDTMapHelper;

public class WHTSocialWeatherConditionsMap extends MapView {

    /**
     * Cached by moveCameraToLocation and read by updateMarker, so both use the same position.
     */
    private WDTLocation location;
    private GoogleMap googleMap;
    /**
     * Created once, on the first marker update, and then moved instead of being added again.
     */
    private Marker marker;

    public WHTSocialWeatherConditionsMap(Context inContext) {
        super(inContext);
    }

    public WHTSocialWeatherConditionsMap(Context inContext, AttributeSet inAttrs) {
        super(inContext, inAttrs);
    }

    public WHTSocialWeatherConditionsMap(Context inContext, AttributeSet inAttrs, int inDefStyle) {
        super(inContext, inAttrs, inDefStyle);
    }

    public WHTSocialWeatherConditionsMap(Context inContext, GoogleMapOptions inOptions) {
        super(inContext, inOptions);
    }

    /**
     * The callback runs once the map is ready. Until then googleMap is null, and the camera and
     * marker helpers do nothing.
     */
    public void setupMap() {
        // Override onMapReady to setup the map
        this.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap inGoogleMap) {
                googleMap = inGoogleMap;
                if (googleMap != null) {
                    // Initialises the Maps factory classes, such as the camera and bitmap
                    // descriptor factories used below, before they are called.
                    MapsInitializer.initialize(getContext());

                    moveCameraToLocation();
                    updateMarker();

                    // Disable user map interaction gestures / ui
                    UiSettings uiSettings = googleMap.getUiSettings();
                    uiSettings.setAllGesturesEnabled(false);
                    uiSettings.setZoomControlsEnabled(false);
                    uiSettings.setMapToolbarEnabled(false);
                }
            }
        });
    }

    private void moveCameraToLocation() {
        location = WDTLocationManager.getInstance().getCurrentLocation();

        if (googleMap != null && location != null) {
            LatLng llLoc = WDTMapHelper.convertPosition(location.getLatLng());
            // Zoom 9 with no tilt or bearing. Because gestures are disabled below, the user cannot
            // change this view.
            CameraPosition camera = new CameraPosition.Builder().target(llLoc).zoom(9f).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
    }

    private void updateMarker() {
        // With no location, no marker is ever created, and marker stays null.
        if (googleMap != null && location != null) {
            LatLng llLoc = WDTMapHelper.convertPosition(location.getLatLng());
            if (marker == null) {
                marker = googleMap.addMarker(new MarkerOptions().position(llLoc));
            } else {
                marker.setPosition(llLoc);
            }
        }
    }

    /**
     * The icon is drawn over a filled oval at the drawable's intrinsic size. For example, a 48 by
     * 48 icon gives a 48 pixel circle behind it. A drawable with no intrinsic size reports -1, and
     * Bitmap.createBitmap rejects non-positive dimensions with an exception.
     */
    public void updateWeatherCondition(Drawable inDrawable, int inIconResId) {
        int drawWidth = inDrawable.getIntrinsicWidth();
        int drawHeight = inDrawable.getIntrinsicHeight();

        RectF drawRect = new RectF(0, 0, drawWidth, drawHeight);
        Paint paint = new Paint();
        // This fill colour matches the unselected cell background in the conditions grid.
        paint.setColor(Color.parseColor("#37569e"));

        Bitmap bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawOval(drawRect, paint);
        // Drawn after the oval so the icon sits on top. The drawable is sized to fill the bitmap.
        inDrawable.setBounds(0, 0, drawWidth, drawHeight);
        inDrawable.draw(canvas);

        // marker must already exist, that is, the map is ready and a location was available;
        // otherwise this line dereferences null.
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

}
