/*
 * Checks the forecast feed of a location on two paths. When data is served, it is parsed into
 * current conditions and daily forecasts, each day holding its hours. When the server has nothing,
 * the feed records an error and leaves its forecast null. Both paths notify the location's
 * observers with MEGAFEED, so observers hear of a failure as well as a success.
 */
package com.valteno.android.location.feeds.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationTestBase;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTDailyConditions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WDTMegaFeedTest extends WDTLocationTestBase {

    /**
     * Served as the data root only in the error test, so the forecast request there finds no file.
     */
    @Rule
    public TemporaryFolder emptyDataDir = new TemporaryFolder();

    @Test
    public void forecastFromTheServerIsParsedIntoDaysWithTheirHours() throws Exception {
        WDTLocation location = new WDTLocation("Oklahoma City, OK", 35.47, -97.52);
        final List<Object> changes = new ArrayList<>();
        location.addObserver((inObservable, inData) -> changes.add(inData));

        final WDTMegaFeed feed = location.getForecastFeed();
        // getDailyForecasts is null until a parse succeeds, so the test waits on it as the sign of
        // completion.
        waitFor(() -> feed.getDailyForecasts() != null);

        assertTrue(changes.contains(WDTLocation.EnumFeed.MEGAFEED));
        assertEquals("Oklahoma City", feed.getLocationProperties().city());
        assertEquals(88, feed.getCurrentConditions().tempF().intValue());
        assertTrue(feed.getCurrentConditions().isDay());

        List<WDTDailyConditions> days = feed.getDailyForecasts();
        assertEquals(2, days.size());
        assertEquals(90, days.get(0).maxTemperatureF().intValue());
        assertEquals(68, days.get(1).minTemperatureF().intValue());
        // Three served hours are split across the days, two on the first day and one on the
        // second.
        assertEquals(2, days.get(0).getHourlyForecasts().size());
        assertEquals(1, days.get(1).getHourlyForecasts().size());
        // hourlyConditionsDataFor(24) returns all three hourly entries.
        assertEquals(3, feed.hourlyConditionsDataFor(24).size());
        // Only the start of the spoken summary is checked, because the rest follows "on ", which
        // varies from run to run.
        assertTrue(feed.speakableText().startsWith("The current conditions for Oklahoma City on "));
    }

    @Test
    public void aForecastTheServerLacksGoesDownTheErrorPath() throws Exception {
        // Serving the empty directory makes the forecast request fail.
        serve(emptyDataDir.getRoot());
        WDTLocation location = new WDTLocation("Nowhere", 10.0, 10.0);
        final List<Object> changes = new ArrayList<>();
        location.addObserver((inObservable, inData) -> changes.add(inData));

        final WDTMegaFeed feed = location.getForecastFeed();
        // getLastError is set on failure and is what this path waits on.
        waitFor(() -> feed.getLastError() != null);

        assertTrue(changes.contains(WDTLocation.EnumFeed.MEGAFEED));
        assertNull(feed.getDailyForecasts());
        // With no data there is no speakable text either.
        assertNull(feed.speakableText());
        assertFalse(feed.getLastError().isEmpty());
    }
}
