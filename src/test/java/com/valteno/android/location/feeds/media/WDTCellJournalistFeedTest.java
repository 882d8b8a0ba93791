/*
 * Checks that a viewer photo feed for partition "12" loads one item, with its title and image URL,
 * and also lists that item among the items that have a map location.
 */
package com.valteno.android.location.feeds.media;

import static org.junit.Assert.assertEquals;

import com.valteno.android.location.WDTLocationTestBase;
import com.valteno.android.location.feeds.datamodel.atom.WDTCellJournalistItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WDTCellJournalistFeedTest extends WDTLocationTestBase {

    @Test
    public void viewerPhotosWithAPhotoAreKeptAndPlacedOnTheMap() throws Exception {
        final WDTCellJournalistFeed feed = new WDTCellJournalistFeed();
        feed.setPartitionId("12");
        feed.refresh(true);
        // getFeedItems stays null until the first load finishes, so the test waits on it.
        waitFor(() -> feed.getFeedItems() != null);

        assertEquals(1, feed.getFeedItemsCount());
        WDTCellJournalistItem photo = (WDTCellJournalistItem) feed.getFeedItems().get(0);
        assertEquals("Wall cloud", photo.getMediaViewerContent().getTitle());
        assertEquals("https://api.celljournalist.com/media/1.jpg", photo.getMediaViewerContent().getImageUrl());
        assertEquals(1, feed.getLocatableFeedItems().size());
        // The latitude is compared with a tolerance because it is a double.
        assertEquals(35.34, feed.getLocatableFeedItems().get(0).getLocation().latitude, 1e-9);
    }
}
