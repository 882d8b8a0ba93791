/*
 * Hosts the store screen: it inflates the store layout, installs the header bar as the support
 * action bar, and forwards activity results to the feature manager's store so purchase flows can
 * complete. A service connection created in onCreate is bound in onStart and unbound in onStop, so
 * it is held only while the activity is visible. Each resume records an "appear" analytics event.
 */
package com.valteno.android.whitelabel.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

public class WHTStoreActivity extends AppCompatActivity implements WHTHeaderBar.WHTHeaderBarInterface {

    // ++Private Vars

    private WHTHeaderBar headerBar;

    private WDTApplicationStateServiceConnection serviceConnection;

    // --Private Vars

    // ++Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);

        // Created here so it already exists when onStart binds it, since onStart always runs after
        // onCreate.
        serviceConnection = new WDTApplicationStateServiceConnection();
        
        // Keep fragments loaded while the app is suspended
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

        initHeaderBar();
    }

    // --Lifecycle

    // ++Getters & Setters
    @Override
    public WHTHeaderBar getHeaderBar() {
        return headerBar;
    }

    // --Getters & Setters

    // ++Private Methods
    private void initHeaderBar() {
        // The layout's toolbar must be a WHTHeaderBar, or this cast throws; getHeaderBar hands out
        // this same instance.
        headerBar = (WHTHeaderBar) findViewById(R.id.toolbar);
        setSupportActionBar(headerBar);
    }

    // --Private Methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Relies on the header bar installed as the support action bar during onCreate; without it
        // getSupportActionBar would return null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Store");
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        WDTAnalyticsManager.getInstance().trackEvent("appear");
    }

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);

        // The store fragment's purchases report back to this activity.
        WHTFeatureManager.getInstance().getStore().handleActivityResult(inRequestCode, inResultCode, inData);
    }

    @Override
    protected void onStart() {
        super.onStart();

        serviceConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        serviceConnection.unbindFromService(this);
    }
}
