/*
 * Shows an opt-out web page whose URL comes from WHTJalvilixManager and is loaded one second after
 * each resume through a delayed main-thread runnable. The WebView runs JavaScript with zoom and
 * wide-viewport settings. A custom WebViewClient catches links whose scheme starts with nielsen
 * and hands them back to the manager instead of navigating. The application-state service
 * connection is bound in onStart and unbound in onStop, and onStart turns off fragment unloading
 * on suspend.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTJalvilixManager;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

/**
 * Shows the Nielsen opt-out page. It forwards pause, resume and destroy to WHTJalvilixManager and
 * ignores every Jalvilix data and video event.
 */
public class WHTSupportNielsenActivity extends AppCompatActivity implements JalvilixGlobals.JalvilixDataEventListener,
        JalvilixGlobals.JalvilixVideoEventListener {

    private WDTApplicationStateServiceConnection serviceConnection;
    private WebView webView;

    //==============================================================================================
    // Activity Overrides
    //==============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_webpage);

        // Configure application state service connection
        serviceConnection = new WDTApplicationStateServiceConnection();

        // View
        webView = (WebView) findViewById(R.id.webView);
        // Settings are applied here, before any page loads; the page itself is loaded later by
        // nielsenOptOutRunnable.
        configureWebView(webView);

        // Jalvilix
        WHTJalvilixManager.getInstance().jalvilixSDK();
    }

    private void configureWebView(WebView inWebView) {
        WebSettings settings = inWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        // Wide viewport with overview mode lays the page out at its own width and zooms out so it
        // first fits the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the title setup is
        // skipped in that case.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.supportAboutNielsen));
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Configure application state service connection
        serviceConnection.bindToService(this);

        // Media Configuration
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WHTJalvilixManager.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules one more load after 1000 ms, so coming back to this screen loads
        // the opt-out page again.
        WHTJalvilixManager.getInstance().onResume();

        // Delay loading page
        WDTDispatchUtils.performMainThreadRunnableAfterDelay(nielsenOptOutRunnable, 1000L);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Application State
        serviceConnection.unbindFromService(this);
    }

    @Override
    protected void onDestroy() {
        // Jalvilix is torn down before super.onDestroy, the reverse of the other lifecycle hooks.
        WHTJalvilixManager.getInstance().onDestroy();
        super.onDestroy();
    }

    //==============================================================================================
    // Nielsen Opt Out
    //==============================================================================================

    private Runnable nielsenOptOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Read when the runnable runs, not in onCreate, so the manager's current URL is used
            // at that moment.
            String url = WHTJalvilixManager.getInstance().nielsenOptOutUrl();

            // A URL that fails isValid is not loaded, but it is still logged below when it is
            // non-null.
            if (WDTStringUtils.isValid(url)) {
                webView.setWebViewClient(new NielsenOptOutWebViewClient());
                webView.loadUrl(WDTServerSetting.rewrite(url));
            }
            if (url != null) {
                Log.d("WDTNielsen", "Nielsen opt-out URL: " + url);
            }
            else {
                Log.d("WDTNielsen", "Nielsen opt-out URL is NULL!");
            }
        }
    };

    /**
     * As a static nested class it holds no reference to the activity and reaches shared state only
     * through the WHTJalvilixManager singleton.
     */
    private static class NielsenOptOutWebViewClient extends WebViewClient {
        public NielsenOptOutWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView inView, String inUrl) {
            Uri uri = Uri.parse(inUrl);
            boolean hasNielsenScheme = false;

            if (uri != null) {
                // Any scheme beginning with "nielsen" is handed to WHTJalvilixManager. Returning
                // true stops the WebView from navigating there, while other links load normally.
                hasNielsenScheme = uri.getScheme().startsWith("nielsen");

                if (hasNielsenScheme) {
                    // Stores the whole link string, not only its scheme.
                    WHTJalvilixManager.getInstance().setNielsenOptOutUrl(inUrl);
                }
            }
            // False for a null parse result or any other scheme, letting the WebView load the link
            // itself.
            return hasNielsenScheme;
        }
    }

    //==============================================================================================
    // Jalvilix Data Event Listener
    //==============================================================================================

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent inEvent, String inString, Bundle inExtra) {
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent inEvent, Bundle inExtra) {
        return false;
    }
}
