/*
 * Abstract support-library map fragment that creates a WDTBaseSupportFragmentHelper on attach and
 * passes it each later lifecycle callback. It mirrors the platform MapFragment base class in the
 * same package. Each override calls super first and then the helper, so the helper always follows
 * the map fragment's own handling of a step.
 */
package com.valteno.android.location.maps;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;
import com.valteno.android.core.fragment.WDTBaseSupportFragmentHelper;

/**
 * EXTENDS SupportMapFragment
 * Base fragment that forwards its lifecycle callbacks to a helper
 */
public abstract class WDTBaseSupportMapFragment extends SupportMapFragment {

    // -------------------------------------------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------------------------------------------

    private WDTBaseSupportFragmentHelper helper;

    // -------------------------------------------------------------------------------------------------------------
    // Life Cycle
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Activity inActivity) {
        super.onAttach(inActivity);
        // Built on attach because it needs this fragment instance. Every callback below uses it
        // without a null check, so it relies on onAttach running before onCreate.
        helper = new WDTBaseSupportFragmentHelper(this);
    }

    @Override
    public void onCreate(Bundle inSavedState) {
        super.onCreate(inSavedState);
        // Super runs first, so the map fragment has handled the saved state before the helper gets
        // the same Bundle.
        helper.onCreate(inSavedState);
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);
        helper.onActivityCreated(inSavedState);
    }

    @Override
    public void onStart() {
        super.onStart();
        helper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        helper.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        helper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is not cleared here; the next onAttach replaces it.
        helper.onDestroy();
    }

}
