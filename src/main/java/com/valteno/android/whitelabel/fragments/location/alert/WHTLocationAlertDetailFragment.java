/*
 * Shows one alert for one location: title, expiry and body text above a fixed map centred on the
 * location, with a marker and a radar overlay chosen by the alert type. newInstance stores the
 * alert and location and starts an asynchronous detail load. The load's callback fills the text
 * views, and onResume reloads it. The MapView lifecycle is forwarded by hand from the fragment's
 * callbacks. The radar overlay is dropped in onPause and rebuilt in onResume and once the map is
 * ready. A share button composes a screenshot, a store preview appears unless all alerts are
 * enabled, and an audio toggle plays the alert's audio URL or speaks its text. Buffering
 * broadcasts from the playback service switch the toggle's indeterminate state.
 */
package com.valteno.android.whitelabel.fragments.location.alert;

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
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.application.gui.WDTImageToggleButton;
import com.valteno.android.application.gui.WDTTriStateToggleButton;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.location.maps.WDTMapHelper;
import com.valteno.android.media.audio.WDTAudioPlaybackService;
import com.valteno.android.media.audio.WDTTextToSpeech;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.store.WDTStorePreviewView;
import com.valteno.android.whitelabel.store.WHTStoreActivity;

/**
 * Show details for a particular alert for a particular location
 */
public class WHTLocationAlertDetailFragment extends Fragment {
    public static final String TAG = "WDTLocationAlertDetailActivity";

    /**
     * Set only through newInstance and not written to the saved state, so a fragment that Android
     * recreates has both fields null.
     */
    private WDTAlert alert;
    private WDTLocation location;
    private TextView titleView;
    private TextView expiryView;
    private TextView bodyView;

    private MapView mapView;
    /**
     * Null until the getMapAsync callback runs. updateRadarOverlay and shareScreenshot check for
     * that.
     */
    private GoogleMap googleMap;
    /**
     * Holds at most one overlay at a time, because updateRadarOverlay removes the old one before
     * asking for a new one.
     */
    private WDTSwarmOverlay swarmOverlay;
    private WDTTriStateToggleButton playAudioToggle;
    private AlertAudioReceiver alertReceiver;
    /**
     * Holds the "type_identifier" id of the last spoken text, so that pausing targets the same
     * utterance. It stays null until something has been spoken.
     */
    private String speechId;

    /**
     * Returns null when inLocation is null. A null alert is passed through unchanged.
     */
    public static WHTLocationAlertDetailFragment newInstance(WDTAlert inAlert, WDTLocation inLocation) {
        WHTLocationAlertDetailFragment alertDetailFragment = null;
        if (inLocation != null) {
            alertDetailFragment = new WHTLocationAlertDetailFragment();
            // Loading starts before any view exists. updateViews does nothing while getView is
            // null, and onResume loads again once the view is up.
            alertDetailFragment.setAlertData(inAlert, inLocation);
        }
        return alertDetailFragment;
    }

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer,
            Bundle inSavedInstanceState) {

        View view =
                inInflater.inflate(R.layout.fragment_locationalert_detail,
                        inContainer, false);
        titleView = (TextView)view.findViewById(R.id.alertTitle);
        expiryView = (TextView)view.findViewById(R.id.alertExpiry);
        bodyView = (TextView)view.findViewById(R.id.alertBody);
        return view;
    }

    /**
     * Runs after onCreateView, so the setup helpers can find their views through getView.
     */
    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);
        setupShareButton();
        setupPreview();
        setupAudioToggle();
        setupMap(inSavedState);
        // Created here so that the first onResume has a receiver to register.
        alertReceiver = new AlertAudioReceiver();
        // The map callback has usually not run yet, so this mostly just clears an old overlay.
        // onMapReady repeats the call.
        updateRadarOverlay();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // MapView needs its state callbacks forwarded from the host.
        mapView.onSaveInstanceState(outState);
    }

    private void setAlertData(WDTAlert alert, WDTLocation location) {
        this.alert = alert;
        this.location = location;
        loadAlertDetails();
    }

    private void setupPreview() {
        View view = getView();
        WDTStorePreviewView previewView = (WDTStorePreviewView)view.findViewById(R.id.storePreview);
        // When every alert is already enabled, the store preview and its buy button are hidden.
        if (WHTFeatureManager.getInstance().areAllAlertsEnabled()) {
            previewView.setBuyButtonOnClickListener(null);
            previewView.setVisibility(View.GONE);
        } else {
            previewView.setVisibility(View.VISIBLE);
            previewView.setBuyButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    launchStore();
                }
            });
        }
    }

    private void setupMap(Bundle savedInstanceState) {

        mapView = (MapView)getView().findViewById(R.id.mapView);
        // MapView must receive onCreate before getMapAsync is used.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap inMap) {
                googleMap = inMap;
                // The swarm manager gets the map before updateRadarOverlay asks it for an overlay.
                WDTSwarmManager.getInstance().setMap(getContext(), googleMap, null);
                MapsInitializer.initialize(WHTLocationAlertDetailFragment.this.getActivity());
                moveCameraToLocation();
                addLocationMarker();
                updateRadarOverlay();
                UiSettings uiSettings = googleMap.getUiSettings();
                // All gestures and controls are off, so the map stays fixed on the location at
                // zoom 8.
                uiSettings.setScrollGesturesEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setZoomGesturesEnabled(false);
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setMapToolbarEnabled(false);
            }
        });
    }

    private void moveCameraToLocation() {
        // location is non-null here, because newInstance only builds a fragment when it has one.
        LatLng locationPosition = WDTMapHelper.getLocationPosition(location);
        CameraPosition position = new CameraPosition.Builder()
                .target(locationPosition)
                .zoom(8.0F)
                .build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    private void addLocationMarker() {
        LatLng locationPosition = WDTMapHelper.getLocationPosition(location);
        String name = location.getName();

        googleMap.addMarker(new MarkerOptions()
                .position(locationPosition)
                .title(name));
    }

    private void updateRadarOverlay() {
        // Nothing happens without an alert type. Without a map, the old overlay is removed but no
        // new one is made.
        if (alert != null && alert.type() != null) {
            removeRadarOverlay();
            if (googleMap != null) {
                String overlayLabel = getContext().getString(R.string.radarBaseLayer);
                swarmOverlay = WDTSwarmManager.getInstance().overlayForType(alert.type(), overlayLabel);
            }
        }
    }

    private void removeRadarOverlay() {
        if (swarmOverlay != null) {
            swarmOverlay.remove();
            swarmOverlay = null;
        }
    }

    private void shareScreenshot() {
        if (googleMap != null) {
            // The snapshot is taken only after the map has loaded, so the image shows the rendered
            // map.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap inBitmap) {
                            // The map snapshot is painted onto a capture of the whole fragment
                            // view, at the MapView's left and top offsets, so the map appears
                            // where it sits on screen.
                            Bitmap fullScreenshot = WDTBitmapUtils.getDrawingCache(getView());
                            Canvas canvas = new Canvas(fullScreenshot);
                            canvas.drawBitmap(inBitmap,
                                    mapView.getLeft(), mapView.getTop(), new Paint());
                            String alertSubject = "Alert";
                            // The subject stays "Alert" unless both name and expiry exist. It then
                            // reads "<alert name> for <location name> until <date in M/d/yyyy h:mm
                            // a z>".
                            if (alert.expirationDate() != null && alert.alertName() != null) {
                                WDTDateFormatter dateFormatter = new WDTDateFormatter("M/d/yyyy h:mm a z");
                                String expirationDate = dateFormatter.stringFromDate(alert.expirationDate());
                                alertSubject = String.format("%s for %s until %s",
                                        alert.alertName(), location.getName(), expirationDate);
                            }
                            String shareTitle = String.format("%s screenshot", WDTPlatformUtils.getAppName());
                            WDTBitmapUtils.shareScreenshot(getActivity(),
                                    fullScreenshot, shareTitle, alertSubject);
                            // The map snapshot's pixels have already been copied into
                            // fullScreenshot, so only the composed bitmap is still needed.
                            inBitmap.recycle();
                        }
                    });
                }
            });
        }
    }

    private void launchStore() {
        WDTIntentUtils.launchActivity(getActivity(), WHTStoreActivity.class, null, 0x00020000);
    }

    private void setupShareButton() {
        View view = getView();
        View shareButton = view.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                shareScreenshot();
            }
        });
    }

    private void setupAudioToggle() {
        boolean alertAudioEnabled = WHTFeatureManager.getInstance().isAlertAudioAllowed();
        View view = getView();
        playAudioToggle = (WDTTriStateToggleButton)view.findViewById(R.id.playAlertAudio);
        // When alert audio is not allowed, the toggle is hidden and gets no checked listener.
        playAudioToggle.setVisibility(alertAudioEnabled ? View.VISIBLE : View.GONE);
        if (alertAudioEnabled) {
            playAudioToggle.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(WDTImageToggleButton inToggle, boolean newState) {
                    onAudioToggled(inToggle, newState);
                }
            });
        } else {
            playAudioToggle.setOnClickListener(null);
        }
    }

    /**
     * Turning the toggle on plays the alert's audio through the playback service, whose buffering
     * broadcasts AlertAudioReceiver shows, or else speaks the alert text if it is valid. Turning it
     * off pauses both; speechId is null if nothing has been spoken yet.
     */
    private void onAudioToggled(WDTImageToggleButton inToggle, boolean newState) {
        if (alert != null) {
            if (newState) {
                String speakableText = alert.speakableText();
                // An audio URL takes priority. Text-to-speech is used only without one and only
                // for valid speakable text.
                if (alert.audioUrl() != null) {
                    WDTAudioPlaybackService.start();
                    WDTAudioPlaybackService.setupUrl(alert.audioUrl().toString());
                } else if (WDTStringUtils.isValid(speakableText)) {
                    speechId = String.format("%s_%s", alert.type(), alert.identifier());
                    WDTTextToSpeech.getInstance().play(speakableText, speechId, new WDTTextToSpeech.WDTTextToSpeechCallback() {
                        @Override
                        public void onSpeechCompleted(String inSpeechId) {
                            // Resets the toggle's pressed look when the speech finishes by itself.
                            playAudioToggle.setPressed(false);
                        }
                    });
                }
            } else {
                // Both players are paused whichever one was started. speechId may still be null
                // here.
                WDTAudioPlaybackService.pauseMedia();
                WDTTextToSpeech.getInstance().pause(speechId);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The overlay is rebuilt by updateRadarOverlay in onResume.
        removeRadarOverlay();
        mapView.onPause();
        // Paired with register in onResume, so no buffering updates reach the toggle while paused.
        alertReceiver.unregister();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        alertReceiver.register();
        // The details are reloaded on every resume, and the callback refreshes the text views.
        loadAlertDetails();
        updateRadarOverlay();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView belongs to the view hierarchy, so it is destroyed together with the view,
        // not with the fragment.
        mapView.onDestroy();
    }

    private void loadAlertDetails() {
        // The callback can arrive before onCreateView or after onDestroyView. updateViews checks
        // for a view.
        alert.loadDetails(new WDTAlert.WDTAlertCallback() {
            @Override
            public void onDetailsLoaded(WDTAlert inAlert) {
                handleDetailsLoaded();
            }
        });
    }

    private void handleDetailsLoaded() {
        updateViews();
    }

    /**
     * A missing alert text falls back to a string resource, and a missing name or expiry shows as
     * empty. The expiry reads "until" followed by a M/d/yy h:mm a time.
     */
    private void updateViews() {
        View view = getView();
        // Does nothing before the view is created or after it is destroyed, and does nothing
        // without an alert.
        if (alert != null && view != null) {
            String text = alert.alertText();
            if (text == null) {
                text = getContext().getString(R.string.getAlertDetailText);
            }
            String title = alert.alertName();
            if (title == null) {
                title = "";
            }
            String expirationString = "";
            if (alert.expirationDate() != null) {
                WDTDateFormatter localFormatter = new WDTDateFormatter("M/d/yy h:mm a");
                String expiresOn = localFormatter.stringFromDate(alert.expirationDate());
                expirationString = String.format("until %s", expiresOn);
            }
            titleView.setText(title);
            expiryView.setText(expirationString);
            bodyView.setText(text);
            bodyView.setContentDescription(alert.speakableText());

            // The layout may or may not contain a view with id title. It is filled only when
            // present.
            TextView titleTextView = (TextView)view.findViewById(R.id.title);
            if (titleTextView != null) {
                titleTextView.setText(title);
            }
        }
    }

    /**
     * A non-static inner class, so it can reach the fragment's playAudioToggle.
     */
    class AlertAudioReceiver extends BroadcastReceiver {

        public void register() {
            IntentFilter filter = new IntentFilter(WDTAudioPlaybackService.BROADCAST_AUDIO_BUFFERING_ACTION);
            filter.addAction(WDTAudioPlaybackService.BROADCAST_SEEKBAR_ACTION);
            // Register and unregister both use the application context, so they address the same
            // LocalBroadcastManager. Both are skipped when that context is null.
            Context context = WDTResourceUtils.appContext();
            if (context != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(
                        this, filter);
            }
        }

        public void unregister() {
            Context context = WDTResourceUtils.appContext();
            if (context != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String intentAction = inIntent.getAction();
            if (intentAction.equals(WDTAudioPlaybackService.BROADCAST_AUDIO_BUFFERING_ACTION)) {
                handleBufferingIntent(inIntent);
            } else if (intentAction.equals(WDTAudioPlaybackService.BROADCAST_SEEKBAR_ACTION)) {
                handleSeekbarIntent(inIntent);
            }
        }

        private void handleBufferingIntent(Intent inIntent) {
            // A missing intent or extra counts as 1, which shows the toggle as indeterminate.
            // Values other than 0 and 1 are ignored.
            int bufferingState = inIntent != null ? inIntent.getIntExtra("data", 1) : 1;
            switch (bufferingState) {
                case 0:
                    playAudioToggle.clearIndeterminate();
                    break;
                case 1:
                    playAudioToggle.setIndeterminate();
                    break;
            }
        }

        private void handleSeekbarIntent(Intent inIntent) {

        }

    }
}
