/*
 * Shows a bundled acknowledgements HTML page from the app's assets in a WebView, under an
 * up-navigation toolbar. A WDTApplicationStateServiceConnection is created in onCreate, bound in
 * onStart and unbound in onStop, so each start is paired with one stop. onStart also tells
 * WHTMediaConfigManager not to unload fragments on suspend.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.webkit.WebView;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

public class WHTSupportAcknowledgementsActivity extends AppCompatActivity {

    private WDTApplicationStateServiceConnection serviceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_webpage);

        // Configure application state service connection
        serviceConnection = new WDTApplicationStateServiceConnection();

        // View
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/html/wdt_acknowledgements.html");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Acknowledgements");
        // Returning false keeps the options menu from being shown; the method only configures the
        // action bar.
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
    protected void onStop() {
        super.onStop();

        // Application State
        serviceConnection.unbindFromService(this);
    }
}
