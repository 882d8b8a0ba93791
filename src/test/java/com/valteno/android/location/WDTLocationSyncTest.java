/*
 * Routes the push API to a recording handler on the stub server and starts a fresh push manager
 * for each test. With server sync on, adding and removing a saved location must each report
 * success and change the device's location count, even across a manager restart. The device's tile
 * follows a fix only while background tracking is on.
 */
package com.valteno.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTBuildInfo;
import com.valteno.android.utils.WDTStringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.PushApiHandler;

@RunWith(RobolectricTestRunner.class)
public class WDTLocationSyncTest extends WDTLocationTestBase {

    @Test
    public void withServerSyncSavedLocationsGoToThePushApi() throws Exception {
        final PushApiHandler pushApi = new PushApiHandler();
        // The handler records each registered device as JSON, keyed so the tests can read the
        // first one back.
        server.handle("/mobile.api.push-service.example/v3/", pushApi);
        startPushManager();
        // As the app's configuration sets it.
        WDTBuildInfo.USE_PRODUCTION_URLS = true;

        WDTLocationManager manager = WDTLocationManager.getInstance();
        // The listener returns empty default alert types and locations and ignores registration
        // events.
        manager.setSyncsToServer(true, "test-key", new WDTPushManager.WDTPushLibListener() {
            public JsonArray defaultAlertTypes() { return new JsonArray(); }
            public JsonArray defaultAlertLocations() { return new JsonArray(); }
            public void onDeviceRegistered() { }
            public void onDeviceMigrated() { }
        });
        // Adding a location is only attempted once the device holds an id from the push API.
        waitFor(() -> WDTPushManager.getInstance().getDeviceId() != null);

        final List<Boolean> results = new ArrayList<>();
        // results::add receives the sync outcome, so its size counts finished syncs.
        manager.addLocation(new WDTLocation("Norman, OK", 35.22, -97.44), results::add);
        waitFor(() -> results.size() == 1);
        assertTrue(results.get(0));
        JsonObject device = pushApi.devices().values().iterator().next();
        assertEquals(1, device.get("locationCount").getAsInt());
        // The location's identifier is set only through the sync, so a valid one shows the server
        // accepted it.
        assertTrue(WDTStringUtils.isValid(manager.getStaticLocations().get(0).getIdentifier()));

        restartLocationManager();
        manager = WDTLocationManager.getInstance();
        // After the restart the sync is switched on again with a null listener, as the reloaded
        // manager does not keep it.
        manager.setSyncsToServer(true, "test-key", null);
        manager.removeLocation(manager.getStaticLocations().get(0), results::add);
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1));
        // The server's count drops to 0 and the local list is empty, so removal happened on both
        // sides.
        assertEquals(0, pushApi.devices().values().iterator().next().get("locationCount").getAsInt());
        assertEquals(0, manager.getStaticLocationsCount());
    }

    @Test
    public void theDevicesPlaceGoesToThePushApiOnlyWithBackgroundTracking() throws Exception {
        final PushApiHandler pushApi = new PushApiHandler();
        server.handle("/mobile.api.push-service.example/v3/", pushApi);
        startPushManager();
        WDTBuildInfo.USE_PRODUCTION_URLS = true;
        WDTLocationManager manager = WDTLocationManager.getInstance();
        manager.setSyncsToServer(true, "test-key", null);
        waitFor(() -> WDTPushManager.getInstance().getDeviceId() != null);
        // Registered before any fix: the tile of 0,0.
        final String unknown = tile(pushApi);

        // With background tracking on, a fix moves the device's reported tile away from the 0,0
        // one.
        WDTPrefs.setBooleanForKey(true, "backgroundTracking");
        WDTPrefs.synchronize();
        manager.onLocationChanged(fix(35.22, -97.44));
        waitFor(() -> !tile(pushApi).equals(unknown));

        WDTPrefs.setBooleanForKey(false, "backgroundTracking");
        WDTPrefs.synchronize();
        manager.onLocationChanged(fix(40.0, -100.0));
        // With tracking off, the next fix sends the device back to the 0,0 tile instead of the new
        // place.
        waitFor(() -> tile(pushApi).equals(unknown));
    }

    /**
     * Reads the tile name of the first recorded device.
     */
    private static String tile(PushApiHandler inApi) {
        return inApi.devices().values().iterator().next().get("tileName").getAsString();
    }

    /**
     * Only coordinates are set; the fix carries no time.
     */
    private static Location fix(double inLatitude, double inLongitude) {
        Location fix = new Location("gps");
        fix.setLatitude(inLatitude);
        fix.setLongitude(inLongitude);
        return fix;
    }
}
