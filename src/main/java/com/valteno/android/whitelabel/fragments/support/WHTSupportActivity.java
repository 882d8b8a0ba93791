/*
 * Hosts the support layout as a standalone activity with an up-navigation toolbar titled Support.
 * The application-state service connection is created once in onCreate, bound in onStart and
 * unbound in onStop, matching the visible lifetime. Each onResume records an appear event through
 * the shared WDTAnalyticsManager instance.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.whitelabel.R;

public class WHTSupportActivity extends AppCompatActivity {

    private WDTApplicationStateServiceConnection serviceConnection;

    //==============================================================================================
    // Activity Overrides
    //==============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        serviceConnection = new WDTApplicationStateServiceConnection();

        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Support");
        // Returning false keeps the options menu hidden, so this override only sets up the action
        // bar.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        WDTAnalyticsManager analytics = WDTAnalyticsManager.getInstance();
        // Tracked in onResume rather than onStart, so the event fires again whenever the activity
        // returns to the foreground, including after a pause without a stop.
        analytics.trackEvent("appear");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Application State Service
        serviceConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Application State Service
        serviceConnection.unbindFromService(this);
    }

    //==============================================================================================
    // Private Methods
    //==============================================================================================

    private void initialize() {
    }
}
