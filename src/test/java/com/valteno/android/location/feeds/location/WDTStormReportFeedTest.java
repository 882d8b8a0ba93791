/*
 * Checks that a storm report feed built for a coordinate parses the reports it is served and hands
 * them to its observers as a list. The first test reads the default served data. The second writes
 * its own file, in which one magnitude is an empty string, and serves that file. The helper
 * reportsAroundTheLocation builds the feed, refreshes it, waits and returns the first list
 * delivered.
 */
package com.valteno.android.location.feeds.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.location.WDTLocationTestBase;
import com.valteno.android.location.maps.stormreport.WDTStormReport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WDTStormReportFeedTest extends WDTLocationTestBase {

    @Rule
    public TemporaryFolder dataDir = new TemporaryFolder();

    @Test
    public void stormReportsAroundTheLocationAreParsed() throws Exception {
        List<WDTStormReport> reports = reportsAroundTheLocation();
        assertEquals(2, reports.size());
        WDTStormReport hail = reports.get(0);
        assertEquals("Hail", hail.getEvent());
        // The magnitude is read as a number and compared with a tolerance because it is a
        // floating-point value.
        assertEquals(1.75, hail.getMagnitude(), 1e-9);
        // The measured flag differs between the two default reports, so both values are covered.
        assertTrue(hail.getMeasured());
        assertFalse(reports.get(1).getMeasured());
        assertEquals(1780348500000L, hail.getDate().timeInMillis());
        assertEquals(35.5, hail.getLatitude(), 1e-9);
    }

    /** A tornado report carries no magnitude; it and the reports after it are still shown. */
    @Test
    public void aReportWithoutANumericMagnitudeIsKeptWithoutOne() throws Exception {
        File file = new File(dataDir.getRoot(), "weather.example/feeds/mobile/lsrbb");
        file.getParentFile().mkdirs();
        // The tornado's MAG is an empty string and must give a null magnitude rather than drop the
        // report. The hail after it carries a numeric magnitude.
        Files.write(file.toPath(), ("{\"OUTPUT\":[{\"ID\":503,\"LAT\":35.4,\"LON\":-97.5,\"EVENT_DATE\":\"2026-06-01 22:05:00\",\"EVENT\":\"Tornado\",\"MAG\":\"\"},"
                + "{\"ID\":504,\"LAT\":35.3,\"LON\":-97.5,\"EVENT_DATE\":\"2026-06-01 22:10:00\",\"EVENT\":\"Hail\",\"MAG\":\"1.00\"}]}").getBytes(StandardCharsets.UTF_8));
        serve(dataDir.getRoot());

        List<WDTStormReport> reports = reportsAroundTheLocation();
        assertEquals(2, reports.size());
        assertEquals("Tornado", reports.get(0).getEvent());
        // assertNull shows that getMagnitude returns an object, which is null when MAG is empty.
        assertNull(reports.get(0).getMagnitude());
        // The report after the empty one is still parsed, with "1.00" read as 1.0.
        assertEquals(1.0, reports.get(1).getMagnitude(), 1e-9);
    }

    private List<WDTStormReport> reportsAroundTheLocation() throws Exception {
        WDTStormReportFeed feed = new WDTStormReportFeed(new WDTLatLng(35.47, -97.52));
        final List<List<WDTStormReport>> received = new ArrayList<>();
        // The observer's data is cast to a list of reports; the feed delivers its parsed reports
        // in this form.
        feed.addObserver((inObservable, inData) -> received.add((List<WDTStormReport>) inData));
        feed.refresh(true);
        waitFor(() -> !received.isEmpty());
        // Only the first delivery is returned; any later ones are ignored.
        return received.get(0);
    }
}
