/*
 * Exercises WHTLiveVideoFragment directly. The StubServer answers the feed path with a video RSS
 * file from the test resources. The fragment is added to the launched main activity's full-screen
 * layout. The test waits until the fragment's videoUrl field is filled from the feed. A tap on the
 * thumbnail then has to put a WHTMediaVideoViewerFragment into that same container, with the URL
 * of the feed's first video kept.
 */
package com.valteno.android.whitelabel.fragments.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaVideoViewerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.StubServer;

/** Nothing in the app shows the live video thumbnail (the location screen never enables it): its own calls. */
@RunWith(RobolectricTestRunner.class)
public class WHTLiveVideoFragmentTest {
    private StubServer server;

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void theThumbnailOfTheFeedsFirstVideoOpensTheVideoViewer() throws Exception {
        server = WHTHost.serve(new File("stubs/data"));
        final byte[] rss = Files.readAllBytes(Paths.get("src/test/resources/server/content.weatherfeeds.example/rss/video.xml"));
        // Every request under this path gets the same RSS bytes, whatever file is asked for.
        server.handle("/content.weatherfeeds.example/rss/", exchange -> {
            // Passing the exact byte count sends a fixed Content-Length. The headers must go out
            // before the body is written, and close ends the exchange.
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        WHTHost.device(29.47, -97.52);
        final WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();
        // The feed URL lies under the handled path. The second argument is left null.
        final WHTLiveVideoFragment live = WHTLiveVideoFragment.newInstance("https://content.weatherfeeds.example/rss/video.xml", null);
        main.getSupportFragmentManager().beginTransaction().add(R.id.fullScreenLayout, live).commit();
        // Idling commits the transaction, so the fragment's view exists before the reflective wait
        // and the click.
        shadowOf(Looper.getMainLooper()).idle();
        final Field video = WHTLiveVideoFragment.class.getDeclaredField("videoUrl");
        video.setAccessible(true);
        // The URL is read by reflection and polled until the feed has been parsed. The tap only
        // makes sense once a video is known.
        assertTrue(WHTHost.waitFor(() -> video.get(live) != null));

        live.getView().findViewById(R.id.videoThumbnail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer takes the same container the live fragment was added to.
        Fragment viewer = main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout);
        assertTrue(viewer instanceof WHTMediaVideoViewerFragment);
        assertEquals("https://content.weatherfeeds.example/video/1.mp4", video.get(live));
    }
}
