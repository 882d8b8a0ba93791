/*
 * Exercises the location manager singleton against the base class's stub server and fresh prefs.
 * Saved locations and the selection must survive a restart that drops the singleton and reloads it
 * from prefs. The purge service must empty the saved list. A simulated GPS fix, delivered through
 * a tracking service started and bound by hand, must become the current location at the head of
 * the list.
 */
package com.valteno.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.core.prefs.WDTPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WDTLocationManagerTest extends WDTLocationTestBase {

    @Test
    public void savedLocationsAndTheSelectionOutliveARestart() throws Exception {
        WDTLocationManager manager = WDTLocationManager.getInstance();
        WDTLocation norman = new WDTLocation("Norman, OK", 35.22, -97.44);
        manager.addLocation(norman, null);
        manager.addLocation(new WDTLocation("Tulsa, OK", 36.15, -95.99), null);
        manager.setSelectedLocation(new WDTLocation("Tulsa, OK", 36.15, -95.99));
        // The missing zip codes are looked up through GeoNames.
        waitFor(() -> WDTPrefs.stringForKey("savedLocations").split("\"zip\":\"\\d{5}\"", -1).length == 3);

        // Dropping the singleton forces the next getInstance to rebuild the manager from the saved
        // prefs.
        restartLocationManager();
        manager = WDTLocationManager.getInstance();
        assertEquals(2, manager.getStaticLocations().size());
        assertEquals("Tulsa, OK", manager.getSelectedLocation().getName());
        assertTrue(manager.getStaticLocations().get(0).getZipCode().matches("\\d{5}"));

        // Removing the selected Tulsa leaves Norman, which the reloaded manager then reports as
        // selected.
        manager.removeLocation(manager.getSelectedLocation(), null);
        restartLocationManager();
        assertEquals(1, WDTLocationManager.getInstance().getStaticLocations().size());
        assertEquals("Norman, OK", WDTLocationManager.getInstance().getSelectedLocation().getName());
    }

    @Test
    public void thePurgeServiceRemovesEverySavedLocation() throws Exception {
        WDTLocationManager manager = WDTLocationManager.getInstance();
        manager.addLocation(new WDTLocation("Norman, OK", 35.22, -97.44), null);
        manager.addLocation(new WDTLocation("Tulsa, OK", 36.16, -95.99), null);

        // The intent service is created, handles one intent and is destroyed, all synchronously,
        // so the asserts see its effect.
        Robolectric.buildIntentService(WDTPurgeLocationsService.class, new Intent(app, WDTPurgeLocationsService.class))
                .create().handleIntent().destroy();

        assertEquals(0, manager.getStaticLocationsCount());
        // The saved list is stored as a JSON array, so an empty one reads back as "[]".
        assertEquals("[]", WDTPrefs.stringForKey("savedLocations"));
    }

    @Test
    public void aDeviceLocationBecomesTheCurrentLocationThroughTheTrackingService() throws Exception {
        WDTLocationManager manager = WDTLocationManager.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The host's part of the start and bind that the manager asks for (coming to the foreground asks too).
        ServiceController<WDTLocationService> service = Robolectric.buildService(WDTLocationService.class).create();
        // The bind for the service's component hands back the service's own binder, so the manager
        // talks to the instance built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDTLocationService.class), service.get().onBind(null));
        ServiceController<WDTApplicationStateService> appInForeground = Robolectric.buildService(WDTApplicationStateService.class).create();
        WDTLocationManager.startTrackingService();
        // The start request is delivered by hand with flags 0 and start id 1.
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.47);
        fix.setLongitude(-97.52);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the shadow LocationManager; idling then delivers it to the
        // registered listeners on the main looper.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.locationServicesAvailable());
        WDTLocation current = manager.getCurrentLocation();
        assertTrue(current.isCurrentLocation());
        assertEquals(35.47, current.getLatitude(), 1e-9);
        // The tile is derived from the fix's coordinates by the same helper the test calls.
        assertEquals(WDTTileHelper.getTileForLatLon(35.47, -97.52), current.getTile());
        assertEquals(current, manager.getLocations().get(0));
        // Tracking is stopped and the foreground service destroyed so the next test does not start
        // with a live tracker.
        WDTLocationManager.stopTrackingService();
        appInForeground.destroy();
    }
}
