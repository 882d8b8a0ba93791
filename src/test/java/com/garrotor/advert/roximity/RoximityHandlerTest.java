/*
 * Drives RoximityHandler through its whole life against the ROXIMITY SDK under Robolectric,
 * recording every attribution event the handler publishes as a local broadcast. SDK events are
 * sent as app broadcasts that carry an ROXEventInfo. After each one the main looper is idled, so
 * the handler's reaction reaches the list before the next step. The expected list checks start,
 * how each signal maps to enter or exit with its name and type, the two kinds of reinit, and that
 * destroy both ends reporting and unregisters the SDK event receiver.
 */
package com.garrotor.advert.roximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garrotor.advert.adattribution.RoximityEventHandler;
import com.garrotor.advert.configuration.RoximityConfig;
import com.roximity.sdk.ROXIMITYEngine;
import com.roximity.sdk.actions.ActionTriggerEvent;
import com.roximity.sdk.actions.ROXIMITYAction;
import com.roximity.sdk.messages.ROXEventInfo;
import com.roximity.sdk.messages.ROXIMITYSignal;
import com.roximity.sdk.regions.SignalOriginType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoximityHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Test
    public void startsReportsReinitsAndIsDestroyed() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each recorded entry is the event, followed by name and type only when the
                // broadcast has a name extra, so start and end appear alone.
                events.add(intent.getStringExtra(RoximityEventHandler.EXTRA_EVENT)
                        + (intent.hasExtra(RoximityEventHandler.EXTRA_NAME) ? " " + intent.getStringExtra(RoximityEventHandler.EXTRA_NAME)
                        + " " + intent.getStringExtra(RoximityEventHandler.EXTRA_TYPE) : ""));
            }
        }, new IntentFilter(RoximityEventHandler.ACTION_ATTRIBUTION_EVENT));
        RoximityConfig config = new RoximityConfig("key-1", false, true);
        RoximityHandler handler = new RoximityHandler(app);

        handler.start(app, "news", "device-1", config);
        assertTrue(ROXIMITYEngine.isROXIMITYEngineRunning());
        assertFalse(ROXIMITYEngine.isLocationActivated()); // no FINE location permission granted
        assertNull(ShadowToast.getLatestToast()); // Bluetooth alert muted
        handler.activateLocation();
        assertTrue(ROXIMITYEngine.isLocationActivated());

        signal(ActionTriggerEvent.ENTRY, "Store", SignalOriginType.BEACON);
        signal(ActionTriggerEvent.EXIT, "Park", SignalOriginType.GEOFENCE);
        signal(ActionTriggerEvent.ENTRY, "", SignalOriginType.WIFI);
        // Reinit with an equal config adds nothing to the expected list, while the reinit with
        // key-2 yields end and then start.
        handler.reinit(app, "news", "device-1", config);
        handler.reinit(app, "news", "device-1", new RoximityConfig("key-2", false, true));
        signal(ActionTriggerEvent.ENTRY, "Cafe", SignalOriginType.PLACE);
        handler.destroy();
        signal(ActionTriggerEvent.EXIT, "Cafe", SignalOriginType.PLACE);

        // The nameless WIFI signal and the signal sent after destroy produce no entry, and the
        // GEOFENCE origin is reported as REGION.
        assertEquals("[start, enter Store BEACON, exit Park REGION, end, start, enter Cafe PLACE, end]", events.toString());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.roximity.sdk.roximity_event")));
    }

    private void signal(ActionTriggerEvent trigger, String name, SignalOriginType type) {
        Location where = new Location("test");
        where.setLatitude(40.7);
        where.setLongitude(-74.0);
        // The signal's id is its name plus -id, and the event travels under the rox_event_data
        // extra of the SDK event action.
        app.sendBroadcast(new Intent("com.roximity.sdk.roximity_event").putExtra("rox_event_data",
                new ROXEventInfo(new ROXIMITYSignal(name + "-id", name, type), new ROXIMITYAction(trigger), where)));
        // Idling the main looper delivers the broadcast, and any local broadcast the handler sends
        // in reply, before signal returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
