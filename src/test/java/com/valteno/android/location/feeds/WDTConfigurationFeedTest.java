/*
 * Checks that the configuration feed sends its station's media configuration to observers as a
 * JsonObject. A station id must be set before any configuration is delivered.
 */
package com.valteno.android.location.feeds;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.valteno.android.location.WDTLocationTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WDTConfigurationFeedTest extends WDTLocationTestBase {

    @Test
    public void theStationsMediaConfigurationReachesItsObservers() throws Exception {
        WDTConfigurationFeed feed = new WDTConfigurationFeed();
        final List<JsonObject> received = new ArrayList<>();
        feed.addObserver((inObservable, inData) -> received.add((JsonObject) inData));

        // This refresh runs before a station id is set and must deliver nothing. The size check
        // below expects exactly one object, and that object comes from the refresh after
        // setStationId.
        feed.refresh(true);
        feed.setStationId("KLOC");
        feed.refresh(true);
        waitFor(() -> !received.isEmpty());

        assertEquals(1, received.size());
        // The value of "root" comes from the served configuration data.
        assertEquals("tab", received.get(0).get("root").getAsString());
    }
}
