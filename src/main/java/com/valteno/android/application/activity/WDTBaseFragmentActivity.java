/*
 * AppCompat base activity that creates a WDTBaseActivityHelper in onCreate and forwards each
 * lifecycle callback, including activity results, to it after the superclass call. Because the
 * helper is created only in onCreate, subclasses must call super.onCreate before any other
 * forwarded callback can run. Permission results go to the permissions manager singleton. Back
 * presses go to the helper first and fall through to the default behaviour only when it returns
 * false. The save, restore and action mode overrides only delegate to the superclass.
 */
package com.valteno.android.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.ActionMode;

import com.valteno.android.core.managers.WDTPermissionsManager;

/**
 * Core Android activity controller for use with the
 * support library v4 fragment based requirements.
 * Adds helpers for WDT PDK application state manager
 * and activity lifecycle event helpers.
 */
public abstract class WDTBaseFragmentActivity extends AppCompatActivity implements AppCompatCallback {

    /**
     * Assigned in onCreate; every other callback dereferences it without a null check.
     */
    private WDTBaseActivityHelper activityHelper;

    @Override
    protected void onRestoreInstanceState(Bundle inSavedInstanceState) {
        super.onRestoreInstanceState(inSavedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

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

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);
        this.activityHelper.onActivityResult(inRequestCode, inResultCode, inData);
    }

    @Override
    public void onRequestPermissionsResult(int inRequestCode, String[] inPermissions, int[] inGrantResults) {
        super.onRequestPermissionsResult(inRequestCode, inPermissions, inGrantResults);
        // The superclass call comes first; the permissions manager then processes the same request
        // code and arrays.
        WDTPermissionsManager.getInstance().processPermissions(inRequestCode, inPermissions, inGrantResults);
    }

    @Override public void onBackPressed() {
        if (!this.activityHelper.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode inMode) {
        super.onSupportActionModeStarted(inMode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode inMode) {
        super.onSupportActionModeFinished(inMode);
    }

}
