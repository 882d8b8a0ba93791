package com.valteno.android.core.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.app.Fragment;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;

import java.lang.ref.WeakReference;

/**
 * Shared lifecycle logic for the base fragments, as WDTBaseActivityHelper is for the base
 * activities: while the fragment is started its activity is bound to the application state
 * service. The fragment is held weakly, and each hook does nothing once it has been collected.
 * WDTBaseSupportFragmentHelper serves the support fragments the same way.
 */
public class WDTBaseFragmentHelper {

    protected final WeakReference<Fragment> mFragmentRef;
    private final WDTApplicationStateServiceConnection connection = new WDTApplicationStateServiceConnection();

    public WDTBaseFragmentHelper(Fragment inFragment) {
        this.mFragmentRef = new WeakReference<>(inFragment);
    }

    public void onCreate(Bundle inSavedState) {
    }

    public void onActivityCreated(Bundle inSavedState) {
    }

    public void onStart() {
        Activity activity = activity();
        if (activity != null) {
            connection.bindToService(activity);
        }
    }

    public void onStop() {
        Activity activity = activity();
        if (activity != null) {
            connection.unbindFromService(activity);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    protected Activity activity() {
        Fragment fragment = mFragmentRef.get();
        return fragment != null ? fragment.getActivity() : null;
    }
}
