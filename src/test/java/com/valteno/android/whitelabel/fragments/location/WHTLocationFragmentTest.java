/*
 * Robolectric tests of the Location screen. Each test starts the app against a stub server fed
 * from a data directory, sets US units and a device position, and waits until the current
 * temperature text is filled before checking the screen. The same served feed is checked in
 * Fahrenheit and in Celsius, cut down to fewer forecast days, tapped open into hourly cells,
 * hidden and shown again, and replaced by an empty directory so that the request fails. The server
 * started in startApp is kept in a field so that the @After method can stop it whether or not the
 * test passed.
 */
package com.valteno.android.whitelabel.fragments.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.WHTHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTLocationFragmentTest {
    /**
     * Set by startApp; stays null in a test that never calls it, and is handed as is to
     * WHTHost.stop.
     */
    private StubServer server;

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    /** Each test's device stands at another place, so it gets a location of its own. */
    private ActivityController<WHTMainActivity> startApp(File inDataDir, double inLatitude) throws Exception {
        // Served data, unit system and device position are all set before launch, so the activity
        // has them from its first start; the "us" units give the Fahrenheit texts the tests
        // expect.
        server = WHTHost.serve(inDataDir);
        WDTPrefsHelper.setUnitSystem("us");
        WHTHost.device(inLatitude, -97.52);
        // The controller is returned, not only the activity, so that a test can drive the
        // lifecycle further, as the metric test does.
        return WHTHost.handOver(WHTHost.launch());
    }

    /**
     * The cast throws ClassCastException if the id names a view that isn't a TextView, and a
     * missing id gives null from findViewById and then a NullPointerException.
     */
    private static String text(Activity inActivity, int inId) {
        return ((TextView) inActivity.findViewById(inId)).getText().toString();
    }

    @Test
    public void showsTheCurrentConditionsAndTheSevenDayForecastOfTheServedPlist() throws Exception {
        final Activity main = startApp(new File("stubs/data"), 35.47).get();
        // The feed arrives asynchronously, so the test polls until the temperature text is
        // non-empty; a false result from waitFor fails the test here instead of letting it read
        // half-filled views.
        assertTrue(WHTHost.waitFor(() -> text(main, R.id.currentConditionTemp).length() > 0));

        assertEquals("64°F", text(main, R.id.currentConditionTemp));
        assertEquals("Mostly Sunny", text(main, R.id.currentConditionWxText));
        assertEquals("Feels Like 63°F", text(main, R.id.currentConditionFeelsLike));
        // The three arrays are parallel: index i holds the expected day, the expected high and the
        // row id for the i-th forecast day, with index 0 the first day.
        String[] days = {"Wednesday", "Thursday", "Friday", "Saturday", "Sunday", "Monday", "Tuesday"};
        String[] highs = {"72°F", "68°F", "61°F", "58°F", "64°F", "70°F", "66°F"};
        int[] rows = {R.id.forecastRowCol0, R.id.forecastRowCol1, R.id.forecastRowCol2, R.id.forecastRowCol3,
                R.id.forecastRowCol4, R.id.forecastRowCol5, R.id.forecastRowCol6};
        for (int i = 0; i < 7; i++) {
            assertEquals(days[i], ((TextView) main.findViewById(rows[i]).findViewById(R.id.dayOfWeek)).getText().toString());
            assertEquals(highs[i], ((TextView) main.findViewById(rows[i]).findViewById(R.id.maxTemp)).getText().toString());
        }
        // Only the first row's low is asserted; the other rows' lows aren't checked.
        assertEquals("55°F", ((TextView) main.findViewById(rows[0]).findViewById(R.id.minTemp)).getText().toString());
    }

    @Test
    public void aForecastOfFiveDaysFillsFiveRows() throws Exception {
        File data = Files.createTempDirectory("fiveDays").toFile();
        File feed = new File(data, "weather.example/feeds/mobile/mega2.php");
        feed.getParentFile().mkdirs();
        // The full stub feed is read and a copy is written under the same relative path in a
        // temporary data directory, so this test's server serves the trimmed copy.
        String plist = new String(Files.readAllBytes(Paths.get("stubs/data/weather.example/feeds/mobile/mega2.php")), StandardCharsets.UTF_8);
        // With (?s) the dot also spans newlines, and the lazy .*? stops at the first </dict> after
        // the matched summary_date, so each match removes exactly one day's dict plus the
        // whitespace before it; the class [12] lets the pattern match two summary dates, which
        // takes the seven days down to five.
        Files.write(feed.toPath(), plist.replaceAll("(?s)\\s*<dict>\\s*<key>summary_date</key>\\s*<string>12/2[12]/2026</string>.*?</dict>", "")
                .getBytes(StandardCharsets.UTF_8));
        final Activity main = startApp(data, 30.47).get();
        assertTrue(WHTHost.waitFor(() -> text(main, R.id.currentConditionTemp).length() > 0));

        // Index 4 is the fifth and last row the trimmed feed can fill, and isFinishing being false
        // shows the activity kept running with the shorter list.
        assertEquals("Sunday", ((TextView) main.findViewById(R.id.forecastRowCol4).findViewById(R.id.dayOfWeek)).getText().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aTapOnADayRowOpensItsHourlyCellsOnAPhone() throws Exception {
        final Activity main = startApp(new File("stubs/data"), 32.47).get();
        assertTrue(WHTHost.waitFor(() -> text(main, R.id.currentConditionTemp).length() > 0));
        View today = main.findViewById(R.id.forecastRowCol0);
        // The hourly cells start hidden; only the tap on the row's showHourView control reveals
        // them.
        assertEquals(View.GONE, today.findViewById(R.id.hourView).getVisibility());

        today.findViewById(R.id.showHourView).performClick();
        // Advances the main looper's clock by 400 ms so that any work the tap posted with a delay
        // inside that span runs before the visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertEquals(View.VISIBLE, today.findViewById(R.id.hourView).getVisibility());
        // hourCell15 is the cell for hour 15, which its time label shows as 3pm.
        View threePm = today.findViewById(R.id.hourCell15);
        assertEquals("3pm", ((TextView) threePm.findViewById(R.id.time)).getText().toString());
        assertEquals("72°F", ((TextView) threePm.findViewById(R.id.temp)).getText().toString());
    }

    @Test
    public void switchingToMetricUnitsChangesWhatTheScreenShows() throws Exception {
        ActivityController<WHTMainActivity> controller = startApp(new File("stubs/data"), 34.47);
        final Activity main = controller.get();
        assertTrue(WHTHost.waitFor(() -> text(main, R.id.currentConditionTemp).length() > 0));

        // The user switches units in the settings and comes back.
        WDTPrefsHelper.setUnitSystem("metric");
        // Drives the activity through pause, stop, restart, start and resume, as when coming back
        // from settings; the new unit system is expected on screen only after this cycle.
        controller.pause().stop().restart().start().resume();

        // These are the first test's served values converted: (64 − 32) × 5/9 ≈ 17.8 rounds to
        // 18°C, and the first day's high (72 − 32) × 5/9 ≈ 22.2 rounds to 22°C.
        assertEquals("18°C", text(main, R.id.currentConditionTemp));
        assertEquals("22°C", ((TextView) main.findViewById(R.id.forecastRowCol0).findViewById(R.id.maxTemp)).getText().toString());
    }

    @Test
    public void hidingAndShowingTheLocationScreenKeepsItsViews() throws Exception {
        final WHTMainActivity main = startApp(new File("stubs/data"), 31.47).get();
        assertTrue(WHTHost.waitFor(() -> text(main, R.id.currentConditionTemp).length() > 0));
        Fragment location = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The content layout and its child count are taken before hiding so that both can be
        // compared after showing.
        ViewGroup content = (ViewGroup) location.getView().findViewById(R.id.contentLayout);
        int views = content.getChildCount();

        // As another screen is chosen and then this one again.
        main.getSupportFragmentManager().beginTransaction().hide(location).commitNow();
        main.getSupportFragmentManager().beginTransaction().show(location).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // assertEquals on views compares the same object here, so the fragment kept its layout
        // instead of inflating a new one, and the unchanged child count shows nothing was added
        // twice on show.
        assertEquals(content, location.getView().findViewById(R.id.contentLayout));
        assertEquals(views, content.getChildCount());
    }

    @Test
    public void aForecastRequestThatFailsLeavesTheScreenEmptyAndTheAppRunning() throws Exception {
        // The empty temporary directory holds no feed file for the server to return.
        final Activity main = startApp(Files.createTempDirectory("empty").toFile(), 33.47).get();
        // The selected location owns the forecast feed; its last error is polled because a failed
        // request leaves the temperature text empty, which can't be waited for through the view.
        final WDTLocation location = WDTLocationManager.getInstance().getSelectedLocation();
        assertTrue(WHTHost.waitFor(() -> location.getForecastFeed().getLastError() != null));

        assertNull(location.getForecastFeed().getCurrentConditions());
        // With no current conditions the temperature view keeps an empty string, and the activity
        // doesn't finish.
        assertEquals("", text(main, R.id.currentConditionTemp));
        assertFalse(main.isFinishing());
    }
}
