/*
 * Exercises the DVSDK static API end to end under Robolectric against StubServer. The server
 * records each request to the measurement host in received, and the SDK callbacks append to
 * events. setUp points WDTServerSetting at the stub, clears the DVSDKServiceImpl singleton,
 * creates the RequestService and shows an activity whose FrameLayout content holds the views to
 * measure. Each test calls into DVSDK, then waits with waitFor until a condition on received,
 * events or the SQLite request table holds. waitFor keeps the main looper running and forwards
 * started service intents to RequestService. Requests are looked up by path and query fragment
 * through paths, uri and query.
 */
package com.valsalor.dvsdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.garrotor.advert.AdView;
import com.valsalor.dvsdk.managers.DBHelper;
import com.valsalor.dvsdk.managers.DVSDKServiceImpl;
import com.valsalor.dvsdk.managers.RequestService;
import com.valteno.android.networking.WDTServerSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * The SDK's jobs through DVSDK, against the local server: bootstrap is a file of
 * src/test/resources/dvsdk, and the measurement host keeps every request it gets and gives each
 * visit the impression id "imp" + its number among them.
 */
@RunWith(RobolectricTestRunner.class)
public class DVSDKTest {
    private static final String API_KEY = "test-key";

    /**
     * Copy-on-write because the server's handler threads add while the test thread iterates in
     * paths and uri.
     */
    private final List<URI> received = new CopyOnWriteArrayList<>();
    /**
     * Filled by both callbacks below; each init callback adds one "init".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final DVSDKInitCallback initCallback = () -> events.add("init");
    private final DVCallback videoCallback = new DVCallback() {
        public void onAdVideoImpression(String adId) { events.add("impression " + adId); }
        public void onAdVideoMeasured(String adId) { events.add("measured " + adId); }
        public void onAdVideoViewed(String adId) { events.add("viewed " + adId); }
    };
    private StubServer server;
    private ServiceController<RequestService> service;
    private Activity activity;
    private FrameLayout content;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(new File("src/test/resources/dvsdk"));
        // The add and the size read share the lock, so concurrent requests get distinct
        // consecutive numbers: a visit that is the test's third request of any path is answered
        // with impId imp3.
        server.handle("/tps.dvsdk.example/", exchange -> {
            String body;
            synchronized (received) {
                received.add(exchange.getRequestURI());
                body = exchange.getRequestURI().getPath().endsWith("/visit") ? "{\"impId\":\"imp" + received.size() + "\"}" : "{}";
            }
            StubServer.send(exchange, 200, "application/json", body.getBytes("UTF-8"));
            exchange.close();
        });
        // Makes the SDK's server URLs resolve against the stub; tearDown clears the property
        // again.
        System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
        // Resets the static singleton through reflection so an SDK initialized by an earlier test
        // does not carry into this one.
        Field instance = DVSDKServiceImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Created once and driven by waitFor, which hands it each started service intent.
        service = Robolectric.buildService(RequestService.class).create();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new FrameLayout(activity);
        activity.setContentView(content);
        // As the window manager does for a shown activity; Robolectric leaves its window GONE.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    @After
    public void tearDown() {
        // Stops tracking so no traversal of this test's views keeps running into the next test.
        DVSDK.stopTracking();
        System.clearProperty(WDTServerSetting.PROPERTY);
        server.stop();
    }

    @Test
    public void initBootstrapsAndCallsBackOnEachInit() {
        DVSDK.startMeasuringAd(activity, content);
        assertFalse(DVSDK.isInitialized());
        // Init with the Application instead of an Activity, and without a callback, is expected to
        // throw DVException.
        assertThrows(DVException.class, () -> DVSDK.init(activity.getApplication(), API_KEY));

        DVSDK.init(activity, API_KEY, initCallback);
        waitFor("bootstrap", () -> events.size() == 1);
        assertTrue(DVSDK.isInitialized() && DVSDK.isRunning());
        // A second init bootstraps and calls back again, which is why events reaches two.
        DVSDK.init(activity, API_KEY, initCallback);
        waitFor("second bootstrap", () -> events.size() == 2);
        assertEquals("ver1.0.0", DVSDK.getVersion(activity));
        // Bootstrap alone sends nothing to the measurement host, the only host received records.
        assertEquals(0, received.size());
    }

    @Test
    public void adViewsFoundOrGivenAreMeasuredAndViewed() {
        // The AdView is never handed to DVSDK; it has to be found in the view tree after init.
        content.addView(new AdView(activity), new FrameLayout.LayoutParams(300, 250));
        DVSDK.init(activity, API_KEY);
        waitFor("the banner's visit, measured and viewed", () -> paths().containsAll(asList("visit", "measured", "viewed")));
        assertTrue(query("visit", "").contains("tag=com.garrotor.advert.AdView"));
        // imp1 because the banner's visit is the host's first request in this test; the size comes
        // from the 300 by 250 layout params.
        assertTrue(query("measured", "imp=imp1").contains("w=300&h=250"));

        View given = new View(activity);
        content.addView(given, new FrameLayout.LayoutParams(100, 100, Gravity.BOTTOM));
        DVSDK.startMeasuringAd(activity, given);
        waitFor("the given view's visit", () -> query("visit", "tag=android.view.View") != null);
        // Rebuilds the handler's number for this visit as its index in received plus one, so a
        // visit at index 3 was answered with imp4.
        String imp = "imp=imp" + (received.indexOf(uri("visit", "tag=android.view.View")) + 1);
        waitFor("the given view viewed", () -> query("viewed", imp) != null);
        DVSDK.stopMeasuringAd(given);
        waitFor("the given view's buckets", () -> query("buckets", imp) != null);
        // %2C is the URL-encoded comma, so the bucket list must begin with five zero entries.
        assertTrue(query("buckets", imp).contains("&b=0%2C0%2C0%2C0%2C0%2C"));
    }

    @Test
    public void videoAdEventsSendTheirRequestsAndCallBack() {
        View player = new View(activity);
        content.addView(player, new FrameLayout.LayoutParams(320, 180));
        DVSDK.init(activity, API_KEY, initCallback);
        waitFor("bootstrap", () -> events.contains("init"));
        // The VAST document comes from the test resources, and the callbacks echo the id "ad-1"
        // given here.
        DVSDK.adLoaded(videoCallback, player, getClass().getResourceAsStream("/dvsdk/vast.xml"), "ad-1");
        DVSDK.adStarted(player, "ad-1");
        waitFor("the callbacks", () -> events.containsAll(asList("impression ad-1", "measured ad-1", "viewed ad-1")));
        assertTrue(query("visit", "").endsWith("&e=start&ctx=7"));

        DVSDK.adVideoFirstQuartile("ad-1");
        DVSDK.adVideoMidpoint("ad-1");
        DVSDK.adVideoThirdQuartile("ad-1");
        DVSDK.adVideoComplete("ad-1");
        // Waits on the last quarter only, then checks that each of the first three quarters'
        // requests carries its own q value.
        waitFor("each quarter's buckets", () -> query("vbuckets", "e=q4") != null);
        for (int quarter = 1; quarter <= 3; quarter++) {
            assertTrue(query("vbuckets", "&e=q" + quarter).contains("&q=" + quarter + "&"));
        }
    }

    @Test
    public void requestsAreKeptInSQLiteWhileOfflineAndSentWhenOnline() {
        DVSDK.init(activity, API_KEY, initCallback);
        waitFor("bootstrap", () -> events.contains("init"));
        // Offline only after bootstrap, so just the measurement requests are affected.
        setOnline(false);
        View given = new View(activity);
        content.addView(given, new FrameLayout.LayoutParams(100, 100));
        DVSDK.startMeasuringAd(activity, given);
        // The three requests must sit as rows in the local table while nothing reaches the server.
        waitFor("visit, measured and viewed kept", () -> storedRequests() == 3);
        assertEquals(0, received.size());

        setOnline(true);
        // Once online the same three paths must arrive and the table must empty, so sent rows are
        // deleted.
        waitFor("the kept requests sent", () -> paths().containsAll(asList("visit", "measured", "viewed")) && storedRequests() == 0);
    }

    @Test
    public void bootstrapWaitsForTheNetworkAndFallsBackToTheLastOneReceived() {
        setOnline(false);
        DVSDK.init(activity, API_KEY, initCallback);
        // No callback may arrive in 300 ms without a network.
        pumpFor(300);
        assertFalse(events.contains("init"));
        setOnline(true);
        waitFor("bootstrap once online", () -> events.size() == 1);

        // Every bootstrap request now gets a 500, so the second callback can only come from the
        // fallback the test name describes.
        server.handle("/bootstrap.dvsdk.example/", exchange -> {
            StubServer.send(exchange, 500, "text/plain", new byte[0]);
            exchange.close();
        });
        DVSDK.init(activity, API_KEY, initCallback);
        waitFor("the last bootstrap after five failures", () -> events.size() == 2);
    }

    @Test
    public void stopTrackingStopsTheTraversalAndResumeTrackingRestartsIt() {
        DVSDK.init(activity, API_KEY, initCallback);
        waitFor("bootstrap", () -> events.contains("init"));
        DVSDK.stopTracking();
        assertFalse(DVSDK.isRunning());
        // Pumps before and after adding a banner; with tracking stopped, no request may reach the
        // host.
        pumpFor(200);
        content.addView(new AdView(activity), new FrameLayout.LayoutParams(300, 250));
        pumpFor(600);
        assertEquals(0, received.size());

        DVSDK.resumeTracking();
        assertTrue(DVSDK.isRunning());
        waitFor("the banner's visit", () -> paths().contains("visit"));

        // The banner measured before a stop is measured again once tracking resumes
        DVSDK.stopTracking();
        DVSDK.resumeTracking();
        // Two different indexes of "visit" mean a second visit was sent after the stop and resume.
        waitFor("the banner's second visit", () -> paths().lastIndexOf("visit") != paths().indexOf("visit"));
    }

    /**
     * Runs the main looper and hands the started service intents to RequestService, as the system
     * would, until the condition holds (at most 15 s).
     */
    private void waitFor(String what, BooleanSupplier condition) {
        // 15 s of wall-clock time bound every wait, pumpFor's included, so pumping for longer
        // fails on the timeout.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked first, so one that already holds returns without pumping.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Intent intent;
            // Robolectric only records service starts, so each queued one is delivered here;
            // otherwise RequestService would never see them.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.withIntent(intent).startCommand(0, 0);
            }
            // Advances the main looper's clock by 20 ms to run due work, then sleeps 20 ms of real
            // time so the server's threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Sets the network state, and broadcasts the change as the system does.
     */
    private void setOnline(boolean online) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The arguments are detailed state, network type, subtype, availability and the connected
        // flag; only the state and the last flag follow online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
        // Broadcasts the change so registered connectivity receivers react to the new state.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void pumpFor(long milliseconds) {
        long end = System.currentTimeMillis() + milliseconds;
        // A time-only condition keeps the looper and services running for the whole period.
        waitFor("a while", () -> System.currentTimeMillis() > end);
    }

    private List<String> paths() {
        // Keeps receive order and duplicates, so indexOf and lastIndexOf can tell a first request
        // from a repeat.
        List<String> paths = new CopyOnWriteArrayList<>();
        for (URI uri : received) {
            paths.add(uri.getPath().substring("/tps.dvsdk.example/".length()));
        }
        return paths;
    }

    private URI uri(String path, String queryPart) {
        for (URI uri : received) {
            // An empty queryPart matches any request on the path.
            if (uri.getPath().equals("/tps.dvsdk.example/" + path) && uri.getRawQuery().contains(queryPart)) {
                return uri;
            }
        }
        return null;
    }

    /**
     * @return the raw query of the first request for the path whose query holds queryPart, or null
     */
    private String query(String path, String queryPart) {
        URI uri = uri(path, queryPart);
        return uri != null ? uri.getRawQuery() : null;
    }

    private long storedRequests() {
        // Opens a fresh helper each call and closes it through try-with-resources after counting
        // the "requests" rows.
        try (DBHelper helper = new DBHelper(activity)) {
            return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "requests");
        }
    }
}
