/*
 * Opens the Nielsen opt-out row from the support screen, builds the activity it starts and checks
 * that its web view loads the SDK's opt-out page through the stub server. The page is fetched
 * again over HTTP to find its opt-out link. That link is then fed to the web view client, to show
 * that it is handed to the SDK and stored in the SDK's analytics object. The activity is torn down
 * at the end.
 */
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

import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.valteno.android.networking.WDTServerSetting;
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

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

        ActivityController<WHTSupportNielsenActivity> nielsen = Robolectric.buildActivity(WHTSupportNielsenActivity.class, opened).setup();
        WebView page = nielsen.get().findViewById(R.id.webView);
        // Advances the main looper's clock one second so tasks posted with a delay during start-up
        // run before the URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The SDK's page for the app's Nielsen settings, from the local server
        String address = shadowOf(page).getLastLoadedUrl();
        // The outside host appears as a path under the local server, followed by the app id and
        // further query parameters.
        assertTrue(address, address.startsWith(server.getBaseUrl() + "/optout.measurement.example/optout.html?app_id=sample-nielsen-app-id&"));
        String html;
        try (InputStream in = new URL(address).openStream()) {
            // With \A as delimiter the whole stream is one token, so next returns the full page.
            html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        // Captures the nielsen: address of the link whose text begins with "Opt out".
        Matcher optOut = Pattern.compile("href=\"(nielsen:[^\"]*)\">Opt out").matcher(html);
        assertTrue(html, optOut.find());

        // A tap on its opt-out link reaches the SDK, which keeps the page's address
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The page's own address is left to the web view to load, while the nielsen: link is taken
        // by the client.
        assertFalse(client.shouldOverrideUrlLoading(page, address));
        assertTrue(client.shouldOverrideUrlLoading(page, optOut.group(1)));
        // The user's choice is a private field of the SDK's analytics class, read through
        // reflection.
        Field choice = JalvilixSDK.Analytics.class.getDeclaredField("nielsenUserChoice");
        choice.setAccessible(true);
        assertEquals(optOut.group(1), choice.get(WHTJalvilixManager.getInstance().jalvilixSDK().analytics));
        // Rewriting the manager's opt-out URL for the stub server gives back the exact address the
        // page loaded.
        assertEquals(address, WDTServerSetting.rewrite(WHTJalvilixManager.getInstance().nielsenOptOutUrl()));
        // Pause, stop and destroy run in the order the activity lifecycle requires.
        nielsen.pause().stop().destroy();
    }
}
