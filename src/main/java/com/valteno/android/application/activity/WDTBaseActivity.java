/*
 * A framework Activity that creates a WDTBaseActivityHelper in onCreate. Each later lifecycle
 * callback calls the framework version first and then the helper, so the helper is null before
 * onCreate. Permission results go to the shared WDTPermissionsManager instead of the helper. A
 * back press goes to the helper first, and the default handling runs only when the helper returns
 * false.
 */
package com.valteno.android.application.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valteno.android.core.managers.WDTPermissionsManager;

/**
 * Core Android activity controller for a plain framework Activity host.
 * Adds helpers for WDT PDK application state manager
 * and activity lifecycle event helpers, as WDTBaseFragmentActivity does.
 */
@SuppressLint("Registered")
public class WDTBaseActivity extends Activity {

    private WDTBaseActivityHelper activityHelper;

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        // The helper is created after super.onCreate and before any other forwarded callback can
        // use it.
        this.activityHelper = new WDTBaseActivityHelper(this);
        this.activityHelper.onCreate(this.getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.activityHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.activityHelper.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.activityHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.activityHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.activityHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);
        this.activityHelper.onActivityResult(inRequestCode, inResultCode, inData);
    }

    @Override
    public void onRequestPermissionsResult(int inRequestCode, String[] inPermissions, int[] inGrantResults) {
        // Neither super nor the helper is called here. Every permission result goes only to the
        // manager singleton.
        WDTPermissionsManager.getInstance().processPermissions(inRequestCode, inPermissions, inGrantResults);
    }

    @Override
    public void onBackPressed() {
        // When the helper returns true, the press counts as consumed and the activity stays open.
        if (!this.activityHelper.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
