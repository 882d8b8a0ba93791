package com.valteno.android.core.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * WDTBaseFragmentHelper for the support fragments: the same lifecycle hooks, with the activity
 * taken from a support Fragment, held weakly.
 */
public class WDTBaseSupportFragmentHelper extends WDTBaseFragmentHelper {

    private final WeakReference<Fragment> mSupportFragmentRef;

    public WDTBaseSupportFragmentHelper(Fragment inFragment) {
        super(null);
        this.mSupportFragmentRef = new WeakReference<>(inFragment);
    }

    @Override
    protected Activity activity() {
        Fragment fragment = mSupportFragmentRef.get();
        return fragment != null ? fragment.getActivity() : null;
    }
}
