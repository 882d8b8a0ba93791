/*
 * Under tablet qualifiers (extra-large, landscape, 1280 by 800 dp), checks that tapping the first
 * day column of the forecast opens WHTHorizontalHourlyConditionsFragment full screen, with the
 * day's name and its first hour's time, temperature and wind. The server serves stubs/data with US
 * units, and the device is placed before the main activity launches.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
public class WHTHorizontalHourlyConditionsFragmentTest {
    private StubServer server;

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void onATabletADayOfTheForecastOpensItsHourlyColumns() throws Exception {
        server = WHTHost.serve(new File("stubs/data"));
        WDTPrefsHelper.setUnitSystem("us");
        WHTHost.device(31.47, -97.52);
        final WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();
        final TextView high = main.findViewById(R.id.forecastRowCol0).findViewById(R.id.maxTemp);
        // The first column's high stays empty until the forecast has loaded, so the tap waits for
        // it.
        assertTrue(WHTHost.waitFor(() -> high.getText().length() > 0));

        main.findViewById(R.id.forecastRowCol0).performClick();
        // Idling runs the transaction that adds the hourly fragment to the full-screen container.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment hourly = main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout);
        assertTrue(hourly instanceof WHTHorizontalHourlyConditionsFragment);
        View view = hourly.getView();
        assertEquals("Wednesday", ((TextView) view.findViewById(R.id.dayOfTheWeek)).getText().toString());
        View first = view.findViewById(R.id.forecastHourlyRowCol0);
        // The hourly columns use shorter text than the daily rows: "12am", "°" with no F, and
        // "mph" with no space.
        assertEquals("12am", ((TextView) first.findViewById(R.id.hour)).getText().toString());
        assertEquals("55°", ((TextView) first.findViewById(R.id.hourTemp)).getText().toString());
        assertEquals("5mph", ((TextView) first.findViewById(R.id.windSpeedValue)).getText().toString());
    }
}
