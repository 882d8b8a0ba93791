/*
 * Checks the beacons the real-time analytics manager sends to the jalvilixRT service URL, with the
 * stub server recording the path and query of each request under rt.analytics.example. Most tests
 * fake playback by publishing load, next-item and video events straight through JalvilixSDK. One
 * test plays a real playlist with a preroll and two items. Beacons arrive on the manager's own
 * schedule, so waitForBeacons polls in real time and then asserts the exact count.
 */
package com.jalvilix.androidsdk.data.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixTestRig;
import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.VideoSession;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RealTimeAnalyticsManagerTest {

    private JalvilixTestRig rig;
    private VideoSession session;

    /**
     * Only the playlist test opens a session; the others build just the rig, so the null guard
     * keeps their teardown from failing.
     */
    @After
    public void tearDown() {
        if (session != null) {
            session.close();
        }
        rig.tearDown();
    }

    @Test
    public void sendsTheSessionsEventsAsABeaconEveryTenSeconds() throws Exception {
        // aid joins mcp_id, owner_id and upload_id with ~, and dma comes from user.geo.dma.dma_id;
        // the sid pattern matches 36 characters of hex digits and dashes.
        List<String> beacons = startVideo("{\"mcp_id\": \"m1\", \"owner_id\": \"o2\", \"upload_id\": \"u3\", \"user\": {\"geo\": {\"dma\": {\"dma_id\": \"501\"}}}}");
        waitForBeacons(beacons, 1);
        assertTrue(beacons.get(0), beacons.get(0).matches("/rt\\.analytics\\.example/beacon\\?act=start-trycontent&start-ok:\\d+&playing:\\d+"
                + "&dma=501&dev=mobile&aid=m1~o2~u3&sid=[0-9a-f-]{36}"));

        // The end of an item ends the report loop; the next item's start starts a new one, which
        // goes on reporting its playback
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
        Bundle ad = new Bundle();
        ad.putBoolean("isad", true);
        // An isad flag on the next item makes the following start report start-tryad instead of
        // start-trycontent.
        JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.PLAY_NEXT_ITEM, ad);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_STARTED, null);
        waitForBeacons(beacons, 3);
        assertTrue(beacons.get(1), beacons.get(1).startsWith("/rt.analytics.example/beacon?act=start-tryad&start-ok:"));
        // The third beacon begins with a playing report and still carries dma=501.
        assertTrue(beacons.get(2), beacons.get(2).matches("/rt\\.analytics\\.example/beacon\\?act=playing:\\d+&dma=501.*"));
    }

    @Test
    public void reportsAPlaybackErrorAfterTheStart() throws Exception {
        List<String> beacons = startVideo("{}");
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, null);
        waitForBeacons(beacons, 1);
        assertTrue(beacons.get(0), beacons.get(0).startsWith("/rt.analytics.example/beacon?act=event:play-fail&"));
    }

    @Test
    public void aPlaylistsNextItemIsTriedOnlyAfterThePreviousOneEnded() throws Exception {
        rig = new JalvilixTestRig("{\"plugin\": {\"dfp\": true}, \"dfp\": {\"adTagUrl\": \"http://ads.example/tags/preroll.xml\"},"
                + " \"jalvilixRT\": {\"service_url\": \"http://rt.analytics.example/beacon?act=\"}}");
        List<String> beacons = rig.record("/rt.analytics.example/");
        session = rig.session();
        Playable first = Playable.createNew("http://video.example/vod/clip.mp4", "mp4", true, JalvilixPlaybackOptions.getInstance());
        Playable second = Playable.createNew("http://video.example/vod/clip.mp4", "mp4", true, JalvilixPlaybackOptions.getInstance());

        // The preroll ad and the first item end and the second item starts; a beacon follows while it plays
        assertTrue(session.loadPlaylist(new ArrayList<>(Arrays.asList(first, second)), first));
        // The three starts are the preroll ad, the first item and the second item; 300 steps of
        // 100 ms allow up to 30 s of device time.
        assertTrue(rig.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rig.count("VIDEO_STARTED") == 3;
            }
        }, 300));
        waitForBeacons(beacons, 1);
        assertFalse(beacons.get(0), beacons.get(0).contains("start-fail"));
    }

    /**
     * Loads a video with the given JSON under a beacon service URL and starts it; returns the
     * recorded beacons.
     */
    private List<String> startVideo(String videoJson) throws Exception {
        rig = new JalvilixTestRig("{\"jalvilixRT\": {\"service_url\": \"http://rt.analytics.example/beacon?act=\"}}");
        List<String> beacons = rig.record("/rt.analytics.example/");

        Bundle video = new Bundle();
        video.putString("videoJson", videoJson);
        // Load, then next item, then start, in this order, give the first beacon its
        // start-trycontent action; a PLAY_NEXT_ITEM with null extras counts as content.
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, null, video);
        JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.PLAY_NEXT_ITEM, null);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_STARTED, null);
        return beacons;
    }

    private void waitForBeacons(List<String> beacons, int count) throws InterruptedException {
        // Polls for up to 230 × 100 ms, about 23 s of real time, and then asserts the count
        // exactly, so a beacon beyond the expected count also fails the test.
        for (int i = 0; i < 230 && beacons.size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, beacons.size());
    }
}
