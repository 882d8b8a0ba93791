package com.valteno.android.networking;

import com.google.gson.JsonObject;
import com.tylerjroach.eventsource.EventSource;
import com.tylerjroach.eventsource.EventSourceHandler;
import com.tylerjroach.eventsource.MessageEvent;
import com.valteno.android.utils.WDTGsonUtils;

/**
 * Wrapper for {@link com.tylerjroach.eventsource}, which adds
 * simplified json parsing of SSE message data to {@link com.google.gson.JsonObject}
 */
public final class WDTEventSourceController implements EventSourceHandler {

    /* SSE message types */
    private static final String MSG_TYPE_MESSAGE = "message";

    /* Callback listener for SSE messages */
    public interface EventSourceListener {
        void onEventSourceMessage(final JsonObject inJsonMessage);
    }

    private EventSourceListener listener;

    private String sourceUrl;
    private EventSource eventSource;

    public WDTEventSourceController(EventSourceListener inListener) {
        listener = inListener;
    }

    /**
     * Connects to a new source. If already connected to the given url
     * it does nothing.
     *
     * @param inUrlSSE url of source to connect to
     */
    public void startEventSource(final String inUrlSSE) {
        // A null url is ignored. Passing the current url again keeps the open connection instead
        // of reconnecting.
        if(inUrlSSE == null || inUrlSSE.equals(sourceUrl)) {
            return;
        }

        // Only one source is open at a time, so the old connection is closed before the new one
        // replaces it.
        stopEventSource();

        // Update source
        sourceUrl = inUrlSSE;

        // Create and connect
        eventSource = new EventSource.Builder(WDTServerSetting.rewrite(inUrlSSE)).eventHandler(this).build();
        // Incoming events come back through this object's onMessage, since it is registered as the
        // handler.
        eventSource.connect();
    }

    /**
     * Closes connection to current source
     */
    public void stopEventSource() {
        if(eventSource != null) {
            eventSource.close();
        }

        // Cleanup
        eventSource = null;
        // Clearing the url lets a later start with the same url connect again.
        sourceUrl = null;
    }

    /* SSE connector methods */

    @Override
    public void onConnect() {

    }

    /**
     * Called when new SSE message is pushed from source.
     * SSE messages of type 'message' with valid json data are
     * forwarded to the listener as JsonObject to enable easy handling.
     *
     * @param inEvent SSE event type
     * @param inMessage SSE message data broken into components
     */
    @Override
    public void onMessage(String inEvent, MessageEvent inMessage) {

        // Named events other than "message" are dropped. Data whose parse gives null is not
        // forwarded, and nothing is sent when no listener is set.
        if(MSG_TYPE_MESSAGE.equals(inEvent)) {

            final JsonObject messageObject = WDTGsonUtils.jsonObjectFromString(inMessage.data);
            if(messageObject != null && listener != null) {
                listener.onEventSourceMessage(messageObject);
            }
        }
    }

    @Override
    public void onComment(String comment) {

    }

    @Override
    public void onError(Throwable t) {

    }

    @Override
    public void onClosed(boolean willReconnect) {

    }
}
