package com.jalvilix.androidsdk.data.analytics;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.data.DataEvents.InternalEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;

/**
 * Base of the SDK's analytics: receives data, internal and video events and consumes none.
 */
public abstract class BaseAnalyticsListener implements JalvilixGlobals.JalvilixDataEventListener,
        JalvilixGlobals.JalvilixVideoEventListener, DataEvents.InternalEventListener {

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle extra) {
        return false;
    }

    @Override
    public boolean onInternalEvent(InternalEvent event, Bundle extra) {
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        return false;
    }

    /**
     * Drops the events not yet reported.
     */
    public void clearEvents() {
    }
}
