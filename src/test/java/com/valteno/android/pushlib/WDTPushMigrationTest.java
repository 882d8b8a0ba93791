/*
 * Checks that a device first registered through the push library reports a migration exactly once
 * after its stored push API version is set to "1". A stub push handler answers under the push
 * service path on the test server, and the listener appends each callback to one list in order.
 * The test starts the push and location managers again twice, each time turning server sync back
 * on, then compares the whole list.
 */
package com.valteno.android.pushlib;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.WDTLocationTestBase;
import com.valteno.android.utils.WDTBuildInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.PushApiHandler;

@RunWith(RobolectricTestRunner.class)
public class WDTPushMigrationTest extends WDTLocationTestBase {

    @Test
    public void aDeviceRegisteredUnderAnOlderPushApiMigratesOnce() throws Exception {
        server.handle("/mobile.api.push-service.example/v3/", new PushApiHandler());
        startPushManager();
        WDTBuildInfo.USE_PRODUCTION_URLS = true;
        final List<String> events = new ArrayList<>();
        WDTPushManager.WDTPushLibListener listener = new WDTPushManager.WDTPushLibListener() {
            public JsonArray defaultAlertTypes() { return new JsonArray(); }
            public JsonArray defaultAlertLocations() { return new JsonArray(); }
            public void onDeviceRegistered() { events.add("registered"); }
            public void onDeviceMigrated() { events.add("migrated"); }
        };
        WDTLocationManager.getInstance().setSyncsToServer(true, "test-key", listener);
        // Sync with a listener starts the first registration; the wait ends once its single event
        // is in the list.
        waitFor(() -> events.size() == 1);

        // The next start of an app that kept the device from the older API ("1") migrates it; a later
        // start has nothing to migrate.
        PrefsHelper.putString("1", "WDT_PUSH_API_VERSION");
        // Applies the stored version so the next start reads it.
        PrefsHelper.apply();
        // The first pass should add "migrated" and end the wait. The second pass finds two events
        // already there, so its wait returns at once.
        for (int start = 0; start < 2; start++) {
            startPushManager();
            restartLocationManager();
            WDTLocationManager.getInstance().setSyncsToServer(true, "test-key", listener);
            waitFor(() -> events.size() == 2);
        }
        // Gives a late duplicate callback time to arrive and run on the main looper, so the
        // exact-list assert would catch a second migration.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("registered", "migrated"), events);
    }
}
