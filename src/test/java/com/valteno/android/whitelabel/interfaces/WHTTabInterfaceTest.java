/*
 * Checks the tab root interface. launchWithTabs sets the media config's rootInterface to "tab" and
 * replaces the items of the first interface section with the JSON given. It then launches the app.
 * The tests assert that the tab bar has one child per item, that a tap swaps the fragment in
 * tabContentLayout, and that a viewed push alert brings back the Location tab. The media config is
 * held by a singleton that outlives each test, so restore puts back "sidebar" and the saved items.
 */
package com.valteno.android.whitelabel.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.common.push.WDTEventPushAlertReceived;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTLocationFragment;
import com.valteno.android.whitelabel.fragments.pdf.WHTPDFFragment;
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
public class WHTTabInterfaceTest {
    private StubServer server;
    /**
     * The first section's items as they were before launchWithTabs replaced them; restore writes
     * them back.
     */
    private List<Object> firstSectionItems;

    @After
    public void restore() {
        Map<String, Object> config = WHTMediaConfigManager.getInstance().getMediaConfig();
        config.put("rootInterface", "sidebar");
        ((Map<String, Object>) WHTMediaConfigManager.getInstance().getInterfaceSections().get(0)).put("items", firstSectionItems);
        // A sticky event left in place would be delivered again to subscribers in later tests.
        WDTEventPushAlertReceived.clearStickyEvent();
        WHTHost.stop(server);
    }

    @Test
    public void aTabRootBuildsOneTabPerItemOfTheFirstSectionAndATapSwitchesTabs() throws Exception {
        // A media config with root "tab" whose first section holds Location, Web and PDF, each
        // with a tab image.
        WHTMainActivity main = launchWithTabs(
                "{\"class\": \"Location\", \"title\": \"Weather\", \"image\": \"current_location\"},"
                + "{\"class\": \"Web\", \"title\": \"Web\", \"image\": \"web_next\"},"
                + "{\"class\": \"PDF\", \"title\": \"PDF\", \"image\": \"web_back\"}");

        ViewGroup tabBar = (ViewGroup) main.findViewById(R.id.tabBar);
        // Three items give three tabs, and child 2 showing "PDF" shows that the tabs keep the
        // items' order.
        assertEquals(3, tabBar.getChildCount());
        assertEquals("PDF", ((TextView) tabBar.getChildAt(2).findViewById(R.id.tabTitle)).getText().toString());

        tabBar.getChildAt(2).performClick();
        // Running the main looper lets the work posted by the click finish before the content
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = main.getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.tabContentLayout) instanceof WHTPDFFragment);
        assertTrue(fragments.findFragmentById(R.id.tabContentLayout).isVisible());
    }

    @Test
    public void aPushAlertViewedWhileAnotherTabShowsSwitchesToTheLocationTab() throws Exception {
        WHTMainActivity main = launchWithTabs(
                "{\"class\": \"Location\", \"title\": \"Weather\", \"image\": \"current_location\"},"
                + "{\"class\": \"PDF\", \"title\": \"PDF\", \"image\": \"web_back\"}");
        ((ViewGroup) main.findViewById(R.id.tabBar)).getChildAt(1).performClick();
        // The test switches to the PDF tab first, so that the alert arrives while a tab other than
        // Location is showing.
        shadowOf(Looper.getMainLooper()).idle();

        // Posted as the push dialog's View button does.
        WDTEventPushAlertReceived.postStickyEvent(WDTPushAlert.pushAlertFromNotificationPayload(
                "{\"aps\":{\"sound\":\"tow.aiff\",\"alert\":{\"alertid\":\"301\",\"body\":\"Tornado Warning\"}}}"),
                WDTLocationManager.getInstance().getSelectedLocation());
        // Idling again lets the sticky event be handled before the shown fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.tabContentLayout);
        assertTrue(shown instanceof WHTLocationFragment);
        assertTrue(shown.isVisible());
    }

    /** Starts the app with root "tab" and the given items as its first section. */
    private WHTMainActivity launchWithTabs(String inItems) throws Exception {
        Map<String, Object> config = WHTMediaConfigManager.getInstance().getMediaConfig();
        Map<String, Object> first = (Map<String, Object>) WHTMediaConfigManager.getInstance().getInterfaceSections().get(0);
        firstSectionItems = (List<Object>) first.get("items");
        // The items are wrapped as {"items": [...]} so that the string parses as one JSON object;
        // the parsed "items" list is then taken back out. The strings passed in must therefore be
        // comma-joined array elements.
        first.put("items", WDTGsonUtils.mapFromJson(WDTGsonUtils.jsonObjectFromString("{\"items\": [" + inItems + "]}")).get("items"));
        // Both config changes are made before the launch below, so the started app sees root "tab"
        // with the new items.
        config.put("rootInterface", "tab");
        server = WHTHost.serve(new File("stubs/data"));
        WHTHost.device(35.47, -97.52);
        return WHTHost.handOver(WHTHost.launch()).get();
    }
}
