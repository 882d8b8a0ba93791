/*
 * Starts content on the native player with Chromecast switched on in the ui config, lets it play
 * past 1 s, then presses the cast button and waits for a new playhead. It then checks the order of
 * the connection events and the session token. It also checks that the new playhead belongs to the
 * same content and is not behind the native one, and that the session reports STARTED.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvilix.androidsdk.JalvilixTestRig;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChromecastPlayerTest {

    private JalvilixTestRig rig;
    private VideoSession session;

    @After
    public void tearDown() {
        session.close();
        rig.tearDown();
    }

    @Test
    public void contentContinuesOnTheCastReceiverOnceTheSessionIsVerified() throws Exception {
        rig = new JalvilixTestRig("{\"ui\": {\"isChromecastActive\": true}}");
        session = rig.session();
        Playable content = Playable.createNew("http://video.example/vod/clip.mp4", "mp4", true, JalvilixPlaybackOptions.getInstance());
        content.getExtraInfo().putString("upload_id", "u-42");
        session.loadPlaylist(new ArrayList<>(Collections.singletonList(content)), content);

        assertTrue(rig.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // count is checked first because last returns null while no such event exists yet.
                return rig.count("VIDEO_PLAYHEAD") > 0 && rig.last("VIDEO_PLAYHEAD").getLong("ts") >= 1000;
            }
        }, 50));
        rig.ui.controlBar.getCastButton().performClick();
        long nativePlayhead = rig.last("VIDEO_PLAYHEAD").getLong("ts");
        // Events from this index on come after the click, so only playheads sent after the click
        // satisfy the wait.
        final int castStart = rig.events.size();
        assertTrue(rig.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rig.events.subList(castStart, rig.events.size()).contains("VIDEO_PLAYHEAD");
            }
        }, 50));

        // The connection must be reported before the device session is established.
        assertTrue(rig.events.indexOf("CHROMECAST_CONNECTED") < rig.events.indexOf("CHROMECAST_DEVICE_SESSION_ESTABLISHED"));
        assertNotNull(rig.last("CHROMECAST_DEVICE_SESSION_ESTABLISHED").getString("token"));
        assertEquals(content.getID(), rig.last("VIDEO_PLAYHEAD").getSerializable("uuid"));
        // The receiver took the playhead from the encrypted load payload
        assertTrue(rig.last("VIDEO_PLAYHEAD").getLong("ts") >= nativePlayhead);
        assertEquals("STARTED", session.getVideoStatus().get("state").toString());
    }
}
