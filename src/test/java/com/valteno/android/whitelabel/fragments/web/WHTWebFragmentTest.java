/*
 * Opens the web screen against the stub server and checks that the configured page loads and that
 * the toolbar's back, forward, refresh and share buttons act on the web view. It also checks that
 * the web activity takes its URL, title and toolbar flag from its intent extras. Addresses on
 * outside hosts are loaded through the local server, as the expected URLs show.
 */
package com.valteno.android.whitelabel.fragments.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.fragments.WHTScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTWebFragmentTest {
    private StubServer server = WHTHost.serve(WHTScreens.DATA);

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void loadsTheConfiguredPageWithBackForwardRefreshAndShare() throws Exception {
        WHTWebFragment web = WHTScreens.open(WHTWebFragment.class);
        View view = web.getView();
        WebView page = view.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(page);
        // The configured page's host appears as a path under the server's base URL.
        String url = server.getBaseUrl() + "/assets.example/web/index.html";
        assertEquals(url, shadow.getLastLoadedUrl());

        // The user follows a link on the page.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(server.getBaseUrl() + "/assets.example/web/next.html");
        view.findViewById(R.id.toolbarBackButton).performClick();
        view.findViewById(R.id.toolbarNextButton).performClick();
        view.findViewById(R.id.toolbarRefreshButton).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());

        view.findViewById(R.id.toolbarShareButton).performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button copies the page address to the clipboard; idle lets the click's work
        // finish.
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read through the legacy text ClipboardManager, whose getText returns the last copied
        // text.
        CharSequence copied = ((ClipboardManager) web.getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        assertEquals(page.getUrl(), String.valueOf(copied));
        view.findViewById(R.id.toolbarShareButton).performClick();
        // The negative button instead opens the page in a browser with ACTION_VIEW.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(web.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page.getUrl(), browser.getDataString());
    }

    @Test
    public void theWebActivityShowsThePageOfItsExtras() throws Exception {
        // The extras give an absolute URL, a header title and a hidden toolbar.
        Intent intent = new Intent().putExtra("url", "https://assets.example/web/index.html").putExtra("title", "Station")
                .putExtra("toolbarHidden", true);
        WHTWebActivity activity = Robolectric.buildActivity(WHTWebActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Station", ((TextView) activity.findViewById(R.id.headerTextView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.webToolbarPanel).getVisibility());
        // The absolute URL from the extras is loaded through the local server too.
        assertEquals(server.getBaseUrl() + "/assets.example/web/index.html", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
