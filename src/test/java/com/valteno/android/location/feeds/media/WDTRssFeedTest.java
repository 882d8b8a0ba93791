/*
 * Checks the RSS parser on two inputs. The first is the default served video feed, whose items
 * carry a title, description, date and media content with a duration; one item also has an
 * animation. The second is a file the test writes itself, with a fractional duration and a
 * thumbnail with an empty size. Each feed is refreshed and then waited on until its item count
 * matches.
 */
package com.valteno.android.location.feeds.media;

import static org.junit.Assert.assertEquals;

import com.valteno.android.location.WDTLocationTestBase;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WDTRssFeedTest extends WDTLocationTestBase {

    @Rule
    public TemporaryFolder dataDir = new TemporaryFolder();

    @Test
    public void anRssFeedIsParsedIntoItemsWithMediaAndAnimation() throws Exception {
        final WDTRssFeed feed = new WDTRssFeed("https://content.weatherfeeds.example/rss/video.xml");
        feed.refresh(true);
        waitFor(() -> feed.getFeedItemsCount() == 2);

        WDTRssItem video = (WDTRssItem) feed.getFeedItems().get(0);
        assertEquals("Morning forecast", video.mTitle);
        assertEquals("Storms later today", video.mDescription);
        assertEquals(1780317000000L, video.mDate.timeInMillis());
        // The duration is stored in milliseconds, as the second test's 90.5 becoming 90500 shows.
        assertEquals(90000L, video.mMediaContent.get(0).mDuration);
        assertEquals("https://content.weatherfeeds.example/video/1.mp4", video.getMediaViewerContent().getVideoUrl());

        WDTRssItem loop = (WDTRssItem) feed.getFeedItems().get(1);
        // The second item holds an animation with mCycles of 3 and two frame URLs.
        assertEquals(3, loop.mAnimation.mCycles);
        assertEquals(2, loop.mAnimation.mFrameUrls.size());
    }

    /** Feeds publish fractional durations and thumbnails without a size; the item is still read. */
    @Test
    public void aFractionalDurationOrAnUnsizedThumbnailKeepsTheItem() throws Exception {
        // The path under the data root is the feed URL's host and path, so the served file answers
        // that URL.
        File file = new File(dataDir.getRoot(), "content.weatherfeeds.example/rss/clips.xml");
        file.getParentFile().mkdirs();
        // The media namespace is declared so the media:content and media:thumbnail elements are
        // recognised. The width and height are empty strings, which is the case under test.
        Files.write(file.toPath(), ("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><item>"
                + "<title>Evening update</title>"
                + "<media:content url=\"https://content.weatherfeeds.example/video/2.mp4\" type=\"video/mp4\" duration=\"90.5\"/>"
                + "<media:thumbnail url=\"https://content.weatherfeeds.example/video/2.jpg\" width=\"\" height=\"\"/>"
                + "</item></channel></rss>").getBytes(StandardCharsets.UTF_8));
        serve(dataDir.getRoot());

        final WDTRssFeed feed = new WDTRssFeed("https://content.weatherfeeds.example/rss/clips.xml");
        feed.refresh(true);
        waitFor(() -> feed.getFeedItemsCount() == 1);

        WDTRssItem clip = (WDTRssItem) feed.getFeedItems().get(0);
        // The duration 90.5 is multiplied by 1000 to give 90500, so the fraction is kept rather
        // than rejected.
        assertEquals(90500L, clip.mMediaContent.get(0).mDuration);
        // The unsized thumbnail still becomes the viewer's image URL.
        assertEquals("https://content.weatherfeeds.example/video/2.jpg", clip.getMediaViewerContent().getImageUrl());
    }
}
