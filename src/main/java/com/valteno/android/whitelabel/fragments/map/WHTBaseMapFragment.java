/*
 * Hosts a map screen that subclasses finish by supplying the root layout and a few hooks. A
 * MapView is built in code and inserted behind the inflated views; the GoogleMap arrives
 * asynchronously, and once its tiles load the camera is placed, saved locations are marked and, if
 * the view has real extent, the weather overlay and ops annotations are drawn. The weather overlay
 * comes from the shared WDTSwarmManager and is rebuilt by addOverlay on a timer, on camera idle
 * when missing, and on layer changes; each rebuild also creates or drops the lightning,
 * storm-report and social-report controllers according to saved preferences. Map type, base layer,
 * report toggles, camera center and overlay group are persisted in WDTPrefs, and hiding the
 * fragment releases the map after saving its camera.
 */
package com.valteno.android.whitelabel.fragments.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonObject;
import com.valteno.android.application.gui.WDTImageToggleButton;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.googlemapslib.WDTSwarmOverlayListener;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.location.feeds.media.WDTCellJournalistFeed;
import com.valteno.android.location.feeds.media.WDTMediaViewerContent;
import com.valteno.android.location.feeds.media.WDTMediaViewerContentProvider;
import com.valteno.android.location.maps.WDTMapHelper;
import com.valteno.android.location.maps.lightning.WDTLightningController;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.customevents.WDTCustomEvent;
import com.valteno.android.whitelabel.customevents.WHTCustomEvent;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.location.customAlert.WHTCustomAlertDetailActivity;
import com.valteno.android.whitelabel.fragments.map.controllers.WHTLightningStrikeClusterer;
import com.valteno.android.whitelabel.fragments.map.controllers.WHTSocialReportController;
import com.valteno.android.whitelabel.fragments.map.controllers.WHTStormReportController;
import com.valteno.android.whitelabel.fragments.media.WHTMediaProvider;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaVideoViewerFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaViewerFragment;
import com.valteno.android.whitelabel.fragments.social.WHTSocialWeatherActivity;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.managers.WHTConfigManager;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.prefs.WHTPrefKeys;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Map Screen.
 */
public abstract class WHTBaseMapFragment extends WHTBaseFragment
        implements DialogInterface.OnDismissListener,
                    CompoundButton.OnCheckedChangeListener,
                    RadioGroup.OnCheckedChangeListener,
                    SeekBar.OnSeekBarChangeListener,
                    GoogleMap.OnCameraIdleListener,
                    GoogleMap.OnInfoWindowClickListener,
                    WDTImageToggleButton.OnCheckedChangeListener,
                    WDTSwarmOverlayListener{

    // ========================================
    // Constants
    // ========================================

    public static final String TAG = "Map";
    /**
     * When mOverlayGroup equals this string, updateOpsOverlaysAndAnnotations fetches and draws the
     * ops polygons and markers; with any other group it does nothing.
     */
    protected static final String OPS_OVERLAY = "wxopshazards";
    protected static final String NO_OVERLAY = "overlaynone";
    /**
     * Passed to the swarm overlay both when it is created and each time animation is toggled, so
     * the frame count is set before animation starts.
     */
    protected static final int NUM_ANIMATION_FRAMES = 6;

    /** Time between overlay refreshes */
    private final long overlayRefreshInterval = WDTDateUtils.MILLIS_PER_MINUTE*2;

    /** Time between ops overlay refreshes */
    private final long opsRefreshInterval = WDTDateUtils.MILLIS_PER_MINUTE*1;

    /** Zoom used when centering the map on a location */
    private final float mapCenterZoom = 3f;

    // ========================================
    // Protected Members
    // ========================================

    protected MapView mMapView;
    /**
     * Set in onMapReady and set back to null by releaseMap; stays null between fragment creation
     * and the async map callback.
     */
    protected GoogleMap mGoogleMap;
    /**
     * Obtained from WDTSwarmManager for the current group and base layer; null when none was
     * returned, after a creation failure or after removal, and onCameraIdle treats null as a cue
     * to rebuild.
     */
    protected WDTSwarmOverlay mSwarmOverlay;
    protected WDTLightningController mLightningController;
    protected TextView mTimeStamp;
    /**
     * Flipped on every animate-toggle event rather than copied from the toggle's checked state; a
     * new overlay picks this value up in initSwarmOverlay.
     */
    protected boolean mAnimating;

    /**
     * Seeded from WHTPrefsHelper in onCreateView, then possibly replaced by config values in
     * initFromConfig, then by the weather-layer radio group.
     */
    protected String mBaseLayer;
    protected String mOverlayGroup = NO_OVERLAY;
    /**
     * Runs from 0 to 1, starting at 0.5; the seek bar writes it on every step but it reaches the
     * overlay only when a drag ends or an overlay is created.
     */
    protected float mOverlayTransparency;
    protected String mDefaultProductId;

    // ========================================
    // Private Members
    // ========================================

    private HashMap<Marker, WDTCustomEvent> markerEvents;
    /**
     * Alerts from the most recent ops response, searched by event id when an ops marker's info
     * window is clicked.
     */
    private ArrayList<WDTCustomAlert> customAlerts;
    private ProgressBar animationProgressBar;

    private WHTSocialReportController socialReportController;
    private WHTStormReportController stormReportController;

    /**
     * Runnables - Launches periodic callback refreshes
     */
    private Runnable overlayRunnable = new Runnable() {
        @Override
        public void run() {
            addOverlay();
        }
    };
    private Runnable feedRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshCellJournalistFeed();
        }
    };
    /**
     * Run by opsTimer to re-request the ops annotations.
     */
    private Runnable opsRunnable = new Runnable() {
        @Override
        public void run() {
            updateOpsOverlaysAndAnnotations();
        }
    };

    /**
     * Timers - Periodically refresh the weather overlay and the ops annotations
     */
    private WDTTimer overlayTimer;
    private WDTTimer opsTimer;

    private WDTCellJournalistFeed cellJournalistFeed;
    private List<Marker> opsMarkers;
    private List<Polygon> opsPolygons;
    /**
     * Center requested through setMapCenter before the map existed; while set, initMapCamera uses
     * it ahead of every saved or configured center.
     */
    private LatLng pendingMapCenter;
    private float pendingMapZoom;

    private boolean socialReportsAllowed;
    private double defaultMapLatitude;
    private double defaultMapLongitude;
    private float defaultMapZoomLevel;

    /**
     * Layout inflated as the fragment's root; it must be a ViewGroup because onActivityCreated
     * inserts the MapView into it at index 0, under the other views.
     */
    protected abstract int getRootViewResId();

    /**
     * Bottom padding applied to the map after it loads, letting a subclass keep map controls clear
     * of its own bottom views.
     */
    protected int getMapPaddingHeight(){return 0;}

    /**
     * Zero keeps the lightning controller's own strike icon; any other value replaces it.
     */
    protected int getLightningStrikeIconResId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        mBaseLayer = WHTPrefsHelper.baseWeatherLayer();
        initFromConfig();
        View rootView = inInflater.inflate(getRootViewResId(), inContainer, false);

        mTimeStamp = (TextView) rootView.findViewById(R.id.timeStamp);
        animationProgressBar = (ProgressBar) rootView.findViewById(R.id.animationProgress);

        return rootView;
    }


    @Override
    public String getMediaConfigTag() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);

        setupHeaderBar();
        GoogleMapOptions options = initMapOptions();
        mMapView = new MapView(getActivity(), options);
        ((ViewGroup)getView()).addView(mMapView, 0);
        mMapView.onCreate(inSavedState);
        mAnimating = false;
        mOverlayTransparency = .5f;
        configureMapButtons();
        setupMap();
    }

    /**
     * Acts only when the host is WHTMainActivity and it has a header bar; the bar is reset,
     * retitled and, when social reports are allowed by config, given a report-weather button.
     */
    protected void setupHeaderBar(){
        FragmentActivity activity = getActivity();
        if (activity instanceof WHTMainActivity) {
            WHTHeaderBar headerBar = ((WHTMainActivity) activity).getHeaderBar();

            if (headerBar != null) {
                headerBar.reset();
                headerBar.setTitle(WDTResourceUtils.getStringById(R.string.mapsTitle));

                if (socialReportsAllowed) {
                    ImageView reportWeatherButton = new ImageView(activity);
                    reportWeatherButton.setAdjustViewBounds(true);
                    reportWeatherButton.setImageResource(R.drawable.interface_report_weather);

                    // The button is a 35 by 35 square converted to pixels for the device, with a 5
                    // pixel right margin.
                    int devicePixels = (int)WDTDeviceUtils.devicePixelsToPixels(35);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(devicePixels, devicePixels);
                    params.rightMargin = 5;
                    reportWeatherButton.setLayoutParams(params);

                    headerBar.addRightItem(reportWeatherButton);

                    reportWeatherButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view){
                            launchSocialWeatherActivity();
                        }
                    });
                }
            }
        }
    }

    /**
     * Base layer precedence: a "baseWeatherLayer" override always wins; otherwise
     * "defaultBaseWeatherLayer" is used only when no layer preference has been saved, and a saved
     * preference keeps the value read in onCreateView. Runs from onCreateView and again from
     * setMediaConfig, so every field here is simply reassigned.
     */
    public void initFromConfig(){
        if (mConfig != null) {
            // set base map layer based on preference or default
            String defaultBaseLayer = mConfig.stringForKey("defaultBaseWeatherLayer");
            String prefBaseLayer = WDTPrefs.stringForKey(WHTPrefKeys.KEY_MAP_BASELAYER);

            if (defaultBaseLayer != null && prefBaseLayer == null) {
                mBaseLayer = defaultBaseLayer;
            }

            String baseLayerOverride = mConfig.stringForKey("baseWeatherLayer");

            if (baseLayerOverride != null) {
                mBaseLayer = baseLayerOverride;
            }

            mDefaultProductId = mConfig.stringForKey("defaultBaseProductIdentifier");
            socialReportsAllowed = mConfig.booleanForKeyWithDefault("allowSocialReports", false);

            WDTMap configMap = mConfig.mapForKey("defaultMapRegion");
            // A missing region leaves latitude and longitude at 0, which initMapCamera treats as
            // no configured center.
            defaultMapLatitude = (configMap != null)?configMap.doubleForKey("latitude") : 0;
            defaultMapLongitude = (configMap != null)?configMap.doubleForKey("longitude") : 0;
            // A missing region or a zoomLevel of 0 gives 11; a region with zoomLevel 7.5 gives
            // 7.5.
            defaultMapZoomLevel = (configMap != null)?configMap.floatForKey("zoomLevel") != 0 ? configMap.floatForKey("zoomLevel") : 11f:11f;

            loadCellJournalistFeed();
        }
    }

    /**
     * Builds the feed once and then returns the same instance; while the media config or its
     * "cellJournalistFeed" entry is missing it stays null and the next call tries again.
     */
    private WDTCellJournalistFeed loadCellJournalistFeed(){
        if (cellJournalistFeed == null) {
            JsonObject mediaConfig = getMediaConfigJson();

            if (mediaConfig != null) {
                JsonObject feedConfig = WDTGsonUtils.objectForKey(mediaConfig, "cellJournalistFeed");

                if (feedConfig != null) {
                    cellJournalistFeed = (WDTCellJournalistFeed) WHTMediaProvider.createFeedForCellJournalist(feedConfig);
                }
            }
        }

        return cellJournalistFeed;
    }

    @Override
    public void setMediaConfig(WDTMap inConfig){
        super.setMediaConfig(inConfig);

        mConfig = inConfig;
        initFromConfig();
    }

    /**
     * True when a feed can be built from the media config; calling it may create and cache that
     * feed.
     */
    public boolean hasSocialReports(){
        return loadCellJournalistFeed() != null;
    }

    private void setupMap(){
        if (mMapView != null) {
            loadMapAsync();
        }
    }

    /**
     * Removes the overlay and detaches the map callbacks, then saves the camera center and zoom
     * under this instance's keys so initMapCamera restores them next time. The overlay group is
     * saved even when no map was obtained, and mGoogleMap is cleared so null-checked paths skip
     * until setupMap runs again.
     */
    private void releaseMap(){
        if (mMapView != null) {
            if (mGoogleMap != null) {
                removeSwarmOverlay();
                mGoogleMap.setOnCameraIdleListener(null);
                mGoogleMap.setOnMapLoadedCallback(null);

                if (mAnimating) {
                    View v = getView();

                    if (v != null) {
                        WDTImageToggleButton animateButton = (WDTImageToggleButton) v.findViewById(R.id.animateButton);
                        animateButton.setPressed(false);
                    }
                }

                CameraPosition position = mGoogleMap.getCameraPosition();
                LatLng cameraCenter = position.target;
                setDefaultMapCenter(cameraCenter.latitude, cameraCenter.longitude, position.zoom);
            }

            setDefaultOverlayGroup(mOverlayGroup);
            mGoogleMap = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface inDialog) {

    }

    @Override
    public void onCheckedChanged(RadioGroup inGroup, int inCheckedId) {
        // base map
        if (inGroup.getId() == R.id.segmentBaseMap) {
            int mapType = GoogleMap.MAP_TYPE_NORMAL;
            String mapTypeString = "";

            switch (inCheckedId) {
                case R.id.satellite:
                    mapType = GoogleMap.MAP_TYPE_HYBRID;
                    mapTypeString = "hybrid";
                    break;
                case R.id.standard:
                    mapTypeString = "standard";
                    break;
            }

            mGoogleMap.setMapType(mapType);
            WDTPrefs.setIntegerForKey(mapType, "mapType");
            WDTPrefs.synchronize();

            JsonObject attributes = new JsonObject();
            attributes.addProperty("wdtBaseMap", mapTypeString);
            trackEvent("baseMapChanged", attributes);
        }
        // weather overlay
        else if (inGroup.getId() == R.id.segmentWeatherLayer) {
            // Radar shows the radar legend and clouds the satellite legend, each hiding the other;
            // legends missing from the layout are skipped.
            View radarLegend = getView().findViewById(R.id.radarLegend);
            View cloudsLegend = getView().findViewById(R.id.satelliteLegend);

            switch (inCheckedId) {
                case R.id.radar:
                    mBaseLayer = WHTConfigManager.radarMapLayer();

                    if (radarLegend != null) {
                        radarLegend.setVisibility(View.VISIBLE);
                    }
                    if (cloudsLegend != null) {
                        cloudsLegend.setVisibility(View.GONE);
                    }
                    break;
                case R.id.clouds:
                    mBaseLayer = getString(R.string.cloudsBaseLayer);

                    if (radarLegend != null) {
                        radarLegend.setVisibility(View.GONE);
                    }
                    if (cloudsLegend != null) {
                        cloudsLegend.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // The layer is saved and tracked even when the checked id matched neither case,
            // leaving mBaseLayer unchanged; addOverlay then rebuilds the overlay on the selected
            // layer.
            WDTPrefs.setStringForKey(mBaseLayer, "iMapBaseLayer");
            WDTPrefs.synchronize();

            JsonObject attributes = new JsonObject();
            attributes.addProperty("$weatherLayer", mBaseLayer);
            trackEvent("weatherLayerChanged", attributes);
            addOverlay();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton inButtonView, boolean isChecked) {
        switch (inButtonView.getId()) {
            case R.id.checkboxLightning:
                WDTPrefs.setBooleanForKey(isChecked, "showLightning");
                WDTPrefs.synchronize();
                updateOverlayControllers();
                break;
            case R.id.checkboxStormReports:
                WDTPrefs.setBooleanForKey(isChecked, "showStormReports");
                WDTPrefs.synchronize();
                updateOverlayControllers();
                break;
            case R.id.checkboxSocialWeatherReports:
                WDTPrefs.setBooleanForKey(isChecked, "showSocialWeatherReports");
                WDTPrefs.synchronize();
                updateOverlayControllers();
                break;
        }
    }

    @Override
    public void onCheckedChanged(WDTImageToggleButton inToggle, boolean isChecked) {
        if (inToggle.getId() == R.id.animateButton) {
            mAnimating = !mAnimating;

            if (!mAnimating && animationProgressBar != null) {
                animationProgressBar.setVisibility(View.INVISIBLE);
            }

            if (mSwarmOverlay != null) {
                mSwarmOverlay.setNumAnimationFrames(NUM_ANIMATION_FRAMES);
                mSwarmOverlay.setAnimating(mAnimating);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar inSeekBar, int inProgress, boolean inFromUser) {
        // Compute Real Opacity where inProgress is percentage of 100
        mOverlayTransparency = 1f - ((float) inProgress) / 100f;
    }

    @Override
    public void onStartTrackingTouch(SeekBar inSeekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar inSeekBar) {
        if (mSwarmOverlay != null) {
            mSwarmOverlay.setTransparency(mOverlayTransparency);
        }

        JsonObject attributes = new JsonObject();
        attributes.addProperty("$weatherOpacity", Float.toString(mOverlayTransparency));
        trackEvent("weatherOpacityChanged", attributes);
    }

    @Override
    public void onCameraIdle() {
        CameraPosition cameraPosition = mGoogleMap.getCameraPosition();

        if (socialReportController != null){
            socialReportController.cameraChangedTo(cameraPosition);
        }

        if (stormReportController != null) {
            stormReportController.cameraChangedTo(cameraPosition);
        }

        if (mLightningController != null) {
            mLightningController.cameraChangedTo(cameraPosition);
        }

        if (mSwarmOverlay != null) {
            mSwarmOverlay.cameraChangedTo(cameraPosition);
        }
        else {
            addOverlay();
        }
    }

    /**
     * WDTSwarmOverlayListener implementation
     */

    @Override
    public void onOverlayFrameProcessed(int inFrameNum, int inTotalFrames) {
        if (animationProgressBar != null && mSwarmOverlay != null) {
            if (inFrameNum == 0) {
                animationProgressBar.setVisibility(View.VISIBLE);
                animationProgressBar.setMax(inTotalFrames);
            }

            animationProgressBar.setProgress(inFrameNum);

            if (inFrameNum == inTotalFrames) {
                animationProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onOverlayDateChanged(Calendar inFrameDate) {
        if (mTimeStamp != null && mTimeStamp.getVisibility() == View.VISIBLE) {
            String time = WDTDateUtils.getLocalizedTime(inFrameDate, "%l:%M %p");
            mTimeStamp.setText(time);
        }
    }

    @Override
    public void onOverlayCreationFailed(String inErrorMessage) {
        removeSwarmOverlay();
    }

    // ========================================
    // Protected
    // ========================================

    protected GoogleMapOptions initMapOptions(){
        GoogleMapOptions googleOptions = new GoogleMapOptions();
        googleOptions.camera(initMapCamera(mGoogleMap));
        googleOptions.tiltGesturesEnabled(false);
        googleOptions.zoomControlsEnabled(false);
        googleOptions.rotateGesturesEnabled(false);
        googleOptions.mapToolbarEnabled(false);

        return googleOptions;
    }

    /**
     * A pending center turns both flags false, so it wins outright. Otherwise, with a saved center
     * of 40.7, -74.0 at zoom 9 that center is used; with a saved latitude of 0 and a configured
     * region of 51.5, -0.1 the region and its zoom are used; with neither, the fallback 35.3331,
     * -97.2778 is used with the zoom stored under the plain "mapZoomv2" key.
     */
    protected CameraPosition initMapCamera(GoogleMap inMap){
        double latitude = defaultMapLatitude;
        double longitude = defaultMapLongitude;
        float zoom = defaultMapZoomLevel;
        double centerLatitude = getDefaultMapCenterLat();
        double centerLongitude = getDefaultMapCenterLon();
        float zoomLevel = getDefaultMapZoom();

        // Prefer the pending center, then the saved map center, then the configured region, then the fallback center.
        boolean centerOnLocation = pendingMapCenter == null && centerLatitude != 0 && centerLongitude != 0;
        boolean centerOnConfig = pendingMapCenter == null && defaultMapLatitude != 0 && defaultMapLongitude != 0;

        double mapCenterLat = (pendingMapCenter != null)?pendingMapCenter.latitude:35.3331;
        double mapCenterLon = (pendingMapCenter != null)?pendingMapCenter.longitude:-97.2778;
        float mapZoom = (pendingMapCenter != null)?pendingMapZoom:WDTPrefs.floatForKey("mapZoomv2");

        // Lat or lon of exactly 0 counts as unset, so a saved center wins only when both are
        // nonzero and no pending center exists; a configured region is used only without a pending
        // center, and either beats the fixed fallback.
        latitude = centerOnLocation ? centerLatitude : (centerOnConfig ? defaultMapLatitude : mapCenterLat);
        longitude = centerOnLocation ? centerLongitude : (centerOnConfig ? defaultMapLongitude : mapCenterLon);
        zoom = centerOnLocation ? zoomLevel : (centerOnConfig ? defaultMapZoomLevel : mapZoom);

        LatLng latLng = new LatLng(latitude, longitude);
        CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(zoom).build();

        // Only onMapLoaded passes a map, so the computed position is applied there; from
        // initMapOptions it merely becomes the starting camera.
        if (inMap != null) {
            inMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }

        return position;
    }

    /**
     * Adds one titled marker per location known to WDTLocationManager; these markers are not
     * tracked, so clearOpsOverlaysAndAnnotations leaves them in place.
     */
    protected void initLocationMarkers(GoogleMap inMap){
        if (inMap != null) {
            WDTLocationManager mgr = WDTLocationManager.getInstance();
            List<WDTLocation> locations = mgr.getLocations();

            if (locations != null && locations.size() > 0) {
                for (WDTLocation loc : locations) {
                    LatLng markerLatLng = WDTMapHelper.convertPosition(loc.getLatLng());
                    String markerTitle = loc.getName();
                    inMap.addMarker(new MarkerOptions().position(markerLatLng).title(markerTitle));
                }
            }

        }
    }

    /**
     * Reads the three display preferences and, for each, creates its controller on first enable or
     * disables and drops it on disable. Social reports also need a buildable feed and lightning
     * also needs the feature allowed. New controllers are bound to mGoogleMap as it is at that
     * moment.
     */
    private void updateOverlayControllers() {
        boolean showSocialReports = WDTPrefs.booleanForKey("showSocialWeatherReports");

        if (showSocialReports) { // enabled
            WDTCellJournalistFeed cellJournalistFeed = loadCellJournalistFeed();

            if (cellJournalistFeed != null && socialReportController == null) {
                // create controller
                socialReportController = new WHTSocialReportController(getActivity(), this);
                socialReportController.setMap(mGoogleMap);
                socialReportController.setFeed(cellJournalistFeed);
                socialReportController.setEnabled(showSocialReports);
            }
        }
        else {
            if (socialReportController != null) {
                socialReportController.setEnabled(showSocialReports);
            }
            socialReportController = null;
        }

        boolean showStormReports = WDTPrefs.booleanForKey("showStormReports");

        if (showStormReports) {
            if (stormReportController == null) {
                stormReportController = new WHTStormReportController(getActivity());
                stormReportController.setMap(mGoogleMap);
                stormReportController.setEnabled(showStormReports);
            }
            // else already created
        }
        else {
            if (stormReportController != null) {
                stormReportController.setEnabled(showStormReports);
            }
            stormReportController = null;
        }

        boolean showLightning = WDTPrefs.booleanForKey("showLightning");
        boolean lightningAllowed = WHTFeatureManager.getInstance().isLightningAllowed();

        if (showLightning && lightningAllowed) {
            if (mLightningController == null) {
                // The lightning expiry interval comes from preferences in minutes and is fixed
                // when the controller is created; later calls keep the existing controller.
                int expireInterval = WHTPrefsHelper.getLightningTimeoutMinutes();

                mLightningController =  new WDTLightningController(getActivity());
                mLightningController.setExpireInterval(expireInterval);

                int resId = getLightningStrikeIconResId();

                if (resId != 0) {
                    mLightningController.setStrikeIconResId(resId);
                }
            }

            // A new clusterer is attached on every call so lightning clusters follow
            // mSwarmOverlay, which addOverlay has just recreated before calling here.
            WHTLightningStrikeClusterer clusterer = new WHTLightningStrikeClusterer(getActivity());
            mLightningController.setClusterer(clusterer, mSwarmOverlay);
            mLightningController.setEnabled(showLightning);
        }
        else {
            if (mLightningController != null) {
                mLightningController.setEnabled(showLightning);
            }
            mLightningController = null;
        }

        mGoogleMap.setOnInfoWindowClickListener(this);
    }

    /**
     * Save map view state.
     * @param outState Capture current map states.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume(){
        super.onResume();
        mMapView.onResume();
        // Takes the shared swarm manager back from a map that took it meanwhile, such as an alert's.
        WDTSwarmManager.getInstance().setMap(getContext(), mGoogleMap, this);
        startTimers();

    }

    /**
     * A new overlay receives the current frame count, animation state and transparency so it
     * matches the controls; if the manager returns none, mSwarmOverlay stays null.
     */
    protected void initSwarmOverlay(){
        mSwarmOverlay = WDTSwarmManager.getInstance().overlayForGroup(mOverlayGroup, mBaseLayer);

        if (mSwarmOverlay != null) {
            mSwarmOverlay.setNumAnimationFrames(NUM_ANIMATION_FRAMES);
            mSwarmOverlay.setAnimating(mAnimating);
            mSwarmOverlay.setTransparency(mOverlayTransparency);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseTimers();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean isHidden){
        if (isAdded()) {
            if (isHidden == true) {
                releaseMap();
            }
            else {
                setupHeaderBar();
                setupMap();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
        if (mLightningController != null) {
            mLightningController.purgeMemory();
        }
    }

    @Override
    public void onInfoWindowClick(Marker inMarker){
        if (inMarker != null) {
            String logText = "";

            if (markerEvents != null && markerEvents.get(inMarker) != null) {
                logText = "Ops Annotation ";
                logText += inMarker.toString();
                logText += " ";
                logText += markerEvents.get(inMarker).toString();

                final WDTCustomEvent customEvent = markerEvents.get(inMarker);
                if (customEvent == null) {
                    return;
                }

                WDTDebugUtils.log("customEvent: " + customEvent.getEventId());
                // determine custom alert to detail
                WDTCustomAlert customAlert = null;
                // The loop does not stop at a match, so when several alerts share the event id the
                // last one in the list is opened; customAlerts comes from the same response as
                // markerEvents.
                for (WDTCustomAlert search : customAlerts) {
                    WDTDebugUtils.log("customEvent: " + customEvent.getAlertId() + " " + customEvent.getEventId());
                    if (search.eventId() != null && search.eventId().equals(customEvent.getEventId())) {
                        customAlert = search;
                    }
                }
                // alert found, open detail activity
                if (customAlert != null) {
                    final Bundle bundle = new Bundle();
                    bundle.putParcelable("alert", customAlert);

                    // The detail activity is started from the base context rather than the
                    // activity, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                    WDTIntentUtils.launchActivity(getActivity().getBaseContext(), WHTCustomAlertDetailActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
                }

            }
            else if (stormReportController != null && stormReportController.getObjectForMarker(inMarker) != null){
                logText = "storm report ";
                logText += inMarker.toString();
                stormReportController.handleInfoWindowClick(inMarker);
            }
            else if (socialReportController != null && socialReportController.getObjectForMarker(inMarker) != null){
                logText = "social report ";
                logText += inMarker.toString();
                socialReportController.handleInfoWindowClick(inMarker);
            }

            String toastText = "Map: " + logText;
            WDTDebugUtils.log(toastText);

        }
    }

    /**
     * Needs getView to be non-null, so it runs from onActivityCreated. The info button behaves as
     * a momentary button: it opens the settings dialog with this fragment as target and then
     * unpresses and unchecks itself.
     */
    protected void configureMapButtons(){

        View v = getView();
        final FragmentActivity activity = getActivity();

        WDTImageToggleButton animateButton = (WDTImageToggleButton) v.findViewById(R.id.animateButton);

        if (animateButton != null) {
            animateButton.setOnCheckedChangeListener(this);
            animateButton.setColorFilter(getResources().getColor(R.color.maptoolbarbutton_color));
        }

        final WDTImageToggleButton infoButton = (WDTImageToggleButton) v.findViewById(R.id.infoButton);

        if (infoButton != null) {
            infoButton.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(WDTImageToggleButton inToggle, boolean isChecked) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    WHTMapSettingsDialog dialog = WHTMapSettingsDialog.newInstance();
                    dialog.setTargetFragment(WHTBaseMapFragment.this, 0);
                    dialog.show(fm, "mapSettingsDialog");

                    infoButton.setPressed(false);
                    infoButton.setChecked(false);
                }
            });

            infoButton.setColorFilter(getResources().getColor(R.color.maptoolbarbutton_color));
        }
    }

    /**
     * Works in two stages: when the map object is ready it is stored, bound to the swarm manager
     * and given the saved map type; when its tiles have loaded, the camera, markers and padding
     * are applied, and overlays are added only if the visible region has real extent.
     */
    private void loadMapAsync(){
        if (mMapView != null) {
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mGoogleMap = googleMap;
                    mGoogleMap.setOnCameraIdleListener(WHTBaseMapFragment.this);
                    WDTSwarmManager.getInstance().setMap(getContext(), googleMap, WHTBaseMapFragment.this);
                    MapsInitializer.initialize(getActivity());
                    int mapType = WDTPrefs.integerForKeyWithDefault("mapType", GoogleMap.MAP_TYPE_NORMAL);
                    mGoogleMap.setMapType(mapType);

                    // Once loaded, position the camera and add markers and overlays
                    mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            mGoogleMap.setOnCameraIdleListener(WHTBaseMapFragment.this);
                            initMapCamera(mGoogleMap);
                            initLocationMarkers(mGoogleMap);
                            int bottomPadding = getMapPaddingHeight();
                            mGoogleMap.setPadding(0, 0, 0, bottomPadding);

                            if (hasValidVisibleRegion()) {
                                addOverlay();
                                updateOpsOverlaysAndAnnotations();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The first call creates each timer; later calls resume the existing ones, so pauses and
     * resumes stay paired with onPause and onResume.
     */
    private void startTimers(){
        // Setup refresh timers
        if (overlayTimer == null) {
            overlayTimer = new WDTTimer(overlayRunnable, overlayRefreshInterval);
        } else {
            overlayTimer.resume();
        }

        if (opsTimer == null) {
            opsTimer = new WDTTimer(opsRunnable, opsRefreshInterval);
        } else {
            opsTimer.resume();
        }
    }

    private void pauseTimers(){
        if (overlayTimer != null) {
            overlayTimer.pause();
        }

        if (opsTimer != null) {
            opsTimer.pause();
        }
    }

    public float getOverlayTransparency(){ return mOverlayTransparency; }
    public String getBaseLayer(){ return mBaseLayer; }
    /**
     * Reports MAP_TYPE_NORMAL while no map is attached.
     */
    public int getMapType(){ return (mGoogleMap != null)?mGoogleMap.getMapType():GoogleMap.MAP_TYPE_NORMAL; }

    /**
     * With a map the camera moves at once to mapCenterZoom; without one, the center and zoom are
     * stored and initMapCamera applies them once the map loads.
     */
    public void setMapCenter(WDTLocation inLocation, float inZoom){
        if (inLocation != null) {
            LatLng loc = WDTMapHelper.convertPosition(inLocation.getLatLng());

            if (mGoogleMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(loc, mapCenterZoom);
                mGoogleMap.moveCamera(cameraUpdate);
            }
            else {
                pendingMapCenter = loc;
                pendingMapZoom = inZoom;
            }
        }
    }

    /**
     * The old overlay is removed even without a map so none is left behind; a new one is only
     * built, and controllers updated, when mGoogleMap is set.
     */
    protected void addOverlay() {

        removeSwarmOverlay();

        if (mGoogleMap != null) {
            initSwarmOverlay();
            updateOverlayControllers();
        }
    }

    private void removeSwarmOverlay() {
        if (mSwarmOverlay != null) {
            mSwarmOverlay.remove();
            mSwarmOverlay = null;
        }
    }

    /**
     * millisSinceNow is negative for past dates, so the feed refreshes when it has never updated
     * or its last update is over 100 seconds old: 150 seconds ago gives -150000 < -100000 and
     * refreshes, 60 seconds ago does not.
     */
    private void refreshCellJournalistFeed() {
        WDTCellJournalistFeed feed = loadCellJournalistFeed();

        if (feed != null) {
            WDTDate lastDate = feed.getLastUpdated();
            boolean lastDateNull = (lastDate == null);
            boolean lastDateStale = lastDateNull ? false : lastDate.millisSinceNow() < -WDTDate.MILLIS_PER_SECOND * 100;

            if (lastDateNull || lastDateStale) { // refresh
                boolean forceUpdate = true;
                feed.refresh(forceUpdate);
            }
        }
    }

    /**
     * Removes the ops polygons and markers from the map and empties the lists and the
     * marker-to-event table, keeping the containers for reuse.
     */
    protected void clearOpsOverlaysAndAnnotations(){
        if (opsMarkers != null) {
            for (Marker marker : opsMarkers) {
                marker.remove();
            }

            opsMarkers.clear();
        }

        if (opsPolygons != null) {
            for (Polygon polygon : opsPolygons) {
                polygon.remove();
            }

            opsPolygons.clear();
        }

        if (markerEvents != null) {
            markerEvents.clear();
        }
    }

    /**
     * Runs only while the ops group is selected and polygon alerts are allowed. The response draws
     * on the map held at request time through a weak reference and is skipped if that map has been
     * collected; each response clears the previous ops shapes first, so results replace rather
     * than accumulate.
     */
    protected void updateOpsOverlaysAndAnnotations(){
        if (OPS_OVERLAY.equals(mOverlayGroup)){
            if (WHTFeatureManager.getInstance().arePolygonAlertsAllowed()==true) {
                WDTDebugUtils.log("Map: Update Ops Overlays");
                final WeakReference<GoogleMap> mapRef = new WeakReference<GoogleMap>(mGoogleMap);
                WHTCustomEvent.getActiveCustomEventsForOwner(WHTConfigManager.polygonAlertOwner(),  new WHTCustomEvent.WHTCustomEventsPolygonsCallback() {
                    @Override
                    public void onResponse(HashMap<PolygonOptions, WDTCustomEvent> inPolygons, HashMap<MarkerOptions, WDTCustomEvent> inMarkers, ArrayList<WDTCustomEvent> inEvents, ArrayList<WDTCustomAlert> inAlerts) {
                        GoogleMap map = mapRef.get();

                        if (map != null) {
                            clearOpsOverlaysAndAnnotations();
                            Polygon polygon;
                            Marker marker;

                            if (opsPolygons == null) {
                                opsPolygons = new ArrayList<Polygon>();
                            }

                            if (opsMarkers == null) {
                                opsMarkers = new ArrayList<Marker>();
                            }

                            // Polygons are drawn without their events; only markers are linked to
                            // events, so only marker clicks can open an alert.
                            for (PolygonOptions polygonOptions : inPolygons.keySet()) {
                                polygon = map.addPolygon(polygonOptions);
                                opsPolygons.add(polygon);
                            }

                            if (markerEvents == null) {
                                markerEvents = new HashMap<Marker, WDTCustomEvent>();
                            }

                            for (MarkerOptions markerOptions : inMarkers.keySet()) {
                                marker = map.addMarker(markerOptions);
                                opsMarkers.add(marker);
                                markerEvents.put(marker, inMarkers.get(markerOptions));
                            }

                            // Alerts are kept so onInfoWindowClick can match them to a clicked
                            // marker's event id.
                            customAlerts = inAlerts;
                        }
                    }
                });
            }
        }
    }

    /**
     * Passes the whole media config as a JSON string under "mediaConfig"; nothing is launched
     * while the media config is missing.
     */
    private void launchSocialWeatherActivity(){
        FragmentActivity activity = getActivity();
        JsonObject mediaConfigJson = getMediaConfigJson();
        if (mediaConfigJson == null) {
            return;
        }
        String mediaConfig = mediaConfigJson.toString();
        Bundle intentData = new Bundle();
        intentData.putString("mediaConfig", mediaConfig);
        WDTIntentUtils.launchActivity(activity, WHTSocialWeatherActivity.class, intentData, 0);
    }

    /**
     * The first report's type decides the viewer: a video shows only that report's URL, while
     * photos get the whole list starting at index 0. Either viewer is added over fullScreenLayout
     * and put on the back stack, so Back removes it.
     */
    public void viewSocialReports(List<WDTMediaViewerContentProvider> inReports){
        if (inReports != null && inReports.size() != 0){
            WDTMediaViewerContent mediaContent = inReports.get(0).getMediaViewerContent();
            FragmentActivity activity = getActivity();
            boolean isVideo = (mediaContent.getType() == WDTMediaViewerContent.EnumType.VIDEO);

            if (isVideo) {
                WHTMediaVideoViewerFragment mediaViewerFragment = new WHTMediaVideoViewerFragment();
                mediaViewerFragment.setVideoUrl(mediaContent.getVideoUrl());
                activity.getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.transition_from_right,
                                R.anim.transition_to_left, R.anim.transition_to_right,
                                R.anim.transition_from_left)
                        .add(R.id.fullScreenLayout, mediaViewerFragment)
                        .addToBackStack("test")
                        .commit();
            }
            else { // photos
                WHTMediaViewerFragment mediaViewerFragment = new WHTMediaViewerFragment();
                mediaViewerFragment.setFeedInfo(inReports);
                mediaViewerFragment.setCurrentIndex(0);
                activity.getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.transition_from_right,
                                R.anim.transition_to_left, R.anim.transition_to_right,
                                R.anim.transition_from_left)
                        .add(R.id.fullScreenLayout, mediaViewerFragment)
                        .addToBackStack("test")
                        .commit();
            }
        }
    }

    /**
     * Reads the instance-keyed overlay group saved by setDefaultOverlayGroup, falling back to the
     * defaultWeatherOverlay string resource.
     */
    protected String getDefaultOverlayGroup(){
        String pref = WDTPrefs.stringForKey(getInstanceKey("mapSevereOvlyProduct"));
        return (pref == null) ? WDTResourceUtils.getStringById(R.string.defaultWeatherOverlay) : pref;
    }

    protected void setDefaultOverlayGroup(String inOverlyGroup){
        WDTPrefs.setStringForKey(inOverlyGroup, getInstanceKey("mapSevereOvlyProduct"));
        WDTPrefs.synchronize();
    }

    /**
     * The center and zoom keys pass through getInstanceKey, and initMapCamera treats a center of 0
     * on either axis as not saved.
     */
    protected double getDefaultMapCenterLat(){
        return WDTPrefs.doubleForKey(getInstanceKey("mapCenterLatv2"));
    }

    protected double getDefaultMapCenterLon(){
        return WDTPrefs.doubleForKey(getInstanceKey("mapCenterLonv2"));
    }

    protected float getDefaultMapZoom(){
        return WDTPrefs.floatForKey(getInstanceKey("mapZoomv2"));
    }

    /**
     * Written by releaseMap when the map is released, and read back by initMapCamera on the next
     * setup.
     */
    protected void setDefaultMapCenter(double inCenterLat, double inCenterLon, float inZoom){
        String latKey = getInstanceKey("mapCenterLatv2");
        String lonKey = getInstanceKey("mapCenterLonv2");
        String zoomKey = getInstanceKey("mapZoomv2");

        WDTPrefs.setDoubleForKey(inCenterLat, latKey);
        WDTPrefs.setDoubleForKey(inCenterLon, lonKey);
        WDTPrefs.setFloatForKey(inZoom, zoomKey);
        WDTPrefs.synchronize();
    }

    /**
     * Valid only when both the latitude and longitude spans are positive, which rules out a map
     * not yet laid out; a view crossing 180° longitude has northeast.longitude below
     * southwest.longitude, so it also counts as invalid here.
     */
    private boolean hasValidVisibleRegion(){
        boolean hasValidRegion = false;

        if (mGoogleMap != null) {
            VisibleRegion visibleRegion = mGoogleMap.getProjection().getVisibleRegion();
            LatLng northeast = visibleRegion.latLngBounds.northeast;
            LatLng southwest = visibleRegion.latLngBounds.southwest;
            hasValidRegion = ((northeast.latitude - southwest.latitude) > 0.0)
                    && ((northeast.longitude - southwest.longitude) > 0.0);
        }

        return hasValidRegion;
    }
}
