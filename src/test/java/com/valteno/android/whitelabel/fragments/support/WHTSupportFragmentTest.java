/*
 * Opens the support screen against the stub server and checks its version text, the terms and
 * acknowledgements pages, each contact row's intent and the crash log button's toast. Intents are
 * only recorded by the shadow activity, so each is taken from the queue; for the two pages it is
 * then used to build the target activity.
 */
package com.valteno.android.whitelabel.fragments.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.fragments.WHTScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTSupportFragmentTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server, which
     * stopServer ends.
     */
    private StubServer server = WHTHost.serve(WHTScreens.DATA);

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void showsTheVersionAndOpensTheTermsAcknowledgementsAndContactRows() throws Exception {
        WHTSupportFragment support = WHTScreens.open(WHTSupportFragment.class);
        View view = support.getView();
        ShadowActivity main = shadowOf(support.getActivity());
        assertTrue(((TextView) view.findViewById(R.id.versionInfo)).getText().toString().endsWith(" 1.0 (1)"));

        view.findViewById(R.id.termsOfUse).performClick();
        Intent terms = main.getNextStartedActivity();
        // The terms activity is built from the recorded intent, and its text must begin with the
        // terms heading.
        TextView text = Robolectric.buildActivity(WHTSupportTermsOfUseActivity.class, terms).setup().get().findViewById(R.id.termsOfUseText);
        assertTrue(text.getText().toString().startsWith("Terms of Use"));

        view.findViewById(R.id.acknowledgements).performClick();
        Intent acknowledgements = main.getNextStartedActivity();
        WHTSupportAcknowledgementsActivity page = Robolectric.buildActivity(WHTSupportAcknowledgementsActivity.class, acknowledgements).setup().get();
        // The acknowledgements come from a bundled asset page, not from the server.
        assertEquals("file:///android_asset/html/wdt_acknowledgements.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        ListView contacts = view.findViewById(android.R.id.list);
        // Index 0 is null because the first row sends e-mail and is checked apart from the URL
        // rows.
        String[] expected = {null, "https://weather.example/help", "https://twitter.com/weatherstation",
                "https://www.facebook.com/weatherstation", "https://m.youtube.com/user/weatherstation"};
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            View row = contacts.getAdapter().getView(i, null, contacts);
            // Each click queues one intent, taken off at once so the next row's intent is the next
            // one read.
            contacts.performItemClick(row, i, i);
            Intent started = main.getNextStartedActivity();
            if (i == 0) {
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                // The e-mail row starts a chooser around an ACTION_SEND intent with the support
                // address and device details in its text.
                started = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, started.getAction());
                assertEquals("support@weather.example", started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
                assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).contains("Registered Device: "));
            } else {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(expected[i], started.getDataString());
            }
        }
        // Checked after the loop, so all five rows have been clicked and checked.
        assertEquals(5, contacts.getAdapter().getCount());

        // The host has no crash log to read: the app says so.
        view.findViewById(R.id.buttonSendLog).performClick();
        // The toast appears after the click's work ends, so the test polls for its text.
        assertTrue(WHTHost.waitFor(() -> "No crash information recently logged.".equals(ShadowToast.getTextOfLatestToast())));
    }
}
