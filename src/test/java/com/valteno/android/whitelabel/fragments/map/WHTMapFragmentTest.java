/*
 * Drives the radar map screen of the main activity under Robolectric, against one local StubServer
 * shared by the whole class. The server answers the push API, the forecast, reporters' photos and
 * lightning, and its base URL reaches the app through a system property. Each test opens the map
 * from the sidebar's Radar row, starting the app first if needed, and waits until the Google map
 * and the swarm overlay exist. It then checks tiles, markers, polygons, dialogs, permissions,
 * sharing or a detail activity. Prefs for the map and the pack are cleared before each test. The
 * waitFor and idle helpers advance the main looper in 100 ms steps with short real sleeps, so
 * network threads can post back.
 */
package com.valteno.android.whitelabel.fragments.map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.sun.net.httpserver.HttpExchange;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.location.maps.WDTSwarmMapFragment;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.store.events.WDTEventStoreQueryPurchasesCompleted;
import com.valteno.android.utils.WDTCryptoUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.customAlert.WHTCustomAlertDetailActivity;
import com.valteno.android.whitelabel.fragments.location.heavyRain.WHTHeavyRainAlertDetailActivity;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaViewerFragment;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import stubs.server.PushApiHandler;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar map screen as the app joins it: the sidebar's "Radar" item builds WHTMapFragment on the
 * maps stand-in, and the overlays and reports read their feeds from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class WHTMapFragmentTest {
    private static StubServer server;
    /**
     * Set by startApp. While it is still null, openMap starts the app first.
     */
    private WHTMainActivity activity;
    private ActivityController<WHTMainActivity> controller;
    /**
     * In LatLng.toString form, the form markerPositions collects, so the sets can be compared
     * directly.
     */
    private static final List<String> STORM_REPORTS = Arrays.asList("lat/lng: (35.4,-97.4)", "lat/lng: (35.5,-97.6)");
    /**
     * The pref key that marks the essentials pack bought: the product id passed through
     * WDTCryptoUtils.encryptMD5. clearPrefs removes it and buyEssentialsPack sets it.
     */
    private static final String ESSENTIALS_PACK_KEY = WDTCryptoUtils.encryptMD5("com.valteno.android.whitelabel.prod.essentialspack");

    /** One server for the class: the push stand-in keeps the device that the app registers once. */
    @BeforeClass
    public static void startServer() {
        server = StubServer.start(new File("src/test/resources/server"));
        // The push API stand-in, with the ops owner's custom events (a flood area) added here
        final PushApiHandler push = new PushApiHandler();
        server.handle("/mobile.api.push-service.example/v3/", exchange -> {
            // Only the ops owner's custom-event path gets the fixed flood event. Every other push
            // path goes to the one PushApiHandler, which lasts for the class.
            if (exchange.getRequestURI().getPath().endsWith("/custom_events/ops")) {
                // The flood ring lists four points, the last closing on the first, which the
                // hazards test counts as 4. Its expiry lies far ahead, and its colour is blue.
                respond(exchange, "{\"events\":[{\"id\":\"ev-1\",\"title\":\"Flood warning\",\"expireTime\":\"2099-01-01T00:00:00Z\","
                        + "\"eventType\":{\"type\":\"FLOOD\",\"title\":\"Flood\"},\"alertType\":{\"type\":\"FLOOD\",\"owner\":{\"owner\":\"ops\"}},"
                        + "\"owner\":{\"owner\":\"ops\"},\"eventData\":{\"display_name\":\"Flood warning\",\"color\":\"#0000FF\"},"
                        + "\"eventGeometry\":{\"geometryType\":\"POLYGON\",\"geoJSON\":{\"type\":\"FeatureCollection\",\"features\":[{"
                        + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[-97.6,35.3],[-97.4,35.3],[-97.4,35.5],[-97.6,35.3]]]},"
                        + "\"properties\":{\"geometryMBR\":{\"type\":\"Polygon\",\"coordinates\":[[[-97.6,35.3],[-97.4,35.5]]]}}}]}}}]}");
            } else {
                push.handle(exchange);
            }
        });
        // The Location screen under the map shows the start's sample forecast for the device's place
        server.handle("/weather.example/feeds/mobile/mega2.php", exchange -> respond(exchange,
                new String(Files.readAllBytes(Paths.get("stubs/data/weather.example/feeds/mobile/mega2.php")), StandardCharsets.UTF_8)));
        // Reporters' photos, one of them taken an hour ago and placed, one of yesterday
        server.handle("/api.celljournalist.com/", exchange -> respond(exchange, "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + socialReport("Wall cloud", 1, "<location latitude=\"35.34\" longitude=\"-97.49\"/>")
                + socialReport("Hail", 30, "<location latitude=\"35.1\" longitude=\"-97.1\"/>")
                + socialReport("Rainbow", 1, "") + "</channel></rss>"));
        // Strikes in every map tile asked for: one five minutes ago, one of an hour ago
        server.handle("/weather.example/feeds/mobile/lightning", exchange -> respond(exchange, "{\"features\":["
                + strike(35.2, -97.3, 5) + "," + strike(35.6, -97.8, 60) + "]}"));
        // Set only after every handler is registered. stopServer clears it before the server
        // stops.
        System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(WDTServerSetting.PROPERTY);
        server.stop();
    }

    /** The prefs outlive each test's app in this JVM: the map's settings and the purchase start unset. */
    @Before
    public void clearPrefs() {
        // Includes the Radar-suffixed camera keys, so each test's map opens on its default view
        // rather than on where the last test left it.
        for (String key : new String[] {"showStormReports", "showSocialWeatherReports", "showLightning", "iMapBaseLayer", "mapType",
                "mapSevereOvlyProductRadar", "mapCenterLatv2Radar", "mapCenterLonv2Radar", "mapZoomv2Radar", ESSENTIALS_PACK_KEY}) {
            WDTPrefs.removeKey(key);
        }
        // Committed synchronously, so the removals are done before the app reads its prefs.
        WDTPrefs.commitSynchronously();
    }

    @Test
    public void mapShowsRadarFramesTimestampAndLocationsAndKeepsCameraWhenHidden() throws Exception {
        startApp();
        WDTLocation norman = new WDTLocation("Norman", 35.22, -97.44);
        WDTLocationManager.getInstance().addLocation(norman, null);
        // Waits until the location is stored, so the map draws its marker when it opens.
        waitFor(() -> WDTLocationManager.getInstance().getStaticLocationsCount() == 1);
        final WHTMapFragment map = openMap();
        final TextView timeStamp = (TextView) map.getView().findViewById(R.id.timeStamp);
        waitFor(() -> timeStamp.getText().length() > 0);

        // The latest valid frame of the radar layer, with its tiles
        assertEquals("10:20 AM", timeStamp.getText().toString());
        // Tile x 3, y 6 at zoom 4 appear in the path as zoom/x/y after the layer name and the
        // frame time.
        assertTrue(tileUrl(map).endsWith("/weather-tiles.example/swarmweb/tile/lowaltradarcontours/2026-12-16T10:20:00/4/3/6.png"));
        assertTrue(markerPositions(map).contains("lat/lng: (35.22,-97.44)"));
        // The animate button plays the radar's frames (three are valid), here from the tiles around (32, -101.25)
        map.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.0, -101.25), 4));
        idle();
        map.getView().findViewById(R.id.animateButton).performClick();
        // The wait ends once all three valid frames are loaded and the stamp shows the earliest,
        // 10:00 AM, twenty minutes before the latest frame.
        waitFor(() -> map.mSwarmOverlay.getNumAvailableFrames() == 3 && "10:00 AM".equals(timeStamp.getText().toString()));
        assertEquals(3, map.mSwarmOverlay.getNumAvailableFrames());
        assertEquals("10:00 AM", timeStamp.getText().toString());
        // The app keeps its locations for the next tests, which start on the Location screen
        WDTLocationManager.getInstance().removeLocation(norman, null);
        // Removed so the location list is empty again for later tests.
        waitFor(() -> WDTLocationManager.getInstance().getStaticLocationsCount() == 0);

        map.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40, -100), 5));
        // Hidden and shown again, as the sidebar does when another item is chosen and then this one
        activity.getSupportFragmentManager().beginTransaction().hide(map).commitNow();
        // Hiding the fragment saves its camera to prefs under its instance key, so latitude 40 can
        // be read back before it is shown again.
        assertEquals(40, WDTPrefs.doubleForKey(map.getInstanceKey("mapCenterLatv2")), 0.001);
        activity.getSupportFragmentManager().beginTransaction().show(map).commitNow();
        // Shown again, the map and overlay are waited for. The camera returns at latitude 40 and
        // zoom 5 from the saved values.
        waitFor(() -> map.mGoogleMap != null && map.mSwarmOverlay != null);
        assertNotNull(map.mSwarmOverlay);
        assertEquals(40, map.mGoogleMap.getCameraPosition().target.latitude, 0.001);
        assertEquals(5, map.mGoogleMap.getCameraPosition().zoom, 0.001);
    }

    @Test
    public void settingsDialogOpensOnTheCurrentLayersAndSwitchesToCloudsAndSatellite() throws Exception {
        final WHTMapFragment map = openMap();
        map.getView().findViewById(R.id.infoButton).performClick();
        idle();
        // Found by tag after idle has run the transaction that adds the dialog.
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("mapSettingsDialog").getView();

        // Opening shows the current choices and changes nothing
        assertEquals(R.id.radar, ((RadioGroup) dialog.findViewById(R.id.segmentWeatherLayer)).getCheckedRadioButtonId());
        assertEquals(R.id.standard, ((RadioGroup) dialog.findViewById(R.id.segmentBaseMap)).getCheckedRadioButtonId());
        // Still null: opening the dialog wrote no base layer.
        assertNull(WDTPrefs.stringForKey("iMapBaseLayer"));

        dialog.findViewById(R.id.clouds).performClick();
        dialog.findViewById(R.id.satellite).performClick();
        dialog.findViewById(R.id.checkboxStormReports).performClick();
        // Changing the layer replaces the tile overlay, so the wait holds until a new one is
        // present.
        waitFor(() -> !map.mGoogleMap.getTileOverlays().isEmpty());
        // Clouds on a satellite base give the irsatellitegrid layer and the hybrid map type,
        // stored in prefs and applied to the map.
        assertEquals("irsatellitegrid", WDTPrefs.stringForKey("iMapBaseLayer"));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, WDTPrefs.integerForKeyWithDefault("mapType", 0));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mGoogleMap.getMapType());
        assertTrue(WDTPrefs.booleanForKey("showStormReports"));
        // The clouds layer's latest frame is five minutes earlier than the radar layer's.
        assertTrue(tileUrl(map).contains("/irsatellitegrid/2026-12-16T10:15:00/"));
    }

    @Test
    public void layersPanelChangesTheOverlayGroupAndItsLegend() throws Exception {
        // Bought first, since the layers button must be visible for the panel to open.
        buyEssentialsPack();
        final WHTMapFragment map = openMap();
        View layersButton = map.getView().findViewById(R.id.layersButton);
        assertEquals(View.VISIBLE, layersButton.getVisibility());
        layersButton.performClick();
        idle();

        WHTWeatherOverlaysListView list = (WHTWeatherOverlaysListView) map.getView().findViewById(R.id.weatherOverlaysList);
        // The position is looked up by product id, so the test does not depend on where the group
        // sits in the list.
        int position = list.productIds.indexOf("stormandtornadoes");
        assertEquals("Storms and Tornadoes", list.getAdapter().getItem(position));
        // With a null view, performItemClick calls the list's item listener, passing the position
        // as both position and id.
        list.performItemClick(null, position, position);
        waitFor(() -> !map.mGoogleMap.getTileOverlays().isEmpty() && tileUrl(map).contains("stormandtornadoes"));
        // The chosen group is joined to the radar layer with a comma in the tile path.
        assertTrue(tileUrl(map).contains("/lowaltradarcontours,stormandtornadoes/2026-12-16T10:20:00/"));
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.overlayLegend).getVisibility());
        assertNotNull(((ImageView) map.getView().findViewById(R.id.overlayLegend_colors)).getDrawable());
    }

    @Test
    public void locateAsksForLocationThenCentresOnTheCurrentLocation() throws Exception {
        // The device position is set before the map opens, so the locate button centres on it.
        WHTHost.device(36.15, -95.99);
        final WHTMapFragment map = openMap();
        // Not yet allowed: the button asks
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.getView().findViewById(R.id.locateButton).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is handed to the activity directly, with request code 70.
        activity.onRequestPermissionsResult(70, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(36.15, map.mGoogleMap.getCameraPosition().target.latitude, 0.001);
        assertEquals(-95.99, map.mGoogleMap.getCameraPosition().target.longitude, 0.001);
        // Centred on the device at zoom 10.
        assertEquals(10, map.mGoogleMap.getCameraPosition().zoom, 0.001);
    }

    @Test
    public void shareSendsASnapshotOfTheRadar() throws Exception {
        // The file provider keeps its roots in a static of this JVM, from an earlier test's app
        WHTHost.forgetFileProviderRoots();
        final WHTMapFragment map = openMap();
        map.getView().findViewById(R.id.shareButton).performClick();
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the first started intent. That intent wraps
        // the send intent under EXTRA_INTENT.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(WDTPlatformUtils.getAppName() + " screenshot", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Current radar from " + WDTPlatformUtils.getAppName() + ".", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stormReportsOfTheFeedShowAsMarkers() throws Exception {
        startApp();
        WDTPrefs.setBooleanForKey(true, "showStormReports");
        // Saved before the map opens, so the reports layer is on from the start.
        WDTPrefs.synchronize();
        final WHTMapFragment map = openMap();
        // Zoomed in far enough that the two reports near Oklahoma City are not clustered
        map.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.45, -97.5), 10));
        waitFor(() -> markerPositions(map).containsAll(STORM_REPORTS));
        assertTrue(markerPositions(map).containsAll(STORM_REPORTS));
    }

    @Test
    public void socialReportsOfTheLastDayShowAsMarkersAndATapOpensTheViewer() throws Exception {
        startApp();
        WDTPrefs.setBooleanForKey(true, "showSocialWeatherReports");
        WDTPrefs.synchronize();
        final WHTMapFragment map = openMap();
        waitFor(() -> markerPositions(map).contains("lat/lng: (35.34,-97.49)"));
        // The report from 30 hours ago falls outside the last day and gets no marker.
        assertFalse(markerPositions(map).contains("lat/lng: (35.1,-97.1)"));

        Marker report = null;
        // Keeps the last marker at the placed report's position. It stays null if none matches.
        for (Marker marker : map.mGoogleMap.getMarkers()) {
            report = "lat/lng: (35.34,-97.49)".equals(marker.getPosition().toString()) ? marker : report;
        }
        // Called directly, as the info window click listener would be.
        map.onInfoWindowClick(report);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout) instanceof WHTMediaViewerFragment);
    }

    @Test
    public void lightningStrikesOfTheLastHalfHourShowAsMarkers() throws Exception {
        buyEssentialsPack();
        final WHTMapFragment map = openMap();
        final TextView timeStamp = (TextView) map.getView().findViewById(R.id.timeStamp);
        waitFor(() -> timeStamp.getText().length() > 0);
        // Turned on once the radar shows its latest frame, the strikes are those before now
        map.getView().findViewById(R.id.infoButton).performClick();
        idle();
        activity.getSupportFragmentManager().findFragmentByTag("mapSettingsDialog").getView().findViewById(R.id.checkboxLightning).performClick();
        // The checkbox writes the pref at once, before any strike marker is drawn.
        assertTrue(WDTPrefs.booleanForKey("showLightning"));
        waitFor(() -> markerPositions(map).contains("lat/lng: (35.2,-97.3)"));
        idle();
        assertTrue(markerPositions(map).contains("lat/lng: (35.2,-97.3)"));
        // The strike from 60 minutes ago is older than the half hour and is not drawn.
        assertFalse(markerPositions(map).contains("lat/lng: (35.6,-97.8)"));

        // Low memory drops the strike markers, not the radar overlay
        map.onLowMemory();
        assertFalse(markerPositions(map).contains("lat/lng: (35.2,-97.3)"));
        // The one radar tile overlay stays after the strike markers are dropped.
        assertEquals(1, map.mGoogleMap.getTileOverlays().size());
    }

    @Test
    public void hazardPolygonsOfTheOpsOwnerShowWithTheHazardsGroupAndAMarkerTapOpensTheAlert() throws Exception {
        buyEssentialsPack();
        final WHTMapFragment map = openMap();
        map.getView().findViewById(R.id.layersButton).performClick();
        WHTWeatherOverlaysListView list = (WHTWeatherOverlaysListView) map.getView().findViewById(R.id.weatherOverlaysList);
        // Index 1 of the overlay list is the hazards group.
        assertEquals("wxopshazards", list.productIdForIndex(1));
        list.performItemClick(null, 1, 1);
        waitFor(() -> !map.mGoogleMap.getPolygons().isEmpty());
        // The polygon keeps the four points the server's ring lists.
        assertEquals(4, map.mGoogleMap.getPolygons().get(0).getPoints().size());
        Marker marker = null;
        for (Marker each : map.mGoogleMap.getMarkers()) {
            marker = "Flood warning".equals(each.getTitle()) ? each : marker;
        }

        map.onInfoWindowClick(marker);
        Intent detail = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WHTCustomAlertDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The intent carries the custom alert parcel under "alert", with the event id the server
        // sent.
        assertEquals("ev-1", ((WDTCustomAlert) detail.getParcelableExtra("alert")).eventId());

        // The detail's map takes the shared swarm manager; after Back, a layer chosen on the radar shows there.
        controller.pause();
        ActivityController<WHTCustomAlertDetailActivity> alert = Robolectric.buildActivity(WHTCustomAlertDetailActivity.class, detail).setup().visible();
        final GoogleMap[] alertMap = new GoogleMap[1];
        ((MapView) alert.get().findViewById(R.id.mapView)).getMapAsync(inMap -> alertMap[0] = inMap);
        waitFor(() -> alertMap[0] != null);
        alert.pause().stop().destroy();
        controller.resume();
        int winter = list.productIds.indexOf("winter");
        list.performItemClick(null, winter, winter);
        // The wait holds until the overlay is rebuilt with the winter group joined to the radar
        // layer.
        waitFor(() -> !map.mGoogleMap.getTileOverlays().isEmpty() && tileUrl(map).contains(",winter/"));
        assertTrue(tileUrl(map).contains("/lowaltradarcontours,winter/"));
    }

    @Test
    public void heavyRainDetailOpensTheMapOnTheAlertsLocation() throws Exception {
        // The service is created by hand, as in startApp, before the detail builds its map.
        Robolectric.buildService(WDTApplicationStateService.class).create();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WHTHeavyRainAlertDetailActivity.class);
        intent.putExtra(WHTHeavyRainAlertDetailActivity.KEY_LOCATION, (Parcelable) new WDTLocation("Tulsa", 36.15, -95.99));
        FragmentActivity detail = Robolectric.buildActivity(WHTHeavyRainAlertDetailActivity.class, intent).setup().visible().get();
        // The detail hosts a WHTMapFragment in fragmentContainer, which opens on the alert's
        // location at zoom 8.
        final WHTMapFragment map = (WHTMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        waitFor(() -> map.mGoogleMap != null && map.mSwarmOverlay != null);
        assertEquals(36.15, map.mGoogleMap.getCameraPosition().target.latitude, 0.001);
        assertEquals(-95.99, map.mGoogleMap.getCameraPosition().target.longitude, 0.001);
        assertEquals(8, map.mGoogleMap.getCameraPosition().zoom, 0.001);
    }

    @Test
    public void forecastsSmallMapOpensTheMapFullScreenOnItsLocation() throws Exception {
        WHTHost.device(35.47, -97.52);
        startApp();
        final WDTSwarmMapFragment[] small = new WDTSwarmMapFragment[1];
        // The search walks child fragment managers, since the small map sits inside the Location
        // screen. A width above 0 means layout has run, so the touch below lands inside the view.
        waitFor(() -> (small[0] = findSwarmMap(activity.getSupportFragmentManager())) != null && small[0].getView().getWidth() > 0);
        // The small map holds the swarm's contour overlay and one marker at the location
        final GoogleMap[] smallMap = new GoogleMap[1];
        small[0].getMapAsync(inMap -> smallMap[0] = inMap);
        waitFor(() -> smallMap[0] != null && !smallMap[0].getTileOverlays().isEmpty());
        assertEquals(1, smallMap[0].getTileOverlays().size());
        // The location the small map was given, read back from its arguments.
        WDTLocation shown = small[0].getArguments().getParcelable("location");
        assertEquals(1, smallMap[0].getMarkers().size());
        assertEquals(shown.getLatitude(), smallMap[0].getMarkers().get(0).getPosition().latitude, 0.01);
        assertEquals(shown.getLongitude(), smallMap[0].getMarkers().get(0).getPosition().longitude, 0.01);
        View view = small[0].getView();
        // A down and an up 10 ms apart at the view's centre make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        idle();

        final WHTMapFragment map = (WHTMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout);
        waitFor(() -> map.mGoogleMap != null && map.mSwarmOverlay != null);
        assertEquals(shown.getLatitude(), map.mGoogleMap.getCameraPosition().target.latitude, 0.01);
        assertEquals(shown.getLongitude(), map.mGoogleMap.getCameraPosition().target.longitude, 0.01);
        // The full-screen map opens on the small map's location at the small map's zoom.
        assertEquals(small[0].mapZoom(), map.mGoogleMap.getCameraPosition().zoom, 0.001);
    }

    /**
     * Builds the main activity through setup and visible, and keeps the controller so tests can
     * pause and resume it.
     */
    private void startApp() throws InterruptedException {
        // Android creates the service that the app binds to know it is in the foreground
        Robolectric.buildService(WDTApplicationStateService.class).create();
        controller = Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        activity = controller.get();
        idle();
    }

    /**
     * Starts the app if needed, taps the Radar row, and waits until a WHTMapFragment has both its
     * map and its swarm overlay. The wait can end unmet, so the assertion fails the test then.
     */
    private WHTMapFragment openMap() throws InterruptedException {
        if (activity == null) {
            startApp();
        }
        clickSidebarItem("Radar");
        final WHTMapFragment[] map = new WHTMapFragment[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WHTMapFragment) {
                    map[0] = (WHTMapFragment) fragment;
                }
            }
            return map[0] != null && map[0].mGoogleMap != null && map[0].mSwarmOverlay != null;
        });
        assertNotNull(map[0]);
        return map[0];
    }

    /**
     * Builds each row fresh from the sidebar's adapter and clicks the first whose label matches
     * exactly. Rows without a label are skipped, and no match fails the test.
     */
    private void clickSidebarItem(String inTitle) throws InterruptedException {
        ListView sidebar = findList(activity.getWindow().getDecorView());
        ListAdapter adapter = sidebar.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, sidebar);
            TextView label = (TextView) row.findViewById(R.id.label);
            if (label != null && inTitle.equals(label.getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no sidebar item " + inTitle);
    }

    /**
     * Depth-first through added fragments and their child managers. The found == null check stops
     * the search at the first match.
     */
    private static WDTSwarmMapFragment findSwarmMap(FragmentManager inFragments) {
        WDTSwarmMapFragment found = null;
        for (Fragment fragment : inFragments.getFragments()) {
            if (found == null && fragment.isAdded()) {
                found = (fragment instanceof WDTSwarmMapFragment) ? (WDTSwarmMapFragment) fragment : findSwarmMap(fragment.getChildFragmentManager());
            }
        }
        return found;
    }

    /**
     * An RSS item dated in GMT, inHoursAgo × 3,600,000 ms before now. For example, 30 gives a time
     * 108,000,000 ms back. inLocation is inserted as given, so an empty string leaves the item
     * unplaced.
     */
    private static String socialReport(String inTitle, int inHoursAgo, String inLocation) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "<item><title>" + inTitle + "</title><description>" + inTitle + "</description><pubDate>"
                + rfc822.format(new Date(System.currentTimeMillis() - inHoursAgo * 3600000L)) + "</pubDate>" + inLocation
                + "<media:content url=\"https://api.celljournalist.com/media/1.jpg\" medium=\"image\" type=\"primaryimage\"/></item>";
    }

    /**
     * Coordinates are written longitude first, as GeoJSON orders them. The timestamp is
     * inMinutesAgo × 60000 ms before now, in UTC.
     */
    private static String strike(double inLatitude, double inLongitude, int inMinutesAgo) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"geometry\":{\"coordinates\":[" + inLongitude + "," + inLatitude + "]},\"properties\":{\"timestamp\":\""
                + utc.format(new Date(System.currentTimeMillis() - inMinutesAgo * 60000L)) + "\",\"location\":\"" + inLatitude + "\",\"type\":\"ground\"}}";
    }

    /**
     * Sends a 200 with the exact byte length of the UTF-8 body, then closes the exchange.
     */
    private static void respond(HttpExchange inExchange, String inBody) throws IOException {
        byte[] body = inBody.getBytes(StandardCharsets.UTF_8);
        inExchange.sendResponseHeaders(200, body.length);
        inExchange.getResponseBody().write(body);
        inExchange.close();
    }

    /**
     * A TreeSet of the markers' LatLng texts, so duplicates count once and the set prints sorted
     * in failure messages.
     */
    private static Set<String> markerPositions(WHTMapFragment inMap) {
        Set<String> positions = new TreeSet<>();
        for (Marker marker : inMap.mGoogleMap.getMarkers()) {
            positions.add(marker.getPosition().toString());
        }
        return positions;
    }

    /**
     * Reads the URL the first tile overlay gives for x 3, y 6 at zoom 4.
     */
    private static String tileUrl(WHTMapFragment inMap) {
        return ((UrlTileProvider) inMap.mGoogleMap.getTileOverlays().get(0).getTileProvider()).getTileUrl(3, 6, 4).toString();
    }

    /** The store stand-in answers unpaid; a test alone marks the essentials pack bought. */
    private static void buyEssentialsPack() throws InterruptedException {
        // Committed before the purchase event is posted, so anything that rereads purchases on
        // that event finds the key set.
        WDTPrefs.setBooleanForKey(true, ESSENTIALS_PACK_KEY);
        WDTPrefs.commitSynchronously();
        WDTEventStoreQueryPurchasesCompleted.postEvent();
        idle();
    }

    /**
     * Depth-first from the decor view to the sidebar list. It returns null when no view matches.
     */
    private static ListView findList(View inView) {
        if (inView instanceof com.valteno.android.whitelabel.interfaces.sidebar.WHTSidebarListView) {
            return (ListView) inView;
        }
        if (inView instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) inView).getChildCount(); i++) {
                ListView list = findList(((android.view.ViewGroup) inView).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /**
     * Five rounds of 100 ms of main-looper time, with a 10 ms real sleep between them so other
     * threads can post their results.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Up to 200 rounds, about 20 s of looper time. It returns without failing if the condition
     * never holds, so callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier inCondition) throws InterruptedException {
        for (int i = 0; i < 200 && !inCondition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
