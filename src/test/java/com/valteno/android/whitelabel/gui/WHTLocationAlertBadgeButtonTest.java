/*
 * Checks that the sidebar row of a location shows that location's alert count and the badge image
 * of its highest alert level, and that the badge still fits inside the row at the drawer's width.
 * The test starts the alerts stub server and the app at fixed coordinates, then waits until the
 * alert list fragment holds both alerts. Next it builds the first sidebar row that carries a
 * location and inspects that row's badge. The server is stopped in the finally block, so a failed
 * assertion does not leave it running for later tests.
 */
package com.valteno.android.whitelabel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.application.gui.listAdapters.WDTSectionedListAdapter;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTAlertsHost;
import com.valteno.android.whitelabel.fragments.location.alert.WHTLocationAlertListFragment;
import com.valteno.android.whitelabel.interfaces.sidebar.WHTSidebarListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTLocationAlertBadgeButtonTest {

    /** Norman, OK: its tile has a tornado warning and a flash flood watch (test data). */
    @Test
    public void theSidebarRowOfTheLocationShowsItsAlertCountOnTheBadgeOfItsHighestLevel() throws Exception {
        StubServer server = WHTAlertsHost.serve();
        try {
            WHTMainActivity main = WHTAlertsHost.start(35.22, -97.44);
            final ListFragment list = WHTAlertsHost.fragment(main, WHTLocationAlertListFragment.TAG);
            // Waiting for exactly 2 entries makes sure both alerts have loaded before the badge is
            // read; reading earlier could show a count of 0 or 1.
            assertTrue(WHTHost.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2));

            // The sidebar is taken as child 1 of the drawer layout, so this cast depends on the
            // order of the drawer's children.
            WHTSidebarListView sidebar = (WHTSidebarListView) ((ViewGroup) main.findViewById(R.id.drawer_layout)).getChildAt(1);
            WDTSectionedListAdapter adapter = (WDTSectionedListAdapter) sidebar.getAdapter();
            View row = null;
            // Rows with null custom data, or with a record that has no location, are skipped; the
            // loop stops at the first row that has a location.
            for (int i = 0; i < adapter.getCount() && row == null; i++) {
                Object record = adapter.getCustomData(i);
                if (record != null && ((WHTSidebarListView.WHTSidebarRecord) record).getLocation() != null) {
                    row = adapter.getView(i, null, sidebar);
                }
            }
            WHTLocationAlertBadgeButton badge = (WHTLocationAlertBadgeButton) row.findViewById(R.id.alertBadge);
            assertEquals(View.VISIBLE, badge.getVisibility());
            // Child 1 of the badge is the count text and child 0 is its image; the red drawable is
            // expected because the warning outranks the watch.
            assertEquals("2", ((TextView) badge.getChildAt(1)).getText().toString());
            assertEquals(R.drawable.alert_badge_red, shadowOf(((ImageView) badge.getChildAt(0)).getDrawable()).getCreatedFromResId());

            // Laid out in the drawer's width, the row keeps room for the location's name.
            row.measure(View.MeasureSpec.makeMeasureSpec(sidebar.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            // The row is measured at the exact drawer width with unspecified height and then laid
            // out at that measured size, so the widths and right edges checked below are real
            // values rather than 0.
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            assertTrue(row.findViewById(R.id.label).getWidth() > 0);
            // The badge must end within the row, and its count text must end within the badge.
            assertTrue(badge.getRight() <= row.getWidth() && badge.getChildAt(1).getRight() <= badge.getWidth());
        } finally {
            WHTAlertsHost.stop(server);
        }
    }
}
