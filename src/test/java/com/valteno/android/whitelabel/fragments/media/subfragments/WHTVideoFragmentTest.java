/*
 * Robolectric test for the video section on a fixed screen that the Config qualifiers set. Tapping
 * the first of two videos opens the video viewer over the hidden list, playing the rendition
 * chosen by the screen width. Completing playback removes the viewer and shows the list again.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.VideoView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaVideoViewerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WHTVideoFragmentTest extends WHTMediaTestBase {

    @Test
    public void aTappedVideoPlaysInTheRenditionThatFitsTheScreenUntilItEnds() throws Exception {
        WHTVideoFragment videos = section(openMedia("Video"));
        final ListView list = (ListView) videos.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        WHTMediaVideoViewerFragment viewer = (WHTMediaVideoViewerFragment) topFragment();
        VideoView video = (VideoView) viewer.getView().findViewById(R.id.videoView);
        // A 1080 pixel wide screen gets the 1280 pixel rendition rather than the 640 one.
        assertEquals("https://content.weatherfeeds.example/video/1.hd.mp4", shadowOf(video).getVideoURIString());
        assertTrue(videos.isHidden());

        // Calling the registered completion listener by hand marks the end of playback, since the
        // shadow VideoView plays nothing.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        // After completion the viewer is no longer added and the list is shown again.
        assertFalse(viewer.isAdded());
        assertFalse(videos.isHidden());
    }
}
