package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.net.Uri;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the SDK and its event hub. Video, data and internal events are published to every
 * registered listener of the matching kind: first the players (a video session adds the current
 * item's details to each event), then the SDK's own listeners and the app's. An event published
 * while another is handed out follows it.
 */
public class JalvilixSDK {

    private static final String TAG = JalvilixSDK.class.getSimpleName();
    private static final String SDK_VERSION = "Jalvilix Android SDK 1.0";

    private static JalvilixSDK instance;
    private static final List<Object> listeners = new CopyOnWriteArrayList<Object>();
    /** The events waiting, on the thread that is handing out one. */
    private static final ThreadLocal<Queue<Runnable>> pending = new ThreadLocal<Queue<Runnable>>();

    public final Analytics analytics = new Analytics();

    private JalvilixGlobals.JalvilixDataEventListener dataListener;
    private JalvilixGlobals.JalvilixVideoEventListener videoListener;
    private final List<Object> sdkListeners = new ArrayList<Object>();

    /**
     * Analytics settings the app reads and sets.
     */
    public static class Analytics {
        /** The measurement service's opt-out page. */
        private static final String NIELSEN_OPT_OUT_PAGE = "https://optout.measurement.example/optout.html";

        /** The user's choice, as the page's opt-out or opt-in link carries it. */
        private String nielsenUserChoice;

        /**
         * The opt-out page's address for this app: its nielsenTVR settings as the query.
         */
        public String getNielsenUserOptOutUrl() {
            Uri.Builder page = Uri.parse(NIELSEN_OPT_OUT_PAGE).buildUpon();
            for (JalvilixConfig.NielsenParam param : JalvilixConfig.NielsenParam.values()) {
                page.appendQueryParameter(param.toString(), JalvilixConfig.getInstance().nielsenTVR.getParam(param.toString()));
            }
            return page.build().toString();
        }

        /**
         * Keeps the choice of a link of the page; the page's address stays.
         */
        public void setNielsenUserOptOutUrl(String url) {
            nielsenUserChoice = url;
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
        deliver(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof JalvilixGlobals.JalvilixVideoEventListener) {
                        ((JalvilixGlobals.JalvilixVideoEventListener) listener).onVideoEvent(event, bundle);
                    }
                }
            }
        });
    }

    /**
     * A listener that consumes the event hides it from the listeners after it.
     */
    public static void publishInternalEvent(DataEvents.InternalEvent event, Bundle extra) {
        Bundle bundle = extra == null ? new Bundle() : extra;
        deliver(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof DataEvents.InternalEventListener
                            && ((DataEvents.InternalEventListener) listener).onInternalEvent(event, bundle)) {
                        return;
                    }
                }
            }
        });
    }

    public static void publishDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle extra) {
        Bundle bundle = extra == null ? new Bundle() : extra;
        deliver(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof JalvilixGlobals.JalvilixDataEventListener) {
                        ((JalvilixGlobals.JalvilixDataEventListener) listener).onDataEvent(event, message, bundle);
                    }
                }
            }
        });
    }

    /**
     * Hands an event to the listeners at once, unless this thread is handing out another one: then
     * it waits its turn, so every listener sees all of one event before any published meanwhile.
     */
    private static void deliver(Runnable delivery) {
        Queue<Runnable> queue = pending.get();
        if (queue != null) {
            queue.add(delivery);
            return;
        }
        queue = new ArrayDeque<Runnable>();
        pending.set(queue);
        try {
            for (Runnable next = delivery; next != null; next = queue.poll()) {
                next.run();
            }
        } finally {
            pending.remove();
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
