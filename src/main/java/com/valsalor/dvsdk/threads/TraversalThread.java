/*
 * Runs one search of the current activity's view tree and reports the ad views it finds. Each run
 * only posts the work to the main thread. traverse then reads the activity that setCurrentActivity
 * stored and searches its decor view through LayoutTraverserUtil. It keys each found view by
 * hashCode and compares those keys with the ones kept from the previous traversal. It hands the
 * found and the vanished views to the delegate. A RuntimeException from the search is logged and
 * passed to the error manager rather than thrown, so the main looper keeps running.
 */
package com.valsalor.dvsdk.threads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.managers.ErrorManagerImpl;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One traversal of the current activity's views, run again every bootstrap "ti" milliseconds: it
 * finds the ad views (of the classes bootstrap "p" names, or with a content description of "cd")
 * and hands them to the delegate. The views are read on the main thread.
 */
public class TraversalThread implements Runnable {
    private final BootstrapData bootstrapData;
    private final TraversalThreadDelegate delegate;
    private final ErrorManagerImpl errorManager;
    private final LogsDispatcher logsDispatcher;
    private final LayoutTraverserUtil layoutTraverserUtil;
    /**
     * Bound to the main looper, so the view work runs on the main thread whichever thread calls
     * run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a traversal posted later sees an activity set from another thread. The weak
     * reference does not keep a closed activity alive.
     */
    private volatile WeakReference<Activity> currentActivity;
    /**
     * Keys reported by the last completed traversal. They are read and replaced only inside
     * traverse, which runs on the main thread.
     */
    private Set<Integer> lastAdIds = new HashSet<>();

    public TraversalThread(BootstrapData bootstrapData, TraversalThreadDelegate delegate, ErrorManagerImpl errorManager,
                           LogsDispatcher logsDispatcher, LayoutTraverserUtil layoutTraverserUtil) {
        this.bootstrapData = bootstrapData;
        this.delegate = delegate;
        this.errorManager = errorManager;
        this.logsDispatcher = logsDispatcher;
        this.layoutTraverserUtil = layoutTraverserUtil;
    }

    public void setCurrentActivity(WeakReference<Activity> currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void run() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    traverse();
                } catch (RuntimeException e) {
                    logsDispatcher.dispatchMessage("TRAVERSAL FAILED " + e, LogLevel.ERROR);
                    errorManager.reportError(e);
                }
            }
        });
    }

    private void traverse() {
        // A single read of the volatile field, so the activity that is checked is the same
        // reference the delegate receives.
        WeakReference<Activity> activityReference = currentActivity;
        Activity activity = activityReference != null ? activityReference.get() : null;
        // A skipped run leaves lastAdIds unchanged, so views are not reported as removed merely
        // because the activity was briefly unavailable.
        if (activity == null || activity.isFinishing() || activity.getWindow() == null) {
            return;
        }
        List<View> adViews = layoutTraverserUtil.findAdViews(activity.getWindow().getDecorView(),
                bootstrapData.getAdClasses(), bootstrapData.getContentDescriptions());
        Map<Integer, ViewWrapper> adWrappers = new HashMap<>();
        for (View adView : adViews) {
            // Two views with equal hashCode share one key, and the later one wins. Only WebView
            // instances are flagged as not native.
            adWrappers.put(adView.hashCode(), new ViewWrapper(new WeakReference<>(adView), !(adView instanceof WebView)));
        }
        // Example: the previous keys are {1, 2} and this run finds {2, 3}, so removedAdIds is [1].
        ArrayList<Integer> removedAdIds = new ArrayList<>();
        for (Integer adId : lastAdIds) {
            if (!adWrappers.containsKey(adId)) {
                removedAdIds.add(adId);
            }
        }
        // A copy, so changes the delegate makes to the map's keys do not alter the keys kept for
        // the next comparison.
        lastAdIds = new HashSet<>(adWrappers.keySet());
        logsDispatcher.dispatchMessage("TRAVERSAL FOUND " + adWrappers.size() + " AD VIEWS", LogLevel.VERBOSE);
        delegate.traversalThreadReturnedWithAdViews(adWrappers, activityReference, removedAdIds);
    }
}
