package com.valteno.android.whitelabel.fragments.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.fragments.WHTScreens;
import com.valteno.android.whitelabel.managers.WHTJalvilixManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTSupportNielsenActivityTest {
    private StubServer server = WHTHost.serve(WHTScreens.DATA);

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void loadsTheSdksOptOutPageAndHandsTheChoiceBack() throws Exception {
        WHTSupportFragment support = WHTScreens.open(WHTSupportFragment.class);
        View row = support.getView().findViewById(R.id.nielsenOptOut);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent opened = shadowOf(support.getActivity()).getNextStartedActivity();

        ActivityController<WHTSupportNielsenActivity> nielsen = Robolectric.buildActivity(WHTSupportNielsenActivity.class, opened).create().start();
        // The opt-out page's address as the SDK holds it (the measurement service is not had here).
        WHTJalvilixManager.getInstance().setNielsenOptOutUrl("https://weather.example/nielsen/optout.html");
        nielsen.resume();
        WebView page = nielsen.get().findViewById(R.id.webView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("https://weather.example/nielsen/optout.html", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, "https://weather.example/nielsen/about.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, "nielsenappsdk://1"));
        assertEquals("nielsenappsdk://1", WHTJalvilixManager.getInstance().nielsenOptOutUrl());
        nielsen.pause().stop().destroy();
    }
}
