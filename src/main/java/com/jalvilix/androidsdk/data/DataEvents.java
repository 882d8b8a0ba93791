/*
 * Names the internal events the SDK's parts send each other, and the listener that receives them
 * in registration order, players first.
 */
package com.jalvilix.androidsdk.data;

import android.os.Bundle;

/**
 * Events the SDK's parts send each other through JalvilixSDK.publishInternalEvent.
 */
public class DataEvents {

    public enum InternalEvent {
        UPDATE_PLAY_PAUSE_ICON,
        BIT_RATE_CHANGE,
        SET_BITRATE,
        EVENT_NEW_METADATA,
        SHOW_BLACK_SCREEN,
        EVENT_SEEK_STARTED,
        EVENT_SMART_XML,
        EVENT_PING_REQUEST,
        EVENT_INCOMING_VAST_AD,
        PLAY_NEXT_ITEM,
        REQUEST_SEEK,
        REQUEST_GO_LIVE,
        SHOW_CLICKTHROUGH_DIALOG,
        EVENT_VAST_CLICKED,
        EVENT_STREAM_BEACON,
        EVENT_AD_FREE_POD,
        EVENT_DIALOG_DISMISSED,
        REQUEST_TOGGLE_PP
    }

    /**
     * Returning true stops the event there: publishInternalEvent hands it to no later listener, as
     * ControlStateHandler does with REQUEST_SEEK during an ad.
     */
    public interface InternalEventListener {
        /**
         * @return true when the event is consumed
         */
        boolean onInternalEvent(InternalEvent event, Bundle extra);
    }
}
