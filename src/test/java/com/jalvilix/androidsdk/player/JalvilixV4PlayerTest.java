/*
 * Plays an HLS item whose stream carries ad cues, and checks the stream-info events, the
 * click-through flow and seeking in content time. The ad pod's events and fields are read once the
 * ad starts. A click on the player must raise a dialog whose positive button opens the landing
 * URL. After content starts, a seek to 0 must give a playhead whose stream time is about 1 s past
 * its content time, and the test ends when the playlist completes.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixTestRig;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class JalvilixV4PlayerTest {

    private JalvilixTestRig rig;
    private VideoSession session;

    @After
    public void tearDown() {
        session.close();
        rig.tearDown();
    }

    @Test
    public void hlsStreamAdCuesBecomeAdEventsAndItsClickThroughAsks() throws Exception {
        rig = new JalvilixTestRig("{}");
        session = rig.session();
        Playable hls = Playable.createNew("http://video.example/vod/clip.json", "m3u8", true, JalvilixPlaybackOptions.getInstance());

        session.loadPlaylist(new ArrayList<>(Collections.singletonList(hls)), hls);
        assertTrue(rig.runUntilEvent("STREAMINFO_AD_STARTED", 50));

        // master -> first variant -> media playlist: one 1 s preroll pod before 2 s of content
        assertArrayEquals(new double[]{0.0}, rig.last("STREAMINFO_ADPOD_LIST").getDoubleArray("adlist"), 0.001);
        Bundle pod = rig.last("STREAMINFO_ADPOD_STARTED");
        assertEquals("preroll", pod.getString("type"));
        assertEquals(1, pod.getInt("numOfAds"));
        Bundle ad = rig.last("STREAMINFO_AD_STARTED");
        assertEquals("ad-1", ad.getString("adid"));
        assertEquals(1, ad.getInt("seq"));
        assertEquals("http://ads.example/landing/sunscreen", ad.getString("clickThroughURL"));
        // The playhead's duration counts only the 2 s of content, in ms, while adPodDur below
        // gives the pod's length in seconds.
        assertEquals(2000, rig.last("VIDEO_PLAYHEAD").getLong("duration"));
        assertEquals(1, session.getVideoStatus().getJSONObject("adInfo").getInt("adPodDur"));

        // Each idle of the main looper lets the dialog appear, and later lets the viewer activity
        // start, before the test reads them.
        rig.ui.player.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent viewer = shadowOf(rig.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://ads.example/landing/sunscreen", viewer.getDataString());

        assertTrue(rig.runUntilEvent("STREAMINFO_CONTENT_STARTED", 50));
        // A seek back to content time 0 lands after the 1 s pod in stream time
        assertTrue(rig.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rig.last("VIDEO_PLAYHEAD").getLong("ts") >= 900;
            }
        }, 50));
        assertTrue(session.seekTo(0));
        // Events from this index on follow the seek; playback had already passed 900 ms, so a
        // playhead under 900 ms can only come after the seek.
        final int seek = rig.events.size();
        assertTrue(rig.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first playhead below 900 ms after the seek decides the result: for ts 0, ots
                // must be 999 to 1001, the content time shifted by the 1000 ms pod.
                for (int i = seek; i < rig.events.size(); i++) {
                    Bundle playhead = rig.extras.get(i);
                    if (rig.events.get(i).equals("VIDEO_PLAYHEAD") && playhead.getLong("ts") < 900) {
                        // ms are truncated from seconds, so the two may differ by 1 more
                        return Math.abs(playhead.getLong("ots") - playhead.getLong("ts") - 1000) <= 1;
                    }
                }
                return false;
            }
        }, 15));
        assertTrue(rig.runUntilEvent("VIDEO_PLAYLIST_COMPLETED", 100));
    }
}
