package com.valsalor.dvsdk.threads;

import android.app.Activity;

import com.valsalor.dvsdk.entities.ViewWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * Told on the main thread, after each traversal, of the ad views found (by View.hashCode()) and of
 * those that the traversal before found and this one no longer does.
 */
public interface TraversalThreadDelegate {
    void traversalThreadReturnedWithAdViews(Map<Integer, ViewWrapper> adWrappers, WeakReference<Activity> currentActivity,
                                            ArrayList<Integer> removedAdIds);
}
