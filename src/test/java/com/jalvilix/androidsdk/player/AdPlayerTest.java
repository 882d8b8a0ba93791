/*
 * Plays real playlists through a VideoSession with the dfp plugin on, where every medium lasts 3
 * s. With an ad tag, an ad item comes before the single content item; the VIDEO_STARTED extras
 * tell them apart by the curIsAd flag and by the ad's own uuid. Without an ad tag, each of two
 * playlists loaded one after the other completes.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixTestRig;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdPlayerTest {

    private JalvilixTestRig rig;
    private VideoSession session;

    @After
    public void tearDown() {
        session.close();
        rig.tearDown();
    }

    @Test
    public void imaAdPlaysAsAnAdItemBeforeTheContent() throws Exception {
        rig = new JalvilixTestRig("{\"plugin\": {\"dfp\": true}, \"dfp\": {\"adTagUrl\": \"http://ads.example/tags/preroll.xml\"}}");
        session = rig.session();
        Playable content = Playable.createNew("http://video.example/vod/clip.mp4", "mp4", true, JalvilixPlaybackOptions.getInstance());

        assertTrue(session.loadPlaylist(new ArrayList<>(Collections.singletonList(content)), content));
        // 200 steps of 100 ms give up to 20 s of device time for both the ad and the content to
        // finish.
        assertTrue(rig.runUntilEvent("VIDEO_PLAYLIST_COMPLETED", 200));

        List<Bundle> started = new ArrayList<>();
        // Events and extras share indexes because the rig adds each extra before its name, so
        // every index below events.size() has its extra.
        for (int i = 0; i < rig.events.size(); i++) {
            if (rig.events.get(i).equals("VIDEO_STARTED")) {
                started.add(rig.extras.get(i));
            }
        }
        assertEquals(2, started.size());
        assertTrue(started.get(0).getBoolean("curIsAd"));
        assertNotEquals(content.getID(), started.get(0).getSerializable("uuid"));
        assertFalse(started.get(1).getBoolean("curIsAd"));
        assertEquals(content.getID(), started.get(1).getSerializable("uuid"));
    }

    @Test
    public void withoutAnAdTagEachLoadedPlaylistPlaysItsContent() throws Exception {
        rig = new JalvilixTestRig("{\"plugin\": {\"dfp\": true}}");
        session = rig.session();
        for (int i = 1; i <= 2; i++) {
            Playable content = Playable.createNew("http://video.example/vod/clip.mp4", "mp4", true, JalvilixPlaybackOptions.getInstance());
            // A final copy of the loop index lets the anonymous Callable read it.
            final int played = i;

            assertTrue(session.loadPlaylist(new ArrayList<>(Collections.singletonList(content)), content));
            assertTrue(rig.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The completion count must equal the number of playlists loaded so far, so
                    // the second load has to complete on its own rather than reuse the first
                    // completion.
                    return rig.count("VIDEO_PLAYLIST_COMPLETED") == played;
                }
            }, 200));
        }
    }
}
