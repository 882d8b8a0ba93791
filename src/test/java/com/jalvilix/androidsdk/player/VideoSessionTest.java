/*
 * Drives a VideoSession from a fresh JalvilixTestRig through whole playlists, then reads back what
 * happened from the rig's recorded event names and their extras bundles, where entry i of
 * rig.extras belongs to entry i of rig.events. Each test builds Playable items, loads them, and
 * lets the rig run until a named event or condition appears. It then scans the recorded events for
 * order, counts and payload fields such as "uuid", "ts", "isStopped", "canRetry" and "message".
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixTestRig;
import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoSessionTest {

    private JalvilixTestRig rig;
    private VideoSession session;

    @Before
    public void setUp() throws Exception {
        rig = new JalvilixTestRig("{}");
        session = rig.session();
    }

    @After
    public void tearDown() {
        // The stopVideo test has already closed the session when this runs, so close has to
        // tolerate a second call.
        session.close();
        rig.tearDown();
    }

    /**
     * The third argument is false only for the live items in these tests.
     */
    private Playable item(String url, String ext, boolean vod) {
        return Playable.createNew(url, ext, vod, JalvilixPlaybackOptions.getInstance());
    }

    @Test
    public void playsMp4HlsAndLiveItemsInOrderWithFailover() throws Exception {
        Playable mp4 = item("http://video.example/vod/clip.mp4", "mp4", true);
        Playable hls = item("http://video.example/vod/clip.json", "m3u8", true);
        Playable live = item("http://video.example/live/down.m3u8", "m3u8", false);
        // The live item gets one backup URL while its primary is unreachable, so the last two
        // asserts expect exactly one playback error and the item finishing on the backup.
        live.addBackupPlayURL(new URL("http://video.example/live/backup.m3u8"));
        rig.unreachable("http://video.example/live/down.m3u8");
        ArrayList<Playable> playlist = new ArrayList<>(Arrays.asList(mp4, hls, live));

        assertTrue(session.loadPlaylist(playlist, mp4));
        assertTrue(rig.runUntilEvent("VIDEO_PLAYHEAD", 50));

        // The app's lifecycle pauses and resumes the session
        rig.sdk.onPause();
        rig.sdk.onResume();
        // 2000 is compared below with the "ts" of the mp4's last playhead event.
        assertTrue(session.seekTo(2000));
        assertTrue(rig.runUntilEvent("VIDEO_PLAYLIST_COMPLETED", 300));

        // Collects the "uuid" of every VIDEO_STARTED in recorded order; matching the three IDs in
        // playlist order means each item started once and in sequence, with the failed live
        // primary counting as a single start.
        List<UUID> started = new ArrayList<>();
        for (int i = 0; i < rig.events.size(); i++) {
            if (rig.events.get(i).equals("VIDEO_STARTED")) {
                started.add((UUID) rig.extras.get(i).getSerializable("uuid"));
            }
        }
        assertEquals(Arrays.asList(mp4.getID(), hls.getID(), live.getID()), started);
        assertTrue(rig.events.indexOf("VIDEO_PAUSED") < rig.events.indexOf("VIDEO_RESUMED"));
        // The seek lands past the 2 s mark of the first item
        Bundle lastOfMp4 = null;
        // Keeps overwriting, so the bundle left is the mp4's last playhead event, the one after
        // the seek.
        for (int i = 0; i < rig.events.size(); i++) {
            if (rig.events.get(i).equals("VIDEO_PLAYHEAD") && mp4.getID().equals(rig.extras.get(i).getSerializable("uuid"))) {
                lastOfMp4 = rig.extras.get(i);
            }
        }
        assertTrue(lastOfMp4.getLong("ts") >= 2000);
        // One VIDEO_ENDED per item: the failover neither adds nor drops an end for the live item.
        assertEquals(3, rig.count("VIDEO_ENDED"));
        assertEquals(1, rig.count("VIDEO_PLAYBACK_ERROR"));
        assertEquals("http://video.example/live/backup.m3u8", live.getCurrentPlayURL().toString());
    }

    @Test
    public void stopVideoStopsThePlayingItemAndClearsEvenWithNoPlaylistLeft() throws Exception {
        Playable mp4 = item("http://video.example/vod/clip.mp4", "mp4", true);
        // Two distinct Playables with the same URL, so the playlist still holds an item when the
        // first is stopped.
        session.loadPlaylist(new ArrayList<>(Arrays.asList(mp4, item("http://video.example/vod/clip.mp4", "mp4", true))), mp4);
        assertTrue(rig.runUntilEvent("VIDEO_PLAYHEAD", 50));

        assertTrue(session.stopVideo(true));
        assertTrue(rig.last("VIDEO_ENDED").getBoolean("isStopped"));
        // Closing drops the player and the playlist
        session.close();
        // With no player or playlist left, stopVideo(true) must still return true.
        assertTrue(session.stopVideo(true));
    }

    @Test
    public void aSeekRequestDuringAnAdStopsAtTheSessionThatConsumesIt() throws Exception {
        Playable ad = item("http://video.example/vod/clip.mp4", "mp4", true);
        // The seek request below is sent while this ad item is playing.
        ad.setAd(true);
        session.loadPlaylist(new ArrayList<>(Arrays.asList(ad)), ad);
        assertTrue(rig.runUntilEvent("VIDEO_PLAYHEAD", 50));

        final List<DataEvents.InternalEvent> seen = new ArrayList<>();
        // Registered after the session; it records each event it gets and returns false, so it
        // never consumes one itself.
        DataEvents.InternalEventListener later = new DataEvents.InternalEventListener() {
            @Override
            public boolean onInternalEvent(DataEvents.InternalEvent event, Bundle extra) {
                seen.add(event);
                return false;
            }
        };
        JalvilixSDK.addListener(later);
        try {
            Bundle seek = new Bundle();
            seek.putLong("seekPosition", 2000);
            // seen is checked right after publishing, so staying empty means a listener reached
            // earlier consumed the request and delivery stopped there.
            JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.REQUEST_SEEK, seek);
            assertTrue(seen.isEmpty());
        } finally {
            // Removed in finally so a failed assertion does not leave the listener registered with
            // the SDK.
            JalvilixSDK.removeListener(later);
        }
    }

    @Test
    public void liveItemWhoseUrlsAllFailEndsWithAnErrorThatCannotBeRetried() throws Exception {
        Playable live = item("http://video.example/live/down.m3u8", "m3u8", false);
        rig.unreachable("http://video.example/live/down.m3u8");

        session.loadPlaylist(new ArrayList<>(Arrays.asList(live)), live);
        // Waits on an error count instead of a named event, since this item never starts.
        assertTrue(rig.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rig.count("VIDEO_PLAYBACK_ERROR") == 3;
            }
        }, 50));

        // The primary URL is tried twice, as its own backup, before the failover gives up
        int finalErrors = 0;
        // Of the three errors only one may have canRetry false, and it carries the failover's
        // final message; the other two are retryable.
        for (int i = 0; i < rig.events.size(); i++) {
            Bundle extra = rig.extras.get(i);
            if (rig.events.get(i).equals("VIDEO_PLAYBACK_ERROR") && !extra.getBoolean("canRetry")) {
                assertEquals("Failover: All backup URLs has failed.", extra.getString("message"));
                finalErrors++;
            }
        }
        assertEquals(1, finalErrors);
        assertEquals(0, rig.count("VIDEO_STARTED"));
    }
}
