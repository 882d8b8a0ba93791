/*
 * Robolectric tests for the blog section of the media screen, driven through helpers inherited
 * from WHTMediaTestBase such as openMedia, section, waitFor, idle and topFragment, plus its shared
 * server and controller. The first test waits for the feed's two items and checks the first row.
 * It then changes the stub server's response for the feed path to a copy with one more item, and
 * cycles the activity through pause and resume so the list reloads to three rows. Tapping the
 * first row must push a web fragment with that article's link and hide the blog. The second test
 * checks that a feed which records a load error leaves the list with no adapter.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;
import com.valteno.android.whitelabel.fragments.web.WHTSimpleWebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTBlogFragmentTest extends WHTMediaTestBase {

    @Test
    public void listsTheArticlesAndOpensTheTappedOneOnTheWeb() throws Exception {
        WHTBlogFragment blog = section(openMedia("Blog"));
        final ListView list = (ListView) blog.getView().findViewById(android.R.id.list);
        // The adapter is set only after the feed loads, so the null check must come first;
        // checking the count alone could throw.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Morning forecast", ((TextView) row.findViewById(R.id.blogTitle)).getText().toString());
        assertEquals("Storms later today", ((TextView) row.findViewById(R.id.blogDesc)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.blogImageView).getVisibility());

        // Back on the screen, the blog is read again and a new article shows.
        final String rss = new String(Files.readAllBytes(Paths.get("src/test/resources/server/content.weatherfeeds.example/rss/video.xml")), StandardCharsets.UTF_8)
                .replace("</channel>", "<item><title>Evening update</title><link>https://content.weatherfeeds.example/video/3</link></item></channel>");
        // The new body is the fixture file with one extra item spliced in before the closing
        // channel tag, so the list grows from 2 to 3 while the first item stays the same.
        server.handle("/content.weatherfeeds.example/rss/video.xml", inExchange -> StubServer.send(inExchange, 200, "application/rss+xml", rss.getBytes(StandardCharsets.UTF_8)));
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 3);

        // The row view built before the reload is reused as the clicked view; the position
        // argument 0 decides which article opens, so the first item's link is expected.
        list.performItemClick(row, 0, 0);
        idle();
        WHTSimpleWebFragment web = (WHTSimpleWebFragment) topFragment();
        assertEquals("https://content.weatherfeeds.example/video/1", web.getArguments().getString("url"));
        // The web fragment goes over the blog, which stays added but hidden.
        assertTrue(blog.isHidden());
    }

    @Test
    public void aBlogThatCannotBeLoadedStaysEmpty() throws Exception {
        final WHTMediaFragment media = openMedia("Old blog");
        // Waiting for the feed's recorded error, then idling, lets pending main-thread work run
        // before the check that no adapter was attached.
        waitFor(() -> media.getMediaProvider().feedForIndex(0).getLastError() != null);
        idle();
        assertNull(((ListView) section(media).getView().findViewById(android.R.id.list)).getAdapter());
    }
}
