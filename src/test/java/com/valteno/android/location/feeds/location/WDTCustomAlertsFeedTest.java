/*
 * Checks that a location's custom alerts feed fetches the device's active events, splits them by
 * location and by alert type, tells the location's observers about the change, and loads an
 * alert's details when asked. The push client's private device id is set through reflection so the
 * request has a device to ask about. The static custom alerts allowance is switched on inside the
 * test and switched off after it.
 */
package com.valteno.android.location.feeds.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationTestBase;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.pushlib.WDTPushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WDTCustomAlertsFeedTest extends WDTLocationTestBase {

    @After
    public void disallowCustomAlerts() {
        // The allowance is static, so without this reset it would carry over into later tests in
        // the same JVM.
        WDTCustomAlertsFeed.setCustomAlertsAllowed(false);
    }

    @Test
    public void theDevicesActiveEventsAreSplitPerLocationAndType() throws Exception {
        WDTPushManager push = startPushManager();
        push.setAuthenticationKey("test-key");
        // The device as registered earlier with the push API.
        Field apiClientField = WDTPushManager.class.getDeclaredField("apiClient");
        apiClientField.setAccessible(true);
        Object apiClient = apiClientField.get(push);
        // Both apiClient and its setDeviceId method are private, so setAccessible is needed before
        // reading the field and invoking the method.
        Method setDeviceId = apiClient.getClass().getDeclaredMethod("setDeviceId", String.class);
        setDeviceId.setAccessible(true);
        setDeviceId.invoke(apiClient, "device-1");

        WDTCustomAlertsFeed.setCustomAlertsAllowed(true);
        WDTLocation location = new WDTLocation("Norman, OK", 35.22, -97.44);
        // The identifier is set before getCustomAlertsFeed because events are split per location.
        location.setIdentifier("loc-1");
        final List<Object> changes = new ArrayList<>();
        location.addObserver((inObservable, inData) -> changes.add(inData));

        final WDTCustomAlertsFeed feed = location.getCustomAlertsFeed();
        // No refresh is called here: getting the feed is enough to start the fetch. Two alerts are
        // expected in total.
        waitFor(() -> feed.getAlertsCount() == 2);
        assertEquals("Heavy Rain", feed.getHeavyRainAlerts().get(0).alertName());
        // None of the served events is a tropical threat, so that count stays zero while the total
        // is two.
        assertEquals(0, feed.getTropicalThreatAlertsCount());
        assertTrue(changes.contains(WDTLocation.EnumFeed.HEAVY_RAIN));

        final WDTCustomAlert hail = feed.getCustomAlerts().get(0);
        assertEquals("#FF0000", hail.colorString());
        // No callback is passed to loadDetails; the test polls detailText instead.
        hail.loadDetails(null);
        waitFor(() -> "Large hail reported near Main St.".equals(hail.detailText()));
    }
}
