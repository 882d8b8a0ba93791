/*
 * Checks that one ground strike five minutes old near the device gives the lightning list a single
 * row with an all-clear countdown. The row opens WHTLightningDetailActivity, whose label gives the
 * range, and whose map then asks the lightning feed for tiles by QUADKEY. The feed handler answers
 * every request with the same strike and records whether any request carried a QUADKEY. The paid
 * app starts at a point close to the strike.
 */
package com.valteno.android.whitelabel.fragments.location.lightning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTAlertsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTLightningAlertListFragmentTest {

    /** The lightning feed has one ground strike near the device, five minutes old. */
    @Test
    public void aRecentStrikeNearbyShowsTheLightningRowWithItsAllClearAndTheDetailMapAsksForTheStrikesOfItsTiles() throws Exception {
        StubServer server = WHTAlertsHost.serve();
        // The timestamp is formatted in UTC with the feed's pattern and set 5 × 60000 = 300000 ms
        // before now, so the strike is recent whenever the test runs.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final byte[] strikes = ("{\"type\":\"FeatureCollection\",\"features\":[{\"geometry\":{\"coordinates\":[-97.45,35.23]},"
                + "\"properties\":{\"timestamp\":\"" + format.format(new Date(System.currentTimeMillis() - 5 * 60000L))
                + "\",\"location\":\"a\",\"type\":\"ground\"}}]}").getBytes(StandardCharsets.UTF_8);
        // A one-slot array, so the handler lambda can set a flag that the test reads.
        final boolean[] tileRequested = new boolean[1];
        server.handle("/weather.example/feeds/mobile/lightning", inExchange -> {
            // The flag is set with |=, so a later request without a QUADKEY cannot clear it once
            // set.
            tileRequested[0] |= inExchange.getRequestURI().getQuery().contains("QUADKEY=");
            StubServer.send(inExchange, 200, "application/json", strikes);
            inExchange.close();
        });
        try {
            WHTAlertsHost.setPaid(true);
            WHTMainActivity main = WHTAlertsHost.start(35.22, -97.44);
            final ListFragment list = WHTAlertsHost.fragment(main, WHTLightningAlertListFragment.TAG);
            assertTrue(WHTHost.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1));

            View row = list.getListAdapter().getView(0, null, list.getListView());
            assertEquals("Lightning detected nearby", ((TextView) row.findViewById(R.id.alertTitle)).getText().toString());
            // Five minutes after the strike leaves 25 minutes. 24 is also accepted, since more
            // time has passed by the time the row is drawn.
            assertTrue(((TextView) row.findViewById(R.id.alertExpire)).getText().toString().matches("2[45] minutes until all clear"));

            row.performClick();
            Intent detailIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WHTLightningDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
            ActivityController<WHTLightningDetailActivity> controller = Robolectric.buildActivity(WHTLightningDetailActivity.class, detailIntent).setup().visible();
            Activity detail = controller.get();
            // 8 miles is shown with its metric value: 8 × 1.609 ≈ 12.9, given as 13 km.
            assertTrue(((TextView) detail.findViewById(R.id.bottomLabel)).getText().toString().startsWith("Lightning strikes detected within 8 miles (13km)"));
            // The detail's map asks the lightning feed for the strikes of its visible tiles.
            assertTrue(WHTHost.waitFor(() -> tileRequested[0]));
            // The detail is taken through pause, stop and destroy before the finally block stops
            // the server.
            controller.pause().stop().destroy();
        } finally {
            WHTAlertsHost.stop(server);
        }
    }
}
