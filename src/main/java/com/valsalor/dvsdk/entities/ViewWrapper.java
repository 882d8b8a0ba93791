package com.valsalor.dvsdk.entities;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * An ad view held weakly, with whether it is a native view (not a web view).
 */
public class ViewWrapper {
    private final WeakReference<View> view;
    private final boolean isNative;

    public ViewWrapper(WeakReference<View> view, boolean isNative) {
        this.view = view;
        this.isNative = isNative;
    }

    public WeakReference<View> getView() {
        return view;
    }

    public boolean isNative() {
        return isNative;
    }
}
