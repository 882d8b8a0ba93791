/*
 * Checks that lightning data written to a temporary directory and served to the feed puts a nearby
 * location into a lightning alert. It also checks that a map tile feed hands the strikes to its
 * observers. The setup writes a feature collection with two strikes under the path the feed reads
 * and serves that directory. A static allowance gates the alert and is reset after each test.
 */
package com.valteno.android.location.feeds.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationTestBase;
import com.valteno.android.location.maps.bing.WDTBingQuadLevel;
import com.valteno.android.location.maps.bing.WDTBingQuadTile;
import com.valteno.android.location.maps.bing.WDTBingQuadZoomTile;
import com.valteno.android.location.maps.lightning.WDTLightningStrike;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** The strikes are written when the test runs, five and twenty minutes old. */
@RunWith(RobolectricTestRunner.class)
public class WDTLightningFeedTest extends WDTLocationTestBase {

    @Rule
    public TemporaryFolder dataDir = new TemporaryFolder();

    /**
     * Time of the newer strike, kept so the feed's last strike date can be compared against it.
     */
    private long newestStrikeMillis;

    @Before
    public void serveRecentStrikes() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The feed must read these timestamps as UTC, or the millisecond equality check later in
        // the test fails.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Rounded down to whole seconds because the format has no milliseconds. For example,
        // 1,000,300,456,789 minus 300,000 is 1,000,300,156,789, which becomes 1,000,300,156,000
        // and parses back exactly.
        newestStrikeMillis = (System.currentTimeMillis() - 5 * 60000L) / 1000 * 1000;
        // The %s slots are the coordinates (longitude first), the timestamp, the location and the
        // type.
        String feature = "{\"geometry\":{\"coordinates\":[%s]},\"properties\":{\"timestamp\":\"%s\",\"location\":\"%s\",\"type\":\"%s\"}}";
        String json = "{\"type\":\"FeatureCollection\",\"features\":[" +
                String.format(feature, "-97.50,35.48", format.format(new Date(newestStrikeMillis)), "a", "ground") + "," +
                String.format(feature, "-97.55,35.45", format.format(new Date(newestStrikeMillis - 15 * 60000L)), "b", "cloud") + "]}";
        File file = new File(dataDir.getRoot(), "weather.example/feeds/mobile/lightning");
        // The parent directories must exist before Files.write, because Files.write does not
        // create them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        serve(dataDir.getRoot());
    }

    @After
    public void disallowLightning() {
        WDTLightningFeed.setLightningAllowed(false);
    }

    @Test
    public void recentStrikesNearTheLocationPutItInALightningAlert() throws Exception {
        WDTLocation location = new WDTLocation("Oklahoma City, OK", 35.47, -97.52);
        // While lightning is not allowed, the feed reports no alert.
        assertFalse(location.getLightningFeed().inLightningAlert());

        WDTLightningFeed.setLightningAllowed(true);
        final WDTLightningFeed feed = location.getLightningFeed();
        feed.refresh(true);
        // lastStrikeDate stays null until the data has been parsed, so the test uses it as the
        // signal that the fetch is done.
        waitFor(() -> feed.lastStrikeDate() != null);

        // The newer of the two strikes becomes the last strike date.
        assertEquals(newestStrikeMillis, feed.lastStrikeDate().timeInMillis());
        assertTrue(feed.inLightningAlert());
        // Turning the allowance off clears the alert at once, without a new fetch.
        WDTLightningFeed.setLightningAllowed(false);
        assertFalse(feed.inLightningAlert());
    }

    @Test
    public void aMapTileFeedHandsItsStrikesToItsObservers() throws Exception {
        // Level 8 quad tile around the location; both strikes are expected to fall inside it.
        WDTBingQuadLevel level = WDTBingQuadLevel.make(8);
        WDTLightningTileFeed feed = new WDTLightningTileFeed();
        feed.setLimit(100);
        feed.setQuadZoomTile(WDTBingQuadZoomTile.make(WDTBingQuadTile.quadTileForCoordinate(new LatLng(35.47, -97.52), level), level));
        final List<Set<WDTLightningStrike>> received = new ArrayList<>();
        feed.addObserver((inObservable, inData) -> received.add((Set<WDTLightningStrike>) inData));

        feed.refresh(true);
        waitFor(() -> !received.isEmpty());

        // Both served strikes arrive in one set, even though the tile test never turns the
        // lightning allowance on.
        assertEquals(2, received.get(0).size());
        // The last updated time is set once the strikes have been delivered.
        assertTrue(feed.getLastUpdated().timeInMillis() > 0);
    }
}
