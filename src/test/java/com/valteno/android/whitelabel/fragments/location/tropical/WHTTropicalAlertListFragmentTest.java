/*
 * Checks that a heavy rain event and a tropical threat from the push data land in two separate
 * lists, one row each. Each row opens its own detail activity. The tropical detail shows its body
 * and a map at zoom 5, and keeps a single fragment when recreated. Both list fragments are found
 * by TAG on the paid main activity, and the wait holds until both have their row.
 */
package com.valteno.android.whitelabel.fragments.location.tropical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTAlertsHost;
import com.valteno.android.whitelabel.fragments.location.heavyRain.WHTHeavyRainAlertDetailActivity;
import com.valteno.android.whitelabel.fragments.location.heavyRain.WHTHeavyRainAlertListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTTropicalAlertListFragmentTest {

    /** The push API holds a hail event, a heavy rain and a tropical threat for this device's place (test data). */
    @Test
    public void heavyRainAndTropicalThreatsAreListedApartAndOpenTheirDetails() throws Exception {
        StubServer server = WHTAlertsHost.serve();
        try {
            WHTAlertsHost.setPaid(true);
            WHTAlertsHost.registeredAs("device-2");
            WHTMainActivity main = WHTAlertsHost.start(35.22, -97.44);
            final ListFragment rain = WHTAlertsHost.fragment(main, WHTHeavyRainAlertListFragment.TAG);
            final ListFragment tropical = WHTAlertsHost.fragment(main, WHTTropicalAlertListFragment.TAG);
            assertTrue(WHTHost.waitFor(() -> tropical.getListAdapter() != null && tropical.getListAdapter().getCount() == 1
                    && rain.getListAdapter() != null && rain.getListAdapter().getCount() == 1));

            View flooding = rain.getListAdapter().getView(0, null, rain.getListView());
            assertEquals("Heavy Rain", ((TextView) flooding.findViewById(R.id.alertTitle)).getText().toString());
            flooding.performClick();
            Intent rainIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WHTHeavyRainAlertDetailActivity.class.getName(), rainIntent.getComponent().getClassName());
            // Built only to show that the heavy rain detail starts from the recorded intent.
            // Nothing of it is asserted.
            Robolectric.buildActivity(WHTHeavyRainAlertDetailActivity.class, rainIntent).setup().visible();

            View storm = tropical.getListAdapter().getView(0, null, tropical.getListView());
            assertEquals("Storm X", ((TextView) storm.findViewById(R.id.alertTitle)).getText().toString());
            storm.performClick();
            Intent stormIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            final Activity detail = Robolectric.buildActivity(WHTTropicalAlertDetailActivity.class, stormIntent).setup().visible().get();
            // Polled rather than read once, as the body may be filled after setup returns.
            assertTrue(WHTHost.waitFor(() -> "Storm X brings rain\nand wind.".equals(((TextView) detail.findViewById(R.id.alertBody)).getText().toString())));
            final GoogleMap[] map = new GoogleMap[1];
            ((MapView) detail.findViewById(R.id.mapView)).getMapAsync(inMap -> map[0] = inMap);
            assertTrue(WHTHost.waitFor(() -> map[0] != null));
            // The camera zoom is asserted exactly, with no tolerance.
            assertEquals(5.0f, map[0].getCameraPosition().zoom, 0.0f);

            // Recreated, as after a change of language, the detail shows its threat once.
            FragmentActivity recreated = Robolectric.buildActivity(WHTTropicalAlertDetailActivity.class, stormIntent).setup().recreate().get();
            assertTrue(WHTHost.waitFor(() -> "Storm X brings rain\nand wind.".equals(((TextView) recreated.findViewById(R.id.alertBody)).getText().toString())));
            // One fragment after recreate() shows that the restored fragment is not added again.
            assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
        } finally {
            WHTAlertsHost.stop(server);
        }
    }
}
