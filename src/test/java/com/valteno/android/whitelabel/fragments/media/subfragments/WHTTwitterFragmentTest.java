/*
 * Robolectric test for the Twitter section. The list shows one timeline entry as a bare TextView
 * row of handle and text, and the login button stays visible. The header bar's button starts a
 * chooser whose wrapped intent is a send action.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WHTTwitterFragmentTest extends WHTMediaTestBase {

    @Test
    public void showsTheUserTimelineAndComposesATweet() throws Exception {
        WHTTwitterFragment twitter = section(openMedia("Twitter"));
        final ListView list = (ListView) twitter.getView().findViewById(android.R.id.list);
        // The adapter has no null check: one is expected to be set from the start, with the count
        // reaching 1 once the timeline loads.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("@station: Clear skies", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // The login button stays visible even though the timeline is already showing.
        assertEquals(View.VISIBLE, twitter.getView().findViewById(R.id.twitterLoginButton).getVisibility());

        // The only feed is a Twitter feed: the header bar carries the compose button.
        headerButton().performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent is the chooser; the send intent itself sits in its EXTRA_INTENT
        // extra.
        assertEquals(Intent.ACTION_SEND, ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
