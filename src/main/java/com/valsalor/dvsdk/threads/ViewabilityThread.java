/*
 * Measures one ad view per run and accumulates the results. A run is skipped when the view or the
 * activity has been collected, or when the viewability manager returns a negative percentage.
 * Otherwise the run records the size and adds the interval to the portrait or landscape totals and
 * their viewable parts, all under the object's lock. It then extends or resets the continuous
 * viewable run and feeds the buckets manager. Finally it sets measured, and viewed once the run is
 * long enough. fillMeasurement reads the same sums under the same lock. RuntimeExceptions go to
 * the error manager instead of escaping.
 */
package com.valsalor.dvsdk.threads;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.managers.APIManager;
import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.managers.ErrorManagerImpl;
import com.valsalor.dvsdk.managers.ViewabilityManager;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * One measurement of an ad view, run every bootstrap "vi" milliseconds by its flow. Each run that
 * can measure the view adds the interval to the buckets and to the orientation sums. The ad is
 * measured after the first such run, and viewed once at least half of it has shown for the
 * viewed time without a break (1000 ms for display ads, 2000 for video).
 */
public class ViewabilityThread implements Runnable {
    /**
     * A percentage at or above this value counts as viewable.
     */
    private static final int VIEWABLE_PERCENTAGE = 50;

    private final WeakReference<Activity> activity;
    private final ViewWrapper viewWrapper;
    private final BucketsManager bucketsManager;
    private final ViewabilityManager viewabilityManager;
    private final AudioManager audioManager;
    private final LogsDispatcher logsDispatcher;
    private final ErrorManagerImpl errorManager;
    /**
     * Every counted run adds exactly this many milliseconds, whatever time actually passed between
     * runs.
     */
    private final long interval;
    private final long viewedMilliseconds;
    private final String adId;

    /**
     * Volatile so that callers of isMeasured and isViewed on other threads see the latest value.
     */
    private volatile boolean measured;
    private volatile boolean viewed;
    private volatile int adWidth;
    private volatile int adHeight;
    /**
     * Milliseconds of consecutive viewable runs. Any counted run below 50% resets it to 0.
     */
    private long viewableRun;
    private long portrait;
    private long landscape;
    private long viewablePortrait;
    private long viewableLandscape;

    public ViewabilityThread(BootstrapData bootstrapData, WeakReference<Activity> activity, ViewWrapper viewWrapper,
                             APIManager apiManager, BucketsManager bucketsManager, ViewabilityManager viewabilityManager,
                             AudioManager audioManager, LogsDispatcher logsDispatcher, ErrorManagerImpl errorManager,
                             int viewedMilliseconds, String adId) {
        this.activity = activity;
        this.viewWrapper = viewWrapper;
        this.bucketsManager = bucketsManager;
        this.viewabilityManager = viewabilityManager;
        this.audioManager = audioManager;
        this.logsDispatcher = logsDispatcher;
        this.errorManager = errorManager;
        this.interval = bootstrapData.getViewabilityInterval();
        this.viewedMilliseconds = viewedMilliseconds;
        this.adId = adId;
    }

    @Override
    public void run() {
        try {
            View view = viewWrapper.getView().get();
            Activity currentActivity = activity != null ? activity.get() : null;
            if (view == null || currentActivity == null) {
                return;
            }
            int percentage = viewabilityManager.getViewablePercentage(view);
            // A negative percentage means the view could not be measured. The run is then ignored
            // entirely, and it neither adds to the sums nor resets viewableRun.
            if (percentage < 0) {
                return;
            }
            adWidth = view.getWidth();
            adHeight = view.getHeight();
            boolean viewable = percentage >= VIEWABLE_PERCENTAGE;
            // Every orientation other than landscape, including an undefined one, counts as
            // portrait.
            boolean isPortrait = view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            synchronized (this) {
                if (isPortrait) {
                    portrait += interval;
                    viewablePortrait += viewable ? interval : 0;
                } else {
                    landscape += interval;
                    viewableLandscape += viewable ? interval : 0;
                }
                // Example: with an interval of 100 and viewedMilliseconds of 1000, ten viewable
                // runs in a row reach 1000. A single run below 50% sends the count back to 0.
                viewableRun = viewable ? viewableRun + interval : 0;
            }
            // Without an AudioManager the ad counts as audible. Otherwise it is audible when the
            // music stream volume is above zero.
            boolean audible = audioManager == null || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
            bucketsManager.addMeasurement(percentage, audible, interval);
            measured = true;
            // viewed is set once and never cleared, so the log line appears at most once per
            // instance.
            if (!viewed && viewableRun >= viewedMilliseconds) {
                viewed = true;
                logsDispatcher.dispatchMessage("AD VIEWED " + (adId != null ? adId : view.getClass().getName()), LogLevel.INFO);
            }
        } catch (RuntimeException e) {
            errorManager.reportError(e);
        }
    }

    public boolean isMeasured() {
        return measured;
    }

    public boolean isViewed() {
        return viewed;
    }

    public boolean isNative() {
        return viewWrapper.isNative();
    }

    /**
     * Puts the ad's size and the orientation sums measured so far into the request.
     */
    public synchronized void fillMeasurement(RequestData requestData) {
        // Synchronized with the update in run, so the four sums belong to the same moment. Before
        // the first counted run the width and height are 0.
        requestData.setAdSize(adWidth, adHeight);
        requestData.setAccumulations(viewablePortrait, viewableLandscape, portrait, landscape);
    }
}
