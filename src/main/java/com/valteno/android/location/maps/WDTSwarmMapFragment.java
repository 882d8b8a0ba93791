/*
 * Shows a non-interactive map for a single location, with a marker and a swarm overlay picked by
 * alert type. The location and an optional alert type come from the arguments set by newInstance,
 * and onCreate reads them. onActivityCreated asks for the map asynchronously, so the map stays
 * null until onMapReady, and every helper checks it first. The overlay exists only while the
 * fragment is resumed: onPause removes it, and onResume or onMapReady builds it, whichever runs
 * once the map is ready.
 */
package com.valteno.android.location.maps;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;

import java.util.List;

public class WDTSwarmMapFragment extends SupportMapFragment {

    // -------------------------------------------------------------------------------------------------------------
    // Instantiation
    // -------------------------------------------------------------------------------------------------------------


    public static WDTSwarmMapFragment newInstance(WDTLocation inLocation, String inAlertType) {
        final WDTSwarmMapFragment fragment = new WDTSwarmMapFragment();

        // An empty Bundle is set even when both values are null, because onCreate and setLocation
        // call getArguments() without a null check.
        final Bundle arguments = new Bundle();
        if(inLocation != null) {
            arguments.putParcelable("location", inLocation);
        }

        if(inAlertType != null) {
            arguments.putString("alert", inAlertType);
        }
        fragment.setArguments(arguments);

        return fragment;
    }

    // -------------------------------------------------------------------------------------------------------------
    // Life Cycle
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        // This must be non-null, which holds only when the fragment was built with newInstance.
        Bundle arguments = getArguments();

        // Get location and determine if there are any hazards
        location = (WDTLocation)arguments.getParcelable("location");

        // Null unless one was passed in; updateAlertType then derives one from the location.
        alertType = arguments.getString("alert");

        // Determine type of alert to show for a location if none is present
        updateAlertType();

    }

    /**
     * Only fills alertType when none is set. Any WARNING alert wins, otherwise the first alert is
     * used. For example, alerts [WATCH a, WARNING b] give b, and [WATCH a, WATCH c] give a.
     */
    private void updateAlertType() {
        if (location != null && alertType == null) {
            final List<WDTAlert> alerts = location.getAlerts();
            if (alerts != null && alerts.size() > 0) {
                // The loop does not stop at a match, so with several warnings the last one's type
                // is kept.
                for (WDTAlert alert : alerts) {
                    if (alert.alertLevel() == WDTAlert.EnumAlertLevel.WARNING) {
                        alertType = alert.type();
                    }
                }

                if (alertType == null) { // Do not set to alerts.get(0) until no warnings are detected
                    alertType = alerts.get(0).type();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);

        // Called here, not in onCreate, so that onMapReady can use getActivity() and getContext().
        initMap();
    }

    // -------------------------------------------------------------------------------------------------------------
    // UI Helper Functions
    // -------------------------------------------------------------------------------------------------------------

    private void initMap() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap inMap) {
                // Setting the field first is needed because every helper below reads map and does
                // nothing while it is null.
                WDTSwarmMapFragment.this.map = inMap;

                WDTSwarmManager.getInstance().setMap(getContext(), inMap, null);
                MapsInitializer.initialize(getActivity());

                centerCamera();
                addLocationMarker();
                applyMapClickListener();

                // Scrolling, zooming, rotating and the toolbar are all turned off, so the camera
                // stays where centerCamera put it.
                UiSettings uiSettings = WDTSwarmMapFragment.this.map.getUiSettings();
                uiSettings.setScrollGesturesEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setZoomGesturesEnabled(false);
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setMapToolbarEnabled(false);

                // The overlay is not created in onResume while the map is not ready yet,
                //  so create it here
                if (overlay == null) {
                    updateOverlay();
                }

            }
        });
    }

    /**
     * Does nothing before the map is ready; onMapReady calls it again.
     */
    private void centerCamera() {
        if(map != null) {
            // Use a default center if no location exists
            final LatLng mapCenter = location != null ? WDTMapHelper.getLocationPosition(location) :
                    new LatLng(35.3331, -97.2778);

            final CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(mapCenter)
                    .zoom(8.0f)
                    .build();

            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void addLocationMarker() {
        // Each call adds another marker; earlier ones stay on the map.
        if(map != null && location != null) {
            final LatLng locationMapPosition = WDTMapHelper.getLocationPosition(location);
            final String locationName = location.getName();

            map.addMarker(new MarkerOptions().position(locationMapPosition).title(locationName));
        }
    }

    private void applyMapClickListener() {
        // A listener set before the map is ready is kept in the field and applied here from
        // onMapReady.
        if(map != null && mapClickListener != null) {
            map.setOnMapClickListener(mapClickListener);
        }
    }

    private void updateOverlay() {
        // The old overlay is removed first, so repeated calls never leave two overlays on the map.
        removeOverlay();

        if(map != null) {
            // Without an alert type, the overlay comes from the "overlaynone" group, with the same
            // second argument.
            if (alertType != null) {
                overlay = WDTSwarmManager.getInstance().overlayForType(alertType, "lowaltradarcontours");
            } else {
                overlay = WDTSwarmManager.getInstance().overlayForGroup("overlaynone", "lowaltradarcontours");
            }
        }
    }

    private void removeOverlay() {
        if (overlay != null) {
            overlay.remove();
            overlay = null;
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // Delegations
    // -------------------------------------------------------------------------------------------------------------

    public float mapZoom() {
        // Provide default since map might be null
        return map != null ? map.getCameraPosition().zoom : 5;
    }

    /**
     * Only applied in onResume, so a value set while resumed takes effect on the next resume.
     */
    public void setPadding(int inPadding) {
        padding = inPadding;
    }

    public void setLocation(WDTLocation inLocation) {
        if (inLocation != null) {
            this.location = inLocation;

            // The alert type is derived anew for this location, unless one was given, and a shown
            // overlay follows it.
            final String previousAlertType = alertType;
            // Resets to the argument value, so a type derived from the previous location is
            // recomputed from the new one.
            alertType = getArguments().getString("alert");
            updateAlertType();
            // Rebuilds only when the type really changes (TextUtils.equals also handles null).
            // While not resumed, onResume will build the overlay anyway.
            if (isResumed() && !TextUtils.equals(previousAlertType, alertType)) {
                updateOverlay();
            }

            centerCamera();
            addLocationMarker();
        }
    }

    /**
     * Can be called before or after the map is ready; either way the listener ends up on the map.
     */
    public void setOnMapClickListener(GoogleMap.OnMapClickListener inMapClickListener) {
        mapClickListener = inMapClickListener;
        applyMapClickListener();
    }



    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, so the overlay is present only while the fragment is resumed.
        removeOverlay();
    }


    @Override
    public void onResume() {
        super.onResume();
        // getView() is non-null here because onResume comes after the view is created.
        getView().setPadding(padding, padding, padding, padding);
        // Before the map is ready, this leaves overlay null, and onMapReady then creates it.
        updateOverlay();
    }

    // -------------------------------------------------------------------------------------------------------------
    // Protected and Privates
    // -------------------------------------------------------------------------------------------------------------

    private GoogleMap map;
    /**
     * Comes from the arguments or updateAlertType; it selects which overlay updateOverlay builds.
     */
    private String alertType;
    private WDTLocation location;
    private WDTSwarmOverlay overlay;
    private GoogleMap.OnMapClickListener mapClickListener;

    /**
     * The padding in pixels that onResume applies to all four sides of the view.
     */
    private int padding = 0;


}
