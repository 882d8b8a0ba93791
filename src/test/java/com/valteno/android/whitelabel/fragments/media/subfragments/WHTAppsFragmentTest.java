/*
 * Tests that the Apps Media item lists the served app in one row with its name, button text,
 * description and icon, and that tapping the row starts a view intent for its store page. The
 * description and icon are polled with waitFor, since they may fill in after the row appears.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WHTAppsFragmentTest extends WHTMediaTestBase {

    @Test
    public void showsEachAppWithItsDescriptionAndIconAndOpensItsStorePage() throws Exception {
        WHTAppsFragment apps = section(openMedia("Apps"));
        final ListView list = (ListView) apps.getView().findViewById(android.R.id.list);
        // The list fills only after the feed loads from the local server, so the test polls until
        // exactly one row exists.
        waitFor(() -> list.getChildCount() == 1);
        final View row = list.getChildAt(0);
        assertEquals("Radar", ((TextView) row.findViewById(R.id.appName)).getText().toString());
        assertEquals("Get App", ((TextView) row.findViewById(R.id.appButton)).getText().toString());
        waitFor(() -> ((TextView) row.findViewById(R.id.appDescText)).getText().toString().startsWith("Radar loops for your area."));
        waitFor(() -> ((ImageView) row.findViewById(R.id.appIcon)).getDrawable() != null);

        // This runs the list's item click listener for position 0. Robolectric's shadow records
        // the started activity instead of launching it, so the next line can read the intent back.
        list.performItemClick(row, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.radar", started.getDataString());
    }
}
