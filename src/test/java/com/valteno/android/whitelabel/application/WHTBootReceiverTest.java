/*
 * Checks that a BOOT_COMPLETED broadcast starts WDTLocationService only when background tracking
 * is on. The static tracking service is cleared by reflection and fine location is granted. The
 * service's binder is then registered for any bind to its component. The same broadcast is sent
 * twice, first with the preference off and then with it on. After each send, the application's
 * next started service is read.
 */
package com.valteno.android.whitelabel.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.WDTLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WHTBootReceiverTest {

    @Test
    public void bootRestartsTrackingOnlyWhenTheUserTurnedItOnAndAllowedLocation() throws Exception {
        // A device that just booted: no tracking service yet.
        Field service = WDTLocationManager.class.getDeclaredField("trackingService");
        service.setAccessible(true);
        // A null receiver writes the static field, which clears tracking left by an earlier test
        // in the same JVM.
        service.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The preference starts off, so the first broadcast should start nothing.
        WDTPrefsHelper.setBackgroundTracking(false);
        // The host's part of the bind that the start asks for.
        ServiceController<WDTLocationService> tracking = Robolectric.buildService(WDTLocationService.class).create();
        // This is registered by component name, so any bind to WDTLocationService gets this binder
        // whatever the intent holds. That is why onBind takes null here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDTLocationService.class), tracking.get().onBind(null));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast and runs the work its receiver queues.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService consumes the queue entry, so null here means the first boot
        // started no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        WDTPrefsHelper.setBackgroundTracking(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WDTLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The tracking that the second boot began is stopped and the service destroyed before the
        // test ends.
        WDTLocationManager.stopTrackingService();
        tracking.destroy();
    }
}
