/*
 * ListActivity base that mirrors WDTBaseFragmentActivity. It creates a WDTBaseActivityHelper in
 * onCreate and forwards start, stop, pause, resume, destroy and back-press callbacks to it after
 * the superclass call. Permission results go to the permissions manager singleton. Unlike the
 * fragment variant, activity results are not forwarded to the helper.
 */
package com.valteno.android.application.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.valteno.android.core.managers.WDTPermissionsManager;

/**
 * Core Android activity controller for use with the
 * Android List related class in lieu of Fragment class.
 * Adds helpers for WDT PDK application state manager
 * and activity lifecycle event helpers.
 */
public class WDTBaseListActivity extends ListActivity {
    /**
     * Package-private and created in onCreate; the other callbacks assume it is already set.
     */
    WDTBaseActivityHelper activityHelper;

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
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

    @Override public void onBackPressed() {
        if (!this.activityHelper.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int inRequestCode, String[] inPermissions, int[] inGrantResults) {
        WDTPermissionsManager.getInstance().processPermissions(inRequestCode, inPermissions, inGrantResults);
    }
}
