/*
 * Checks that when the media config gives the Location item the "ABCLocation" collection layout,
 * the screen opens with its map shown, and that the tab buttons switch between the daily list, the
 * first day's hours and the alerts. The layout key is written into the config before launch and
 * removed after each test, so later tests in the JVM see the default layout. The daily and hourly
 * views share one ExpandableListView: days are groups and hours are their children.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTForecastTabbedFragmentTest {
    private StubServer server;

    @SuppressWarnings("unchecked")
    private static Map<String, Object> locationItem() {
        Map<String, Object> first = (Map<String, Object>) WHTMediaConfigManager.getInstance().getInterfaceSections().get(0);
        return (Map<String, Object>) ((List<Object>) first.get("items")).get(0);
    }

    @After
    public void restore() {
        // The manager is a singleton, so without this removal the tabbed layout would reach later
        // tests.
        locationItem().remove("collectionLayoutPhone");
        WHTHost.stop(server);
    }

    @Test
    public void theTabbedLayoutShowsTheMapThenDailyHourlyAndAlertTabs() throws Exception {
        // A media config whose Location screen takes the tabbed collection layout.
        locationItem().put("collectionLayoutPhone", "ABCLocation");
        server = WHTHost.serve(new File("stubs/data"));
        WDTPrefsHelper.setUnitSystem("us");
        WHTHost.device(32.47, -97.52);
        final WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();
        final ExpandableListView list = main.findViewById(R.id.listView);
        assertTrue(WHTHost.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mapFragmentContainer).getVisibility());

        // button2 is the daily tab: one group per day, seven in all, with short day names such as
        // "Wed".
        main.findViewById(R.id.button2).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        View day = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("72°F", ((TextView) day.findViewById(R.id.maxTemp)).getText().toString());
        assertEquals("Wed", ((TextView) day.findViewById(R.id.forecastTitle)).getText().toString());

        // button3 is the hourly tab. It expands the first day, whose first child is that day's
        // first hour.
        main.findViewById(R.id.button3).performClick();
        assertTrue(list.isGroupExpanded(0));
        View hour = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("12 AM", ((TextView) hour.findViewById(R.id.forecastTitle)).getText().toString());
        assertEquals("55°F", ((TextView) hour.findViewById(R.id.maxTemp)).getText().toString());

        // button4 is the alerts tab. With no active alerts, the empty label is shown.
        main.findViewById(R.id.button4).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.alertsGroupContainer).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noActiveAlerts).getVisibility());
    }
}
