/*
 * Shows one custom alert: its title, expiry and text, a map framed on the alert's area with a
 * marker for the location, a weather overlay for the alert's type, and polygons and markers for
 * active custom events. The alert and location come in through newInstance or the saved state and
 * sit in fields that every later step reads. onCreateView binds the text views and
 * onActivityCreated wires the share, store preview and audio controls and starts the map load.
 * Once the map is ready, the camera, marker, overlay and event shapes are added. onResume and
 * onPause forward to the MapView, add or remove the overlay, and register or unregister the
 * receiver that shows audio buffering on the toggle.
 */
package com.valteno.android.whitelabel.fragments.location.customAlert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.valteno.android.application.gui.WDTImageToggleButton;
import com.valteno.android.application.gui.WDTTriStateToggleButton;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.location.maps.WDTMapHelper;
import com.valteno.android.media.audio.WDTAudioPlaybackService;
import com.valteno.android.media.audio.WDTTextToSpeech;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTColorUtils;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.customevents.WDTCustomEvent;
import com.valteno.android.whitelabel.customevents.WHTCustomEvent;
import com.valteno.android.whitelabel.managers.WHTConfigManager;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.store.WDTStorePreviewView;
import com.valteno.android.whitelabel.store.WHTStoreFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment for displaying details about a custom alert.
 */
public class WHTCustomAlertDetailFragment extends Fragment {

    /* Fields. */
    protected WDTCustomAlert mCustomAlert;

    // Used to display more info about the alert.
    private TextView alertTitleView;
    /**
     * Bound in onCreateView; buildAlertText null-checks only alertTitleView before writing to all
     * three views.
     */
    private TextView alertExpiryView;
    private TextView alertBodyView;
    /**
     * Shared by setupAlertAudio, the speech completion callback and PlaybackReceiver, which sets
     * or clears its indeterminate state.
     */
    private WDTTriStateToggleButton alertAudioToggle;

    protected MapView mMapView;
    /**
     * Null until onMapReady runs. addOverlay and shareScreenshot check it, while moveCameraToAlert
     * and addLocationMarker are called only from inside that callback.
     */
    protected GoogleMap mGoogleMap;
    /**
     * Set by addOverlay and nulled by removeOverlay, so this fragment tracks at most one overlay
     * at a time.
     */
    protected WDTSwarmOverlay mSwarmOverlay;
    protected WDTLocation mLocation;

    private PlaybackReceiver receiver;
    /**
     * Built from the alert's type and identifier when playback starts and reused by pause, so
     * pausing targets the same utterance; null until the first play.
     */
    private String speechId;
    /**
     * polygons, markers and markerEventMap are created on the first event response; clearOverlays
     * takes their contents off the map and empties them before each redraw.
     */
    private List<Polygon> polygons;
    private List<Marker> markers;
    private HashMap<Marker, WDTCustomEvent> markerEventMap;

    // accessibility
    private String contentDescription = "";


    /**
     * The alert and location are set straight on the instance, not through fragment arguments, so
     * after recreation they return only through the "alert" and "location" keys written in
     * onSaveInstanceState.
     */
    public static WHTCustomAlertDetailFragment newInstance(WDTCustomAlert inAlert, WDTLocation inLocation) {
        final WHTCustomAlertDetailFragment fragment = new WHTCustomAlertDetailFragment();
        fragment.initialize(inAlert, inLocation);
        return fragment;
    }

    /* Creation & Destruction. */
    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        // A fragment that the system recreates gets back the alert and location that it saved.
        if (inSavedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a missing key yields a null alert
            // or location.
            initialize((WDTCustomAlert) inSavedInstanceState.getParcelable("alert"), (WDTLocation) inSavedInstanceState.getParcelable("location"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inInflater.inflate(R.layout.fragment_locationalert_detail, inContainer, false);
        alertTitleView = ((TextView) view.findViewById(R.id.alertTitle));
        alertExpiryView = ((TextView) view.findViewById(R.id.alertExpiry));
        alertBodyView = ((TextView) view.findViewById(R.id.alertBody));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);

        // Each setup step looks its views up through getView(), so it can only run after
        // onCreateView has returned the view.
        setupShareButton();

        setupStorePreview();

        setupAlertAudio();

        // The saved state is passed on so the MapView can restore what it wrote in
        // onSaveInstanceState.
        setupMap(inSavedState);

        // Created here, before onResume calls register; onPause calls unregister on the same
        // instance.
        receiver = new PlaybackReceiver();

        // While mGoogleMap is still null, addOverlay only removes an earlier overlay; the
        // onMapReady callback calls it again once the map exists.
        addOverlay();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView writes its own state into the same bundle that setupMap later hands back to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
        outState.putParcelable("alert", mCustomAlert);
        outState.putParcelable("location", mLocation);
    }

    /* Initialization / Setup. */
    protected void initialize(WDTCustomAlert inAlert, WDTLocation inLocation) {
        // Alert and location are held in fields set here, before the fragment is attached, and
        // kept in the saved state. Later code reads mCustomAlert without a null check in several
        // places.
        mCustomAlert = inAlert;
        mLocation = inLocation;
    }

    private void setupStorePreview() {

        final WDTStorePreviewView previews = (WDTStorePreviewView) getView().findViewById(R.id.storePreview);
        // With all alerts enabled the store preview is hidden and its buy listener cleared;
        // otherwise the preview shows and its buy button opens the store.
        if (WHTFeatureManager.getInstance().areAllAlertsEnabled()) {
            previews.setBuyButtonOnClickListener(null);
            previews.setVisibility(View.GONE);

        } else {
            previews.setVisibility(View.VISIBLE);
            previews.setBuyButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    openStore();
                }
            });
        }
    }

    private void setupMap(Bundle bundle) {
        mMapView = (MapView) getView().findViewById(R.id.mapView);

        // MapView needs its onCreate before getMapAsync, and the other lifecycle calls are
        // forwarded from this fragment's own callbacks.
        mMapView.onCreate(bundle);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap inMap) {
                mGoogleMap = inMap;

                // The swarm manager is given the map here, before addOverlay below asks it for an
                // overlay for the alert's type.
                WDTSwarmManager.getInstance().setMap(getContext(), inMap, null);

                MapsInitializer.initialize(getActivity());

                // Camera
                moveCameraToAlert();

                // Location Marker
                addLocationMarker();

                // Weather Swarm Overlay
                addOverlay();

                // Event polygons and markers are loaded last, after the camera, location marker
                // and overlay are in place.
                loadPolygonAlerts();

                // Google Maps
                final UiSettings uiSettings = mGoogleMap.getUiSettings();
                uiSettings.setRotateGesturesEnabled(false);

                // Don't show maps toolbar
                uiSettings.setMapToolbarEnabled(false);
            }
        });
    }

    /**
     * Picks the first camera target: the alert's bounds center when the bounds are valid, else the
     * location's position, else the fixed fallback coordinates. With valid bounds the camera then
     * fits those bounds once, on the first idle after this move.
     */
    private void moveCameraToAlert() {
        LatLng latLng = null;

        if (mLocation != null) {
            latLng = WDTMapHelper.getLocationPosition(mLocation);
        } else {
            latLng = new LatLng(35.0, -98.6);
        }

        if (mCustomAlert != null) {
            final LatLngBounds bounds = WDTMapHelper.convertBounds(mCustomAlert.getLatLngBounds());
            if (WDTMapHelper.isValid(bounds)) {
                latLng = bounds.getCenter();
                // newLatLngBounds with only a padding needs the map to have been laid out, so the
                // fit waits for the camera to go idle after the first move.
                mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                        // Clearing the listener makes the fit happen once; later pans and zooms do
                        // not snap back to the alert's bounds.
                        mGoogleMap.setOnCameraIdleListener(null);
                    }
                });
            }
        }

        // This always moves to latLng at the screen's zoom first: the alert's bounds center if
        // valid, else the location, else the fallback.
        final CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng) // Sets the center of the map
                .zoom(getMapZoom())        // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    protected float getMapZoom() {
        // The zoom that moveCameraToAlert starts from; subclasses may override it.
        return 8.0f;
    }

    private void addLocationMarker() {
        if (mLocation != null) {
            final LatLng locationCenter = WDTMapHelper.getLocationPosition(mLocation);
            final String name = mLocation.getName();
            // Added only when a location exists, and not kept in the markers list, so
            // clearOverlays leaves it on the map.
            mGoogleMap.addMarker(new MarkerOptions().position(locationCenter).title(name));
        }
    }

    protected void addOverlay() {
        // Does nothing when the alert has no type. Otherwise the previous overlay is removed
        // first, so the calls from onActivityCreated, onMapReady and onResume do not stack
        // overlays.
        if (mCustomAlert.type() != null) {
            removeOverlay();
            if (mGoogleMap != null) {
                final Context context = getContext();
                // The localized radar title is passed to overlayForType along with the alert's
                // type.
                final String radarTitle = context.getString(R.string.radarBaseLayer);
                mSwarmOverlay = WDTSwarmManager.getInstance().overlayForType(mCustomAlert.type(), radarTitle);
            }
        }
    }

    protected void removeOverlay() {
        if (mSwarmOverlay != null) {
            mSwarmOverlay.remove();
            mSwarmOverlay = null;
        }
    }

    /**
     * Waits until the map has loaded, takes a snapshot, draws it onto the fragment view's drawing
     * cache at the map view's position, and shares the combined bitmap with a subject and message.
     */
    private void shareScreenshot() {
        if (mGoogleMap != null) {
            // Once the map is loaded, take a snapshot of it
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(final Bitmap inBitmap) {

                            // Grab a drawing cache, draw onto that bitmap
                            final Bitmap bitmap = WDTBitmapUtils.getDrawingCache(getView());
                            final Canvas canvas = new Canvas(bitmap);
                            final Paint paint = new Paint();

                            // The snapshot is drawn at the MapView's left and top offsets so the
                            // map image lands where the map sits in the view.
                            canvas.drawBitmap(inBitmap, mMapView.getLeft(), mMapView.getTop(), paint);

                            // Get an appropriate message
                            String message = "Alert";
                            // The message stays "Alert" unless the alert has both an expiry and a
                            // name; then it reads "<name> for <location name> until <expiry>", or
                            // omits the location part when there is no location.
                            if (mCustomAlert.expirationDate() != null && mCustomAlert.alertName() != null) {
                                final WDTDateFormatter formatter = new WDTDateFormatter("M/d/yyyy h:mm a z");
                                final String dateString = formatter.stringFromDate(mCustomAlert.expirationDate());

                                if (mLocation != null) {
                                    message = String.format("%s for %s until %s", mCustomAlert.alertName(), mLocation.getName(), dateString);
                                } else {
                                    message = String.format("%s until %s", mCustomAlert.alertName(), dateString);
                                }
                            }

                            final String subject = String.format("%s screenshot", WDTPlatformUtils.getAppName());
                            WDTBitmapUtils.shareScreenshot(getActivity(), bitmap, subject, message);

                            // Clean up the snapshot
                            inBitmap.recycle();
                        }
                    });
                }
            });
        }
    }

    private void openStore() {
        final WHTStoreFragment storeFragment = new WHTStoreFragment();
        // The store fragment is added over fullScreenLayout while this fragment is only hidden,
        // and the back stack entry lets Back return here.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                        R.anim.transition_to_right, R.anim.transition_from_left)
                .add(R.id.fullScreenLayout, storeFragment)
                .hide(this)
                .addToBackStack(null)
                .commit();
    }

    private void setupShareButton() {
        final View shareButton = getView().findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareScreenshot();
            }
        });
    }

    private void setupAlertAudio() {
        // The toggle shows only when alert audio is allowed; otherwise it is hidden and its click
        // listener cleared.
        final boolean audioAllowed = WHTFeatureManager.getInstance().isAlertAudioAllowed();
        alertAudioToggle = ((WDTTriStateToggleButton) getView().findViewById(R.id.playAlertAudio));
        alertAudioToggle.setVisibility(audioAllowed ? View.VISIBLE : View.GONE);
        if (audioAllowed) {
            alertAudioToggle.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(WDTImageToggleButton inToggle, boolean inIsChecked) {
                    onAudioToggled(inToggle, inIsChecked);
                }
            });
        } else {
            alertAudioToggle.setOnClickListener(null);
        }
    }

    /**
     * Checking the toggle speaks the alert text, if it is valid, under a fresh speechId;
     * unchecking pauses that id. When speech completes, the callback resets the toggle's pressed
     * state. Nothing happens without an alert.
     */
    private void onAudioToggled(WDTImageToggleButton inButton, boolean inIsChecked) {
        if (mCustomAlert != null) {
            if (inIsChecked) {
                final String alertText = mCustomAlert.alertText();
                if (WDTStringUtils.isValid(alertText)) {
                    // For example type "X" and identifier 42 give the id "X_42".
                    speechId = String.format("%s_%s", mCustomAlert.type(), mCustomAlert.identifier());
                    WDTTextToSpeech.getInstance().play(alertText, speechId, new WDTTextToSpeech.WDTTextToSpeechCallback() {
                        @Override
                        public void onSpeechCompleted(String inSpeechId) {
                            alertAudioToggle.setPressed(false);
                        }
                    });
                }
            } else {
                WDTTextToSpeech.getInstance().pause(speechId);
            }
        }
    }

    /* Lifecycle. */
    @Override
    public void onPause() {
        super.onPause();
        // The overlay comes off while paused and onResume recreates it through addOverlay.
        removeOverlay();

        mMapView.onPause();

        // No audio buffering updates on pause.
        receiver.unregister();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs each host lifecycle call forwarded to it.
        mMapView.onResume();

        // Listen to audio buffering updates.
        receiver.register();

        // The text is rebuilt on every resume, so the views show the alert's current fields.
        refreshText();
        addOverlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so the MapView can release its resources along with the fragment.
        mMapView.onDestroy();
    }

    private void refreshText() {
        setupTextView();
    }

    private void loadPolygonAlerts() {

        if (WHTFeatureManager.getInstance().arePolygonAlertsAllowed()) {
            WDTDebugUtils.log("Map: Update Ops Overlays");

            // The pending request keeps only a weak reference to the map; if the map has been
            // collected by the time the response arrives, the response is ignored.
            final WeakReference<GoogleMap> mapRef = new WeakReference<>(mGoogleMap);
            WHTCustomEvent.getActiveCustomEventsForOwner(WHTConfigManager.polygonAlertOwner(), new WHTCustomEvent.WHTCustomEventsPolygonsCallback() {
                @Override
                public void onResponse(HashMap<PolygonOptions, WDTCustomEvent> inPolygons, HashMap<MarkerOptions, WDTCustomEvent> inMarkers, ArrayList<WDTCustomEvent> inEvents, ArrayList<WDTCustomAlert> inAlerts) {
                    final GoogleMap map = mapRef.get();
                    if (map != null) {
                        // Clears the previous response's shapes first, so repeated loads do not
                        // duplicate polygons or markers.
                        clearOverlays();

                        if (polygons == null) {
                            polygons = new ArrayList<>();
                        }

                        if (markers == null) {
                            markers = new ArrayList<>();
                        }

                        // Polygons
                        for (PolygonOptions polyOpt : inPolygons.keySet()) {
                            // Make polygons of current alert bigger
                            if (inPolygons.get(polyOpt).getEventId().equals(mCustomAlert.eventId())) {
                                // Polygons whose event id matches this alert's event id get a fill
                                // of their stroke color at 0.4 alpha and a 3.0 stroke; all others
                                // get a 1.0 stroke. The options are changed in place before being
                                // added.
                                polyOpt.fillColor(WDTColorUtils.colorWithAlpha(polyOpt.getStrokeColor(), 0.4f));
                                polyOpt.strokeWidth(3.0f);
                            } else {
                                polyOpt.strokeWidth(1.0f);
                            }
                            final Polygon polygon = map.addPolygon(polyOpt);
                            polygons.add(polygon);
                        }

                        // Markers
                        if (markerEventMap == null) {
                            markerEventMap = new HashMap<>();
                        }
                        for (MarkerOptions mOpt : inMarkers.keySet()) {
                            final Marker marker = map.addMarker(mOpt);
                            markers.add(marker);

                            // Each added marker is mapped to its event, and the map is emptied
                            // along with the markers.
                            markerEventMap.put(marker, inMarkers.get(mOpt));
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes every tracked marker and polygon from the map and empties the lists and the marker
     * map; a collection that was never created is skipped.
     */
    private void clearOverlays() {
        if (markers != null) {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }

        if (polygons != null) {
            for (Polygon polygon : polygons) {
                polygon.remove();
            }
            polygons.clear();
        }

        if (markerEventMap != null) {
            markerEventMap.clear();
        }
    }

    /* Alert Text. */
    protected void setupTextView() {
        String alertText;
        // With no alert text a resource string is shown. Otherwise the subject and text are joined
        // by two line separators: subject "S" and text "T" become "S", a blank line, then "T".
        if (mCustomAlert.alertText() == null) {
            alertText = WDTResourceUtils.getStringById(R.string.getAlertDetailText);
        } else {
            alertText = String.format("%s%s%s%s", mCustomAlert.subject(), WDTStringUtils.LINE_SEPARATOR, WDTStringUtils.LINE_SEPARATOR, mCustomAlert.alertText());
        }

        buildAlertText(alertText);
    }

    protected void buildAlertText(final String inAlertText) {
        // Does nothing unless the alert, the title view and the text are all present. The
        // validated event title fills both the title view and the optional "title" view, and the
        // expiry reads "until " plus a short date, or is empty.
        if (mCustomAlert != null && alertTitleView != null && inAlertText != null) {
            String text = WDTStringUtils.validateText(mCustomAlert.eventTitle());

            final WDTDateFormatter formatter = new WDTDateFormatter("M/d/yy h:mm a");
            final String alertExpiry = mCustomAlert.expirationDate() != null ? String.format("until %s", formatter.stringFromDate(mCustomAlert.expirationDate())) : "";

            alertTitleView.setText(text);
            alertExpiryView.setText(alertExpiry);
            alertBodyView.setText(inAlertText);
            alertBodyView.setContentDescription(contentDescription);
            // Runs after setText because Linkify turns the web URLs in the view's current text
            // into links.
            Linkify.addLinks (alertBodyView, Linkify.WEB_URLS);
            // The layout may lack a "title" view, hence the null check.
            final TextView title = ((TextView) getView().findViewById(R.id.title));
            if (title != null) {
                title.setText(text);
            }
        }
    }

    /* Audio Buffering Receiver. */
    class PlaybackReceiver extends BroadcastReceiver {

        /**
         * Listens for both buffering and seek bar actions on the app-wide LocalBroadcastManager;
         * registration is skipped when there is no app context.
         */
        public void register() {
            final IntentFilter filter = new IntentFilter(WDTAudioPlaybackService.BROADCAST_AUDIO_BUFFERING_ACTION);
            filter.addAction(WDTAudioPlaybackService.BROADCAST_SEEKBAR_ACTION);

            final Context appContext = WDTResourceUtils.appContext();
            if (appContext != null) {
                LocalBroadcastManager.getInstance(appContext)
                        .registerReceiver(this, filter);
            }
        }

        /**
         * Unregisters from the same app-wide manager that register used.
         */
        public void unregister() {
            final Context appContext = WDTResourceUtils.appContext();
            if (appContext != null) {
                LocalBroadcastManager.getInstance(appContext)
                        .unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            final String action = inIntent.getAction();
            // Sends each of the two registered actions to its handler and ignores any other
            // action.
            if (action.equals(WDTAudioPlaybackService.BROADCAST_AUDIO_BUFFERING_ACTION)) {
                handleBuffering(inIntent);
            } else if (action.equals(WDTAudioPlaybackService.BROADCAST_SEEKBAR_ACTION)) {
                handleSeekBar(inIntent);
            }
        }

        private void handleBuffering(final Intent inIntent) {
            // 0 ends buffering, 1 (also the default) shows it as in progress
            final int status = inIntent != null ? inIntent.getIntExtra("data", 1) : 1;
            // A status of 0 clears the toggle's indeterminate state, 1 sets it, and any other
            // value is ignored.
            switch (status) {
                case 0:
                    alertAudioToggle.clearIndeterminate();
                    break;

                case 1:
                    alertAudioToggle.setIndeterminate();
                    break;

                default:
                    break;
            }
        }

        private void handleSeekBar(final Intent inIntent) {
        }

    }
}
