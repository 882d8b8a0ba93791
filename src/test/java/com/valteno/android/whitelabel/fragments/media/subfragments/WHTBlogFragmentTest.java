package com.valteno.android.whitelabel.fragments.media.subfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;
import com.valteno.android.whitelabel.fragments.web.WHTSimpleWebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WHTBlogFragmentTest extends WHTMediaTestBase {

    @Test
    public void listsTheArticlesAndOpensTheTappedOneOnTheWeb() throws Exception {
        WHTBlogFragment blog = section(openMedia("Blog"));
        final ListView list = (ListView) blog.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Morning forecast", ((TextView) row.findViewById(R.id.blogTitle)).getText().toString());
        assertEquals("Storms later today", ((TextView) row.findViewById(R.id.blogDesc)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.blogImageView).getVisibility());

        list.performItemClick(row, 0, 0);
        idle();
        WHTSimpleWebFragment web = (WHTSimpleWebFragment) topFragment();
        assertEquals("https://content.weatherfeeds.example/video/1", web.getArguments().getString("url"));
        assertTrue(blog.isHidden());
    }

    @Test
    public void aBlogThatCannotBeLoadedStaysEmpty() throws Exception {
        final WHTMediaFragment media = openMedia("Old blog");
        waitFor(() -> media.getMediaProvider().feedForIndex(0).getLastError() != null);
        idle();
        assertNull(((ListView) section(media).getView().findViewById(android.R.id.list)).getAdapter());
    }
}
