/*
 * Checks that when the selected location is an asset, built from JSON that carries an assetId, the
 * Location screen's forecast child shows seven day rows, with the first day's name and high and
 * low in °F. Prefs are swapped for fresh ones through WHTLocationListFragmentTest.freshPrefs
 * before the test, and the earlier state it returns is handed back in the @After. The location is
 * added and selected before launch, so the main activity opens on it.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTLocationListFragmentTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTForecastAssetFragmentTest {
    private StubServer server;
    private Object[] earlierPrefs;

    @After
    public void stopServer() throws Exception {
        WHTHost.stop(server);
        // Runs after the server stops, and also when the test failed midway.
        WHTLocationListFragmentTest.freshPrefs(earlierPrefs);
    }

    @Test
    public void aSelectedAssetLocationShowsTheDaysOfItsForecastWithoutHourlyBlocks() throws Exception {
        earlierPrefs = WHTLocationListFragmentTest.freshPrefs(null);
        server = WHTHost.serve(new File("stubs/data"));
        // US units, so the asserted temperatures read in °F.
        WDTPrefsHelper.setUnitSystem("us");
        WHTHost.device(30.47, -97.52);
        // The location sits away from the device position set above, so the screen shows the
        // asset's place.
        WDTLocation asset = new WDTLocation(WDTGsonUtils.jsonObjectFromString(
                "{\"name\": \"Tower Cam\", \"id\": \"a-1\", \"assetId\": \"cam-7\", \"latitude\": 30.2, \"longitude\": -97.7}"));
        WDTLocationManager.getInstance().addLocation(asset, null);
        WDTLocationManager.getInstance().setSelectedLocation(asset);
        final WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();

        final Fragment[] forecast = new Fragment[1];
        // The forecast child is found by type among the content frame's child fragments. The wait
        // also needs rows in its view, as the fragment can exist before they are filled.
        assertTrue(WHTHost.waitFor(() -> {
            for (Fragment child : main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments()) {
                if (child instanceof WHTForecastAssetFragment) {
                    forecast[0] = child;
                }
            }
            return forecast[0] != null && ((ViewGroup) forecast[0].getView()).getChildCount() > 0;
        }));
        // The fragment's root view holds the day rows directly. A count of 7 means no hourly rows
        // sit between the days.
        ViewGroup days = (ViewGroup) forecast[0].getView();
        assertEquals(7, days.getChildCount());
        assertEquals("Wednesday", ((TextView) days.getChildAt(0).findViewById(R.id.forecastTitle)).getText().toString());
        assertEquals("72°F", ((TextView) days.getChildAt(0).findViewById(R.id.maxTemp)).getText().toString());
        assertEquals("55°F", ((TextView) days.getChildAt(0).findViewById(R.id.minTemp)).getText().toString());
    }
}
