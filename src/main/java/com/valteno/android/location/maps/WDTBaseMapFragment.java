/*
 * Abstract map fragment that creates a WDTBaseFragmentHelper when it attaches, then forwards each
 * later lifecycle callback to that helper. In every callback the superclass runs first and the
 * helper second, so the helper always acts on a map fragment that has already done its own work
 * for that step.
 */
package com.valteno.android.location.maps;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.MapFragment;
import com.valteno.android.core.fragment.WDTBaseFragmentHelper;

/**
 * EXTENDS MapFragment
 * Base fragment that forwards its lifecycle callbacks to a helper
 */
public abstract class WDTBaseMapFragment extends MapFragment {

    // -------------------------------------------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------------------------------------------

    private WDTBaseFragmentHelper helper;

    // -------------------------------------------------------------------------------------------------------------
    // Life Cycle
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Activity inActivity) {
        super.onAttach(inActivity);
        // The helper needs the attached fragment, so it is built here, not in the field. Every
        // later callback dereferences it, which depends on onAttach coming before onCreate in the
        // fragment lifecycle.
        helper = new WDTBaseFragmentHelper(this);
    }

    @Override
    public void onCreate(Bundle inSavedState) {
        super.onCreate(inSavedState);
        // The superclass restores its own state from the same Bundle before the helper sees it.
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
        // The helper is left in place after destroy; a new attach replaces it with a fresh
        // instance.
        helper.onDestroy();
    }

}
