/*
 * Checks how location tracking reacts when the app leaves the foreground. The test clears
 * WDTLocationManager's static tracking service and binds WDTLocationService to a service that
 * Robolectric builds, then starts it and expects GPS location requests. It then destroys the
 * app-state service with background tracking on. After that it expects no GPS requests, some
 * network requests and a service still running. A second destroy with background tracking off
 * makes the service stop itself.
 */
package com.valteno.android.whitelabel.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.WDTLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WHTApplicationTest {

    @Test
    public void inTheBackgroundTrackingGoesOnInLowPowerOnlyWhenTheUserTurnedItOn() throws Exception {
        // A new app process: no tracking service yet.
        Field service = WDTLocationManager.class.getDeclaredField("trackingService");
        // setAccessible lets the reflective write go through whatever access modifier the field
        // has.
        service.setAccessible(true);
        // A null receiver works only for a static field, so this resets a static that an earlier
        // test in the same JVM may have set.
        service.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before any of the location requests checked below are made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The host's part: the tracking service that the app starts and binds, and the app-state
        // service that the first activity binds and the last one's unbind ends.
        ServiceController<WDTLocationService> tracking = Robolectric.buildService(WDTLocationService.class).create();
        Intent bind = new Intent(app, WDTLocationService.class);
        // A bindService call with an intent equal to this one gets the tracking service's own
        // binder back, instead of no connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), tracking.get().onBind(bind));
        ServiceController<WDTApplicationStateService> foreground = Robolectric.buildService(WDTApplicationStateService.class).create();
        tracking.startCommand(0, 1);
        // Runs the work that the start queued on the main looper, so the GPS request exists when
        // the assert reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(device.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        WDTPrefsHelper.setBackgroundTracking(true);
        // The preference is set before the destroy, because the switch to network-only requests is
        // checked right after it. The idle below lets the queued switch run.
        foreground.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(device.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // False means the service kept running in the background rather than calling stopSelf.
        assertFalse(shadowOf(tracking.get()).isStoppedBySelf());

        // The earlier app-state service is already destroyed, so a new one stands for the next
        // foreground spell. The preference goes off before its destroy.
        foreground = Robolectric.buildService(WDTApplicationStateService.class).create();
        WDTPrefsHelper.setBackgroundTracking(false);
        foreground.destroy();
        // No looper idle comes before this check, so the stop has to happen within the destroy
        // call itself.
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
        tracking.destroy();
    }
}
