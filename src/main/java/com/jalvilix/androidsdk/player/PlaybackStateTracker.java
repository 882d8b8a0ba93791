/*
 * Filters raw stream metadata down to JSON text and republishes it as a data event, skipping any
 * payload equal to the last one published. lastMetadata is the only state, and reset clears it so
 * the next payload is published even if it repeats.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns program metadata read from the stream into NEW_PROGRAM_METADATA data events. The same
 * metadata repeated in later segments is published once.
 */
public class PlaybackStateTracker extends BasePlayer {

    private static final String TAG = PlaybackStateTracker.class.getSimpleName();

    private String lastMetadata;

    /**
     * Metadata that is not JSON is ignored.
     */
    public synchronized void handleMetadata(DataEvents.InternalEvent event, Bundle extra) {
        // extra must not be null, because it is read before the event type is checked.
        byte[] data = extra.getByteArray("metadata");
        if (event != DataEvents.InternalEvent.EVENT_NEW_METADATA || data == null) {
            return;
        }
        // The bytes are decoded with the platform default charset and trimmed, so copies that
        // differ only in surrounding whitespace count as the same.
        String text = new String(data).trim();
        if (text.equals(lastMetadata)) {
            return;
        }
        try {
            // Parsing only checks that the text is a JSON object; the parsed object is dropped and
            // the text itself is published.
            new JSONObject(text);
        } catch (JSONException e) {
            AnvtLog.d(TAG, "Metadata is not program metadata.");
            return;
        }
        // The text is recorded only after parsing succeeds, so non-JSON payloads never replace the
        // remembered one.
        lastMetadata = text;
        Bundle bundle = new Bundle();
        bundle.putString("metaDataString", text);
        // Defaults to 0 when the incoming bundle has no timestamp.
        bundle.putLong("timestamp", extra.getLong("timestamp"));
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA, text, bundle);
    }

    @Override
    protected synchronized void reset() {
        lastMetadata = null;
    }
}
