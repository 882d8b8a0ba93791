/*
 * Checks the weather screen's ad banner and analytics from the app's start. The test launches the
 * main activity at a fix and expects exactly one banner with the configured ad unit. It reads the
 * GoogleAnalytics log for the Weather page hit. WDTAdManager is then expected on the default event
 * bus only while the activity is resumed. The banner is removed and its layout hidden once the
 * activity is destroyed.
 */
package com.valteno.android.whitelabel.fragments.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.BaseAdView;
import com.valteno.android.ads.WDTAdManager;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubs.server.StubServer;

/** The weather screen's ads and analytics, as its media config gives them, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WHTLocationFragmentAdsTest {
    /**
     * Field initialisers run for each test instance, so a server exists before the test method and
     * stopServer ends it.
     */
    private StubServer server = WHTHost.serve(new File("stubs/data"));

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void theScreenShowsItsBannerWhileItLivesAndSendsItsPageHit() throws Exception {
        WHTHost.device(35.47, -97.52);
        ActivityController<WHTMainActivity> controller = WHTHost.handOver(WHTHost.launch());
        ViewGroup ads = (ViewGroup) controller.get().findViewById(R.id.adViewLayout);

        assertEquals(1, ads.getChildCount());
        // The banner's ad unit id comes from the media config served from stubs/data.
        assertEquals("/1000001/weather", ((BaseAdView) ads.getChildAt(0)).getAdUnitId());
        StringBuilder hits = new StringBuilder();
        // The hits are joined so that a failed assert prints every logged line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            hits.append(item.msg).append('\n');
        }
        // The cd parameter of the logged hit carries the screen name Weather.
        assertTrue(hits.toString(), hits.toString().contains("cd=Weather"));

        controller.pause();
        // Pausing takes the ad manager off the default bus, and resuming puts it back.
        assertFalse(EventBus.getDefault().isRegistered(WDTAdManager.getInstance()));
        controller.resume();
        assertTrue(EventBus.getDefault().isRegistered(WDTAdManager.getInstance()));
        controller.pause().stop().destroy();
        // After destroy the layout has no children and is GONE, so the banner is both removed and
        // hidden.
        assertEquals(0, ads.getChildCount());
        assertEquals(View.GONE, ads.getVisibility());
    }
}
