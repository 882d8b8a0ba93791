/*
 * Shows a lightning alert on a map centred on its location, with a marker, a range ring sized to
 * the lightning radius preference, a radar overlay, lightning strikes drawn on that overlay, and a
 * label underneath. The map arrives asynchronously, and setupMap draws everything once it does.
 * After that, a thirty-second timer replaces the radar overlay and re-attaches lightning to it. On
 * pause the ring, lightning and radar are cleared and the timer is paused. The MapView receives
 * the fragment's create, resume, pause, save, low-memory and destroy calls.
 */
package com.valteno.android.whitelabel.fragments.location.lightning;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.maps.WDTMapHelper;
import com.valteno.android.location.maps.lightning.WDTLightningController;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.utils.WDTColorUtils;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.map.controllers.WHTLightningStrikeClusterer;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

/**
 * Detail page for Lightning Alerts
 */
public class WHTLightningDetailFragment extends Fragment {

    private final long refreshIntervalMillis = WDTDateUtils.MILLIS_PER_SECOND * 30;
    private WDTSwarmOverlay swarmOverlay;
    private WDTLightningController lightningController;
    private GoogleMap map;
    private MapView mapView;
    private WDTTimer refreshTimer;

    private WDTPushAlert     pushAlert;
    private WDTLocation      location;
    /**
     * Kept so the ring can be removed on pause and passed back to the helper when it is redrawn.
     */
    private Circle           rangeRing = null;

    private TextView bottomLabel;

    /**
     * Returns null for a null location. The alert and location are set as fields on the instance.
     */
    public static WHTLightningDetailFragment newInstance(WDTPushAlert pushAlert, WDTLocation inLocation) {
        WHTLightningDetailFragment fragment = null;
        if(inLocation != null) {
            fragment = new WHTLightningDetailFragment();
            fragment.setAlertAndLocation(pushAlert, inLocation);
        }
        return fragment;
    }

    private void setAlertAndLocation(WDTPushAlert pushAlert, WDTLocation inLocation) {
        this.pushAlert = pushAlert;
        this.location = inLocation;
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        View view = inInflater.inflate(R.layout.fragment_lightning_detail, inContainer, false);

        bottomLabel = (TextView) view.findViewById(R.id.bottomLabel);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        // Runs after onCreateView, since initMap looks up the MapView in the fragment's view.
        super.onActivityCreated(inSavedState);
        initMap(inSavedState);
        updateLabel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView's saved state comes back to it through mapView.onCreate in initMap.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Overlays are cleared before the map pauses; disabling lightning also drops the
        // controller, so the next enable builds a new one.
        pauseRefreshTimer();
        clearMapOverlays();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();
        // Radar and lightning cleared in onPause come back on the next timer tick; the range ring
        // is redrawn here. setupMap runs once, when the map is ready.
        if (this.map != null) {
            addRangeRing();
        }
        startRefreshTimer();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mapView.onLowMemory();
        if(lightningController != null) {
            // The controller is null if lightning was never enabled or was disabled in onPause.
            lightningController.purgeMemory();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            // The radar overlay is replaced first because enableLightning attaches to the overlay
            // that addRadarOverlay just stored; while map is null the old overlay is removed and
            // none is added, so lightning stays off.
            if(WHTFragmentHelper.isActive(WHTLightningDetailFragment.this)) {
                addRadarOverlay(map);
                enableLightning(swarmOverlay);
            }
        }
    };

    private void startRefreshTimer() {
        if(this.refreshTimer == null) {
            this.refreshTimer = new WDTTimer(refreshRunnable, this.refreshIntervalMillis, 0, true);
        }
        else {
            this.refreshTimer.resume();
        }
    }

    private void pauseRefreshTimer() {
        if(this.refreshTimer != null) {
            this.refreshTimer.pause();
        }
    }

    private void initMap(Bundle savedInstanceState) {
        mapView =(MapView) getView().findViewById(R.id.mapView);
        // The MapView gets onCreate before the map is requested.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap inMap) {

                /* initialize the swarm infrastructure. */
                WDTSwarmManager.getInstance().setMap(getContext(), inMap, null);

                /* this is for the map renderer */
                MapsInitializer.initialize(getActivity());
                // The swarm manager is given the map before setupMap, since addRadarOverlay asks
                // it for an overlay.
                setupMap(inMap);
            }
        });
    }

    private void clearMapOverlays() {
        // Removes the ring, lightning and radar; the marker and camera stay as they are.
        WDTMapHelper.removeLightningRangeRing(this.rangeRing);
        disableLightning();
        removeRadarOverlay();
    }

    private void updateLabel() {
        String labelText;
        if(this.location == null) {
            labelText = "";
        }
        else {
            // Miles are kilometres times 0.621371, truncated: 16 km gives 9.94, shown as "within 9
            // miles (16km)". A push alert's message replaces this text, and a null location leaves
            // the label empty.
            float radiusKilometers = WHTPrefsHelper.getLightningRadiusKilometers();
            int radiusMiles = (int)(0.621371f * radiusKilometers);
            labelText = String.format("Lightning strikes detected within %d miles (%dkm)\nof %s", radiusMiles, (int)radiusKilometers, this.location.getName());
            if(pushAlert != null) {
                labelText = pushAlert.getMessage();
            }
        }

        this.bottomLabel.setText(labelText);
    }

    private void setupMap(GoogleMap inMap) {
        // Stored first because addRangeRing and the refresh timer read the map from this field.
        map = inMap;
        WDTMapHelper.restrictMapInteraction(map);
        moveCameraToLocation(map);
        addLocationMarker(map);
        addRadarOverlay(map);
        enableLightning(this.swarmOverlay);
        addRangeRing();
    }

    private void addRangeRing() {
        if (this.location != null) {
            // For example, 16 km gives a 16000 m ring; fill and stroke are the same purple at 20%
            // and 40% opacity.
            double radiusMeters = WHTPrefsHelper.getLightningRadiusKilometers()*1000;
            int holeColor = Color.argb(0xFF, 0x7F, 0x00, 0x7F);
            int fillColor = WDTColorUtils.colorWithAlpha(holeColor, .2f);
            int strokeColor = WDTColorUtils.colorWithAlpha(holeColor, .4f);
            this.rangeRing = WDTMapHelper.addLightningRangeRing(this.map, this.rangeRing, WDTMapHelper.getLocationPosition(this.location), radiusMeters, fillColor, strokeColor);
        }
    }

    private void moveCameraToLocation(GoogleMap map) {
        if (this.location != null) {
            LatLng position = WDTMapHelper.getLocationPosition(this.location);
            // Zoom level 10 on the location; with no location the camera is not moved.
            CameraPosition camPos = new CameraPosition.Builder().target(position).zoom(10).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
        }
    }

    private void addLocationMarker(GoogleMap map) {
        // Adds nothing when location is null.
        if (this.location == null) {
            return;
        }
        LatLng position = WDTMapHelper.getLocationPosition(this.location);
        String title = this.location.getName();

        map.addMarker(new MarkerOptions().position(position).title(title));
    }

    private void addRadarOverlay(GoogleMap inMap) {
        // The previous overlay is removed first, so the fragment holds at most one radar overlay.
        removeRadarOverlay();

        // Always add the overlay; lightning strikes are drawn on it
        if (inMap != null) {
            String rasterStyleId = getContext().getString(R.string.radarBaseLayer);
            this.swarmOverlay = WDTSwarmManager.getInstance().overlayForGroup("overlaynone", rasterStyleId);
        }
    }

    private void removeRadarOverlay() {
        if (this.swarmOverlay != null) {
            this.swarmOverlay.remove();
            this.swarmOverlay = null;
        }
    }

    private void enableLightning(WDTSwarmOverlay inOverlay) {

        // Does nothing without an overlay or when the feature manager disallows lightning.
        if(inOverlay != null && WHTFeatureManager.getInstance().isLightningAllowed()) {

            // Created lazily with the lightning timeout preference, in minutes, as its expiry,
            // then reused; each call gives it a new clusterer bound to the current overlay.
            if(this.lightningController == null) {
                int maxAge = WHTPrefsHelper.getLightningTimeoutMinutes();

                this.lightningController = new WDTLightningController(getActivity());
                this.lightningController.setExpireInterval(maxAge);
            }

            WHTLightningStrikeClusterer clusterer = new WHTLightningStrikeClusterer(getActivity());
            this.lightningController.setClusterer(clusterer, inOverlay);
            this.lightningController.setEnabled(true);
        }
    }

    private void disableLightning() {
        if(this.lightningController != null) {
            this.lightningController.setEnabled(false);
        }
        // With the controller dropped, the next enable reads the timeout preference again.
        this.lightningController = null;
    }
}
