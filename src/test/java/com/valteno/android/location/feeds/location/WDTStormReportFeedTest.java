package com.valteno.android.location.feeds.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.location.WDTLocationTestBase;
import com.valteno.android.location.maps.stormreport.WDTStormReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WDTStormReportFeedTest extends WDTLocationTestBase {

    @Test
    public void stormReportsAroundTheLocationAreParsed() throws Exception {
        WDTStormReportFeed feed = new WDTStormReportFeed(new WDTLatLng(35.47, -97.52));
        final List<List<WDTStormReport>> received = new ArrayList<>();
        feed.addObserver((inObservable, inData) -> received.add((List<WDTStormReport>) inData));
        feed.refresh(true);
        waitFor(() -> !received.isEmpty());

        List<WDTStormReport> reports = received.get(0);
        assertEquals(2, reports.size());
        WDTStormReport hail = reports.get(0);
        assertEquals("Hail", hail.getEvent());
        assertEquals(1.75, hail.getMagnitude(), 1e-9);
        assertTrue(hail.getMeasured());
        assertFalse(reports.get(1).getMeasured());
        assertEquals(1780348500000L, hail.getDate().timeInMillis());
        assertEquals(35.5, hail.getLatitude(), 1e-9);
    }
}
