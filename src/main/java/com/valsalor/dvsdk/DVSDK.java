/*
 * Static entry point that forwards every call to the singleton returned by
 * DVSDKServiceImpl.getInstance(). Each ad-event and tracking method first asks that singleton
 * isInitialized() and silently does nothing when it is false. An init overload therefore has to
 * run before any ad call has an effect. init, getVersion, setLoggerMode, isInitialized and
 * isRunning forward with no such check.
 */
package com.valsalor.dvsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.managers.DVSDKServiceImpl;

import java.io.InputStream;
import java.util.Dictionary;

public class DVSDK {
    /**
     * These four constants hold strings equal to their own names; no method in this class reads
     * them.
     */
    public static final String BUCKETS_ARRAY_CHANGED_NOTIFICATION = "BUCKETS_ARRAY_CHANGED_NOTIFICATION";
    public static final String MESSAGE_SENT_NOTIFICATION = "MESSAGE_SENT_NOTIFICATION";
    public static final String VIEWABILITY_PCT_CHANGED_NOTIFICATION = "VIEWABILITY_PCT_CHANGED_NOTIFICATION";
    public static final String VIEWABILITY_STATE_CHANGED_NOTIFICATION = "VIEWABILITY_STATE_CHANGED_NOTIFICATION";

    /**
     * All members are static, so an instance carries no state and is not needed to use the SDK.
     */
    public DVSDK() {
    }

    /**
     * The same guard pattern appears in each event method: getInstance() is called once for the
     * check and again for the call, and a false check drops the event with no error or return
     * value.
     */
    public static void adDurationChange(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adDurationChange(adId);
        }
    }

    public static void adImpression(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adImpression(adId);
        }
    }

    public static void adLinearChange(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adLinearChange(adId);
        }
    }

    /**
     * When the check fails, the callback is never invoked, and this method neither reads nor
     * closes the tracking-config stream, so the caller still owns it.
     */
    public static void adLoaded(DVCallback cb, View dvMonitoredWebView, InputStream trackingConfigInputStream, String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adLoaded(cb, dvMonitoredWebView, trackingConfigInputStream, adId);
        }
    }

    public static void adMute(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adMute(adId);
        }
    }

    public static void adPaused(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adPaused(adId);
        }
    }

    public static void adPlaying(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adPlaying(adId);
        }
    }

    /**
     * Resume and start are the event methods that also hand over the ad's View, along with the id.
     */
    public static void adResumed(View view, String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adResumed(view, adId);
        }
    }

    public static void adStarted(View view, String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adStarted(view, adId);
        }
    }

    public static void adStopped(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adStopped(adId);
        }
    }

    public static void adVideoComplete(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoComplete(adId);
        }
    }

    /**
     * The implementation takes these arguments in the order domainName, dictionary, adId, the
     * reverse of this method's signature, so the two String parameters must not be swapped when
     * editing either side.
     */
    public static void adVideoEvent(String adId, Dictionary dictionary, String domainName) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoEvent(domainName, dictionary, adId);
        }
    }

    public static void adVideoFirstQuartile(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoFirstQuartile(adId);
        }
    }

    public static void adVideoMidpoint(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoMidpoint(adId);
        }
    }

    public static void adVideoThirdQuartile(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoThirdQuartile(adId);
        }
    }

    public static void adVolumeChange(String adId) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().adVolumeChange(adId);
        }
    }

    /**
     * Static on the implementation class, needs no initialization and returns whatever that method
     * derives from the Context.
     */
    public static String getVersion(Context context) {
        return DVSDKServiceImpl.getVersion(context);
    }

    /**
     * No guard here, since this is what makes isInitialized() true for the other methods; this
     * overload passes no callback.
     */
    public static void init(Context context, String context_id) {
        DVSDKServiceImpl.getInstance().init(context, context_id);
    }

    public static void init(Context context, String context_id, DVSDKInitCallback cb) {
        DVSDKServiceImpl.getInstance().init(context, context_id, cb);
    }

    /**
     * This is the value every guarded method checks before forwarding.
     */
    public static boolean isInitialized() {
        return DVSDKServiceImpl.getInstance().isInitialized();
    }

    public static boolean isRunning() {
        return DVSDKServiceImpl.getInstance().isRunning();
    }

    /**
     * resumeTracking and stopTracking take no ad id and are also dropped before initialization.
     */
    public static void resumeTracking() {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().resumeTracking();
        }
    }

    /**
     * Also static on the implementation, so the logger mode can be set before init.
     */
    public static void setLoggerMode(LoggerMode mode) {
        DVSDKServiceImpl.setLoggerMode(mode);
    }

    /**
     * Starting and stopping measurement are keyed by the View; only start also needs the Activity.
     */
    public static void startMeasuringAd(Activity activity, View view) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().startMeasuringAd(activity, view);
        }
    }

    public static void stopMeasuringAd(View view) {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().stopMeasuringAd(view);
        }
    }

    public static void stopTracking() {
        if (DVSDKServiceImpl.getInstance().isInitialized()) {
            DVSDKServiceImpl.getInstance().stopTracking();
        }
    }
}
