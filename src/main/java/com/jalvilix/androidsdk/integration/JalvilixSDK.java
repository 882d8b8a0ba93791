package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.data.analytics.BaseAnalyticsListener;
import com.jalvilix.androidsdk.data.analytics.RealTimeAnalyticsManager;
import com.jalvilix.androidsdk.data.analytics.SmartXmlTracker;
import com.jalvilix.androidsdk.data.analytics.heartbeat.HeartbeatMetadataManager;
import com.jalvilix.androidsdk.data.analytics.heartbeat.NielsenMetadataManager;
import com.jalvilix.androidsdk.data.core.MacroManager;
import com.jalvilix.androidsdk.player.VideoSession;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the SDK and its event hub. Video, data and internal events are published to every
 * registered listener of the matching kind: first the players (a video session adds the current
 * item's details to each event), then the SDK's own listeners and the app's.
 */
public class JalvilixSDK {

    private static final String TAG = JalvilixSDK.class.getSimpleName();
    private static final String SDK_VERSION = "Jalvilix Android SDK 1.0";

    private static JalvilixSDK instance;
    private static final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public final Analytics analytics = new Analytics();

    private JalvilixGlobals.JalvilixDataEventListener dataListener;
    private JalvilixGlobals.JalvilixVideoEventListener videoListener;
    private final List<Object> sdkListeners = new ArrayList<Object>();

    /**
     * Analytics settings the app reads and sets.
     */
    public static class Analytics {
        private String nielsenUserOptOutUrl;

        public String getNielsenUserOptOutUrl() {
            return nielsenUserOptOutUrl;
        }

        public void setNielsenUserOptOutUrl(String url) {
            nielsenUserOptOutUrl = url;
        }
    }

    /**
     * Starts the SDK's own listeners: the macro manager, the real-time analytics, SmartXML
     * tracking, heartbeat metadata and, with the nielsentvr plugin, Nielsen metadata.
     */
    private JalvilixSDK(Context context) {
        sdkListeners.add(MacroManager.createNew());
        sdkListeners.add(new RealTimeAnalyticsManager(context));
        sdkListeners.add(new SmartXmlTracker());
        sdkListeners.add(new HeartbeatMetadataManager());
        if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.nielsentvr)) {
            sdkListeners.add(new NielsenMetadataManager());
        }
        for (Object listener : sdkListeners) {
            addListener(listener);
        }
    }

    /**
     * Needs JalvilixConfig.createNew first. The given listeners receive the SDK's data and video
     * events; a later call replaces them.
     */
    public static synchronized JalvilixSDK getInstance(Context context, JalvilixGlobals.JalvilixDataEventListener dataListener, JalvilixGlobals.JalvilixVideoEventListener videoListener) {
        if (JalvilixConfig.getInstance() == null) {
            throw new JalvilixSDKException("JalvilixConfig must be created before the SDK.");
        }
        if (instance == null) {
            instance = new JalvilixSDK(context);
        }
        instance.setListeners(dataListener, videoListener);
        return instance;
    }

    private void setListeners(JalvilixGlobals.JalvilixDataEventListener inDataListener, JalvilixGlobals.JalvilixVideoEventListener inVideoListener) {
        listeners.remove(dataListener);
        listeners.remove(videoListener);
        dataListener = inDataListener;
        videoListener = inVideoListener;
        addListener(dataListener);
        if (inVideoListener != inDataListener) {
            addListener(videoListener);
        }
    }

    public static String getSDKVersionLong() {
        return SDK_VERSION;
    }

    // Listeners
    // -----------------------------------------------------------------------------------------

    /**
     * Adds a listener of one or more of the event kinds (video, data, internal).
     */
    public static void addListener(Object listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Adds a player listener ahead of the others, so it sees each event first.
     */
    public static void addPlayerListener(Object listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(0, listener);
        }
    }

    public static void removeListener(Object listener) {
        listeners.remove(listener);
    }

    // Publishing
    // -----------------------------------------------------------------------------------------

    /**
     * A null extra is replaced by an empty Bundle. Every video listener receives the event.
     */
    public static void publishVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        Bundle bundle = extra == null ? new Bundle() : extra;
        AnvtLog.d(TAG, "Video event: " + event);
        for (Object listener : listeners) {
            if (listener instanceof JalvilixGlobals.JalvilixVideoEventListener) {
                ((JalvilixGlobals.JalvilixVideoEventListener) listener).onVideoEvent(event, bundle);
            }
        }
    }

    public static void publishInternalEvent(DataEvents.InternalEvent event, Bundle extra) {
        Bundle bundle = extra == null ? new Bundle() : extra;
        for (Object listener : listeners) {
            if (listener instanceof DataEvents.InternalEventListener) {
                ((DataEvents.InternalEventListener) listener).onInternalEvent(event, bundle);
            }
        }
    }

    public static void publishDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle extra) {
        Bundle bundle = extra == null ? new Bundle() : extra;
        for (Object listener : listeners) {
            if (listener instanceof JalvilixGlobals.JalvilixDataEventListener) {
                ((JalvilixGlobals.JalvilixDataEventListener) listener).onDataEvent(event, message, bundle);
            }
        }
    }

    // Lifecycle
    // -----------------------------------------------------------------------------------------

    /**
     * Pauses the video sessions.
     */
    public void onPause() {
        for (Object listener : listeners) {
            if (listener instanceof VideoSession) {
                ((VideoSession) listener).onStop();
            }
        }
    }

    /**
     * Resumes the video sessions.
     */
    public void onResume() {
        for (Object listener : listeners) {
            if (listener instanceof VideoSession) {
                ((VideoSession) listener).onStart();
            }
        }
    }

    /**
     * Stops the SDK's own listeners, drops them and the app's, and the instance; the next
     * getInstance makes a new one.
     */
    public void onDestroy() {
        synchronized (JalvilixSDK.class) {
            for (Object listener : sdkListeners) {
                listeners.remove(listener);
                if (listener instanceof BaseAnalyticsListener) {
                    ((BaseAnalyticsListener) listener).clearEvents();
                }
            }
            listeners.remove(dataListener);
            listeners.remove(videoListener);
            if (instance == this) {
                instance = null;
            }
        }
    }
}
