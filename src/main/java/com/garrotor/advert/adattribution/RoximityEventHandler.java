/*
 * Turns Roximity engine callbacks into ad attribution events. Each report method builds an Intent
 * with action ACTION_ATTRIBUTION_EVENT and an "event" extra. report then logs it and sends it
 * through LocalBroadcastManager, so only receivers registered with that manager in this app's
 * process see it. Start and end events carry only the event name. Enter and exit events add the
 * place's id, name, monitored type and location.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.garrotor.advert.AdSdkLogger;

/**
 * Reports the Roximity engine's life cycle and the places it sees entered and left as ad
 * attribution events: local broadcasts of ACTION_ATTRIBUTION_EVENT within the app.
 */
public class RoximityEventHandler {
    public static final String ACTION_ATTRIBUTION_EVENT = "com.garrotor.advert.adattribution.EVENT";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_LOCATION = "location";

    public static final String EVENT_START = "start";
    public static final String EVENT_END = "end";
    public static final String EVENT_ENTER = "enter";
    public static final String EVENT_EXIT = "exit";

    public static void reportStartEvent(Context context) {
        report(context, new Intent(ACTION_ATTRIBUTION_EVENT).putExtra(EXTRA_EVENT, EVENT_START));
    }

    public static void reportEndEvent(Context context) {
        report(context, new Intent(ACTION_ATTRIBUTION_EVENT).putExtra(EXTRA_EVENT, EVENT_END));
    }

    public static void reportEnterEvent(Context context, String id, String name, Location eventLocation, MonitoredType type) {
        report(context, monitoredEvent(EVENT_ENTER, id, name, eventLocation, type));
    }

    public static void reportExitEvent(Context context, String id, String name, Location eventLocation, MonitoredType type) {
        report(context, monitoredEvent(EVENT_EXIT, id, name, eventLocation, type));
    }

    /**
     * The type travels as its constant name, e.g. MonitoredType.BEACON becomes "BEACON", so
     * receivers read it with getStringExtra and can turn it back with MonitoredType.valueOf.
     */
    private static Intent monitoredEvent(String event, String id, String name, Location eventLocation, MonitoredType type) {
        return new Intent(ACTION_ATTRIBUTION_EVENT)
                .putExtra(EXTRA_EVENT, event)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_TYPE, type.name())
                .putExtra(EXTRA_LOCATION, eventLocation);
    }

    private static void report(Context context, Intent event) {
        // Start and end intents have no name extra, so they log e.g. "Attribution event: start",
        // while an enter at a place named Cafe logs "Attribution event: enter Cafe".
        AdSdkLogger.logDebug("Attribution event: " + event.getStringExtra(EXTRA_EVENT)
                + (event.hasExtra(EXTRA_NAME) ? " " + event.getStringExtra(EXTRA_NAME) : ""));
        // sendBroadcast queues the intent and returns; matching receivers registered through the
        // same manager run later on the main thread.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(event);
    }
}
