/*
 * Robolectric test for the video viewer, opened by tapping the first live stream. It fires the
 * player's prepared and error listeners by hand. Preparing hides the progress bar, and the
 * full-screen button requests landscape. An error shows a message box, and tapping it starts an
 * external view intent for the stream typed as mp4 video. With activity checking on and no
 * activity to take that intent, a second tap leaves the same viewer on top.
 */
package com.valteno.android.whitelabel.fragments.mediaViewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WHTMediaVideoViewerFragmentTest extends WHTMediaTestBase {

    @Test
    public void playsFullScreenAndHandsAFailedStreamToAnotherPlayer() throws Exception {
        ListView streams = (ListView) section(openMedia("Live")).getView().findViewById(android.R.id.list);
        streams.performItemClick(streams.getAdapter().getView(0, null, streams), 0, 0);
        idle();
        View viewer = topFragment().getView();
        VideoView video = (VideoView) viewer.findViewById(R.id.videoView);

        // The shadow never prepares the video itself, so the listener is called directly with no
        // player.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, viewer.findViewById(R.id.progressBar).getVisibility());
        viewer.findViewById(R.id.fullScreenButton).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // The error listener gets what and extra codes of 1 and 0, which must bring up the message
        // box.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        View message = viewer.findViewById(R.id.messageBox);
        assertEquals(View.VISIBLE, message.getVisibility());
        message.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("video/mp4", started.getType());
        assertEquals("https://content.weatherfeeds.example/live/1.m3u8?start=0&hack=tmp.m3u8", started.getDataString());

        // On a device with no other player, the tap leaves the viewer open.
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities makes startActivity throw when no activity resolves the intent, so this
        // tap takes the failure path.
        message.performClick();
        // Comparing the view object confirms the same viewer instance is still on top, not a new
        // one.
        assertEquals(viewer, topFragment().getView());
    }
}
