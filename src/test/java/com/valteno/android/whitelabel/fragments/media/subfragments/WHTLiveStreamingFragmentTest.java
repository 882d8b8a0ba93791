/*
 * Robolectric test for the live streaming section. The list is expected to hold its two streams as
 * soon as the section opens. A refresh of the section's first feed must hand the same two streams
 * back. Tapping the second row must open the video viewer on that stream.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaVideoViewerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WHTLiveStreamingFragmentTest extends WHTMediaTestBase {

    @Test
    public void listsTheConfiguredStreamsAndPlaysTheTappedOne() throws Exception {
        WHTMediaFragment media = openMedia("Live");
        WHTLiveStreamingFragment live = section(media);
        ListView list = (ListView) live.getView().findViewById(android.R.id.list);
        // There is no waitFor here, unlike the feed-fed sections: the adapter must already hold
        // both rows when the view exists.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Live Video", ((TextView) row.findViewById(R.id.titleView)).getText().toString());

        // A pull to refresh refreshes the feed, which hands the streams to the list again.
        media.getMediaProvider().feedForIndex(0).refresh(true);
        idle();
        // The count staying at 2 after the refresh shows that the streams are replaced, not
        // appended.
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 picks the second stream, the one titled Live Video; the row view is only the
        // clicked view.
        list.performItemClick(row, 1, 1);
        idle();
        WHTMediaVideoViewerFragment viewer = (WHTMediaVideoViewerFragment) topFragment();
        VideoView video = (VideoView) viewer.getView().findViewById(R.id.videoView);
        assertEquals("https://content.weatherfeeds.example/live/2.m3u8", shadowOf(video).getVideoURIString());
    }
}
