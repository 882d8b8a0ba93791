/*
 * Tests, on the media station the base class starts, that tapping the section header of a feed
 * inside the "All" Media item opens a details media fragment with just that feed. The details
 * screen must hold one feed of account type "cj", hide that section's own header, and keep "All"
 * as the header bar's title.
 */
package com.valteno.android.whitelabel.fragments.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTCellJournalistFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTVideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WHTMediaFragmentTest extends WHTMediaTestBase {

    @Test
    public void aSectionHeaderOpensTheDetailsScreenOfThatFeed() throws Exception {
        WHTMediaFragment media = openMedia("All");
        // The All item shows two section fragments, and the cast below relies on the
        // cell-journalist one being at index 1.
        assertEquals(2, media.getChildFragmentManager().getFragments().size());
        WHTCellJournalistFragment photos = (WHTCellJournalistFragment) media.getChildFragmentManager().getFragments().get(1);

        photos.getView().findViewById(R.id.sectionHeaderView).performClick();
        // The click's fragment transaction runs on the main looper, so the looper is idled before
        // the top fragment is read.
        idle();
        WHTMediaFragment details = (WHTMediaFragment) topFragment();
        assertEquals(1, details.getMediaProvider().feedsCount());
        assertEquals("cj", details.getMediaProvider().accountTypeForIndex(0));
        WHTCellJournalistFragment section = section(details);
        assertEquals(View.GONE, section.getView().findViewById(R.id.sectionHeaderView).getVisibility());
        assertEquals("All", activity.getHeaderBar().getTitle().toString());
        // With only the uploading feed left, the header bar carries its upload button.
        assertNotNull(headerButton());
    }
}
