/*
 * Listens to video and internal events only to log them. Any video event whose name begins with
 * STREAMINFO_ is logged with its extras, and each new-metadata event is logged with its timestamp.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * Logs the stream info and metadata of the item playing. It consumes no event.
 */
public class MetadataHandler extends BasePlayer implements JalvilixGlobals.JalvilixVideoEventListener, DataEvents.InternalEventListener {

    private static final String TAG = MetadataHandler.class.getSimpleName();

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        // Matching on the name prefix catches every STREAMINFO_ event without listing them.
        if (event.name().startsWith("STREAMINFO_")) {
            AnvtLog.d(TAG, event + ": " + extra);
        }
        return false;
    }

    @Override
    public boolean onInternalEvent(DataEvents.InternalEvent event, Bundle extra) {
        if (event == DataEvents.InternalEvent.EVENT_NEW_METADATA) {
            // getLong yields 0 when the bundle has no timestamp.
            AnvtLog.d(TAG, "Metadata at " + extra.getLong("timestamp"));
        }
        return false;
    }

    /**
     * The handler holds no state, so there is nothing to clear.
     */
    @Override
    protected void reset() {
    }
}
