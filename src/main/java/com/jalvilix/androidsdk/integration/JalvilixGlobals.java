package com.jalvilix.androidsdk.integration;

import android.os.Bundle;

/**
 * The events the SDK publishes to the app, and the listeners that receive them.
 */
public class JalvilixGlobals {

    /**
     * Playback events of the video session, the stream info read from the stream, and the cast
     * device.
     */
    public enum VideoEvent {
        VIDEO_PREPARED,
        VIDEO_STARTED,
        VIDEO_PAUSED,
        VIDEO_RESUMED,
        VIDEO_ENDED,
        VIDEO_PLAYHEAD,
        VIDEO_PLAYBACK_ERROR,
        VIDEO_BUFFERING_STARTED,
        VIDEO_BUFFERING_COMPLETED,
        VIDEO_PLAYLIST_COMPLETED,
        VIDEOVIEW_SIZE_CHANGED,
        VIDEOVIEW_TABBED,
        STREAMINFO_CONTENT_STARTED,
        STREAMINFO_SLATE_STARTED,
        STREAMINFO_ADPOD_STARTED,
        STREAMINFO_AD_STARTED,
        STREAMINFO_ADPOD_LIST,
        CHROMECAST_CONNECTED,
        CHROMECAST_DEVICE_SESSION_ESTABLISHED,
        CHROMECAST_DISCONNECTED
    }

    /**
     * Events about the data of a video: its metadata loaded, a TV-provider sign-in failure, new
     * program metadata read from the stream.
     */
    public enum DataEvent {
        VIDEO_LOAD_SUCCESS,
        ADOBEPASS_ERROR,
        NEW_PROGRAM_METADATA
    }

    public interface JalvilixVideoEventListener {
        /**
         * @return true when the event is consumed
         */
        boolean onVideoEvent(VideoEvent event, Bundle extra);
    }

    public interface JalvilixDataEventListener {
        /**
         * @return true when the event is consumed
         */
        boolean onDataEvent(DataEvent event, String message, Bundle extra);
    }
}
