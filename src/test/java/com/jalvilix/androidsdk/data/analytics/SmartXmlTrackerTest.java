/*
 * Registers a videoView tracker through an EVENT_SMART_XML internal event, then feeds 33 playheads
 * from 0 to 16000 ms in 500 ms steps and checks which pings reach the stub server.
 */
package com.jalvilix.androidsdk.data.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixTestRig;
import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartXmlTrackerTest {

    private JalvilixTestRig rig;

    @After
    public void tearDown() {
        rig.tearDown();
    }

    @Test
    public void pingsTheVideoViewTrackerAtItsPlayOffsets() throws Exception {
        rig = new JalvilixTestRig("{}");
        List<String> pings = rig.record("/ads.example/track/");

        Bundle tracker = new Bundle();
        tracker.putString("type", "videoView");
        tracker.putString("url", "http://ads.example/track/view?ad=1");
        JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.EVENT_SMART_XML, tracker);
        for (long ts = 0; ts <= 16000; ts += 500) {
            Bundle playhead = new Bundle();
            playhead.putLong("ts", ts);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, playhead);
        }

        // Exactly three pings are expected: the first with init=1 and ct=0, then init=0 with ct=5
        // and with ct=10. No further ping is expected, even though the playheads run on to 16000
        // ms.
        assertEquals(Arrays.asList("/ads.example/track/view?ad=1&init=1&ct=0", "/ads.example/track/view?ad=1&init=0&ct=5",
                "/ads.example/track/view?ad=1&init=0&ct=10"), pings);
    }
}
