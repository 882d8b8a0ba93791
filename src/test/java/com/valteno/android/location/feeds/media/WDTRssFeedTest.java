package com.valteno.android.location.feeds.media;

import static org.junit.Assert.assertEquals;

import com.valteno.android.location.WDTLocationTestBase;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WDTRssFeedTest extends WDTLocationTestBase {

    @Test
    public void anRssFeedIsParsedIntoItemsWithMediaAndAnimation() throws Exception {
        final WDTRssFeed feed = new WDTRssFeed("https://content.weatherfeeds.example/rss/video.xml");
        feed.refresh(true);
        waitFor(() -> feed.getFeedItemsCount() == 2);

        WDTRssItem video = (WDTRssItem) feed.getFeedItems().get(0);
        assertEquals("Morning forecast", video.mTitle);
        assertEquals("Storms later today", video.mDescription);
        assertEquals(1780317000000L, video.mDate.timeInMillis());
        assertEquals(90000L, video.mMediaContent.get(0).mDuration);
        assertEquals("https://content.weatherfeeds.example/video/1.mp4", video.getMediaViewerContent().getVideoUrl());

        WDTRssItem loop = (WDTRssItem) feed.getFeedItems().get(1);
        assertEquals(3, loop.mAnimation.mCycles);
        assertEquals(2, loop.mAnimation.mFrameUrls.size());
    }
}
