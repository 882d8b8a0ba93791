/*
 * Checks that a location's alert feed loads the alerts for its coordinates, and loads new ones
 * when the location moves and its feeds are refreshed. The push manager is started first. The
 * feed's alert level changes from WARNING to WATCH with the items, and an alert loads its detail
 * and speakable text when asked.
 */
package com.valteno.android.location.feeds.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationTestBase;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WDTLocationAlertFeedTest extends WDTLocationTestBase {

    @Test
    public void alertsOfTheLocationsTileFollowTheLocationWhenItMoves() throws Exception {
        startPushManager();
        WDTLocation location = new WDTLocation("Oklahoma City, OK", 35.47, -97.52);

        final WDTLocationAlertFeed feed = location.getAlertFeed();
        // No refresh is called: getting the feed starts the load, which is expected to yield two
        // alerts here.
        waitFor(() -> feed.getFeedItemsCount() == 2);
        assertEquals(WDTAlert.EnumAlertLevel.WARNING, feed.getAlertLevel());
        // The location's active alert types reflect the feed's items, given as lower-case codes.
        assertTrue(location.getActiveAlertTypes().contains("tow"));
        assertTrue(feed.getFeedItems().get(0).expirationDate().isFuture());

        location.setLatLng(new WDTLatLng(36.16, -95.99));
        // After the move, refreshFeeds makes the same feed object reload, and it then holds one
        // alert.
        location.refreshFeeds();
        waitFor(() -> feed.getFeedItemsCount() == 1);
        assertEquals(WDTAlert.EnumAlertLevel.WATCH, feed.getAlertLevel());
        final WDTAlert watch = feed.getFeedItems().get(0);
        assertEquals("201", watch.identifier());

        watch.loadDetails(null);
        // detailText stays null until loadDetails finishes, so the test waits on it.
        waitFor(() -> watch.detailText() != null);
        assertEquals("A tornado watch is in effect until 9 P.M. for Tulsa county.", watch.detailText());
        // The speakable text drops the periods of "P.M." and leaves out the rest of the sentence
        // after it.
        assertEquals("A tornado watch is in effect until 9 P M", watch.speakableText());
    }
}
