/*
 * Checks that the custom alert list shows the device's one custom event, and that a tap opens
 * WHTCustomAlertDetailActivity with its title, body and map polygon. The test then checks that a
 * recreated detail holds a single fragment, and that an unpaid detail opens the store. Paid state
 * and device registration are set through WHTAlertsHost before the main activity starts at the
 * given coordinates. The list fragment is then found by its TAG. Each detail activity is built by
 * hand from the intent the tap recorded.
 */
package com.valteno.android.whitelabel.fragments.location.customAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polygon;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTAlertsHost;
import com.valteno.android.whitelabel.store.WHTStoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTCustomAlertListFragmentTest {

    /** The push API holds a hail event, a heavy rain and a tropical threat for this device's place (test data). */
    @Test
    public void theDevicesCustomEventsAreListedAndATapOpensTheEventsText() throws Exception {
        // The server is stopped in the finally block, so a failed assertion does not leave it
        // running for later tests.
        StubServer server = WHTAlertsHost.serve();
        try {
            WHTAlertsHost.setPaid(true);
            // Set before start, so the alert requests made at launch carry this registration.
            WHTAlertsHost.registeredAs("device-2");
            WHTMainActivity main = WHTAlertsHost.start(35.22, -97.44);
            final ListFragment list = WHTAlertsHost.fragment(main, WHTCustomAlertListFragment.TAG);
            // The data holds three events but this list expects one row: heavy rain and tropical
            // threats have their own lists.
            assertTrue(WHTHost.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1));

            // Builds row 0 from the adapter with no view to reuse, so its title and click can be
            // checked directly.
            View hail = list.getListAdapter().getView(0, null, list.getListView());
            assertEquals("Hail", ((TextView) hail.findViewById(R.id.alertTitle)).getText().toString());
            hail.performClick();
            Intent detailIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WHTCustomAlertDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

            // Robolectric only records started activities, so the captured intent is replayed into
            // a real build of the detail.
            Activity detail = Robolectric.buildActivity(WHTCustomAlertDetailActivity.class, detailIntent).setup().visible().get();
            assertEquals("Hail", ((TextView) detail.findViewById(R.id.alertTitle)).getText().toString());
            assertEquals("Hail near Norman\n\nQuarter size hail reported.", ((TextView) detail.findViewById(R.id.alertBody)).getText().toString());
            assertEquals(View.GONE, detail.findViewById(R.id.storePreview).getVisibility());
            // Paid, the map draws the ops owner's events (test data); this alert's own area is drawn bold, in its colour.
            final GoogleMap[] map = new GoogleMap[1];
            ((MapView) detail.findViewById(R.id.mapView)).getMapAsync(inMap -> map[0] = inMap);
            assertTrue(WHTHost.waitFor(() -> map[0] != null && map[0].getPolygons().size() == 1));
            Polygon ops = map[0].getPolygons().get(0);
            // The alert's ring has four points. Width 3 and a fill of red with alpha 102 of 255,
            // which is 40%, are what mark the alert's own area.
            assertEquals(4, ops.getPoints().size());
            assertEquals(3.0f, ops.getStrokeWidth(), 0f);
            assertEquals(Color.argb(102, 255, 0, 0), ops.getFillColor());

            // Recreated, as on a rotation, the detail shows its alert once.
            FragmentActivity recreated = Robolectric.buildActivity(WHTCustomAlertDetailActivity.class, detailIntent).setup().recreate().get();
            assertEquals("Hail near Norman\n\nQuarter size hail reported.", ((TextView) recreated.findViewById(R.id.alertBody)).getText().toString());
            assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());

            // Unpaid, the detail offers the store, which opens over it.
            WHTAlertsHost.setPaid(false);
            FragmentActivity unpaid = Robolectric.buildActivity(WHTCustomAlertDetailActivity.class, detailIntent).setup().visible().get();
            unpaid.findViewById(R.id.buyButton).performClick();
            // Idling runs the posted transaction that puts the store into the full-screen
            // container.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(unpaid.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout) instanceof WHTStoreFragment);
        } finally {
            WHTAlertsHost.stop(server);
        }
    }
}
