/*
 * Robolectric test for the photo grid section of the media screen. It waits for three grid items,
 * then taps the header bar button and checks the share dialog's message. It opens the first item
 * in the media viewer and checks its caption. It then pops back and opens the third item, which
 * must play in a video view.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaVideoViewerFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaViewerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WHTCellJournalistFragmentTest extends WHTMediaTestBase {

    @Test
    public void showsTheViewerMediaAndOpensAPhotoOrAVideo() throws Exception {
        WHTCellJournalistFragment photos = section(openMedia("Photos"));
        final GridView grid = (GridView) photos.getView().findViewById(R.id.cjGridView);
        // The grid's adapter can still be null before the feed arrives, hence the null check
        // before the count.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // The only feed allows uploads: the header bar carries the upload button.
        headerButton().performClick();
        idle();
        // idle runs the queued main-thread work so the dialog is showing before the latest alert
        // dialog is read.
        assertEquals("Share media:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        WHTMediaViewerFragment viewer = (WHTMediaViewerFragment) topFragment();
        // The caption is the item title, a newline, then the author followed by a time, so only
        // the fixed prefix is compared.
        assertTrue(((TextView) viewer.getView().findViewById(R.id.title)).getText().toString().startsWith("Hail\nSam at "));

        // Popping the viewer off the back stack returns to the grid, so the next tap opens a new
        // viewer.
        activity.getSupportFragmentManager().popBackStackImmediate();
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        idle();
        VideoView video = (VideoView) topFragment().getView().findViewById(R.id.videoView);
        // The third item is a video, so the top fragment's view holds a VideoView whose URI is
        // that item's media file.
        assertEquals("https://api.celljournalist.com/media/3.mp4", shadowOf(video).getVideoURIString());
    }
}
