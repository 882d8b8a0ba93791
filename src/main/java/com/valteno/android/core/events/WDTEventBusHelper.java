/*
 * Gives the whole app one shared greenrobot EventBus, set up on first use, plus helpers to
 * register, unregister and clear sticky events. The event classes in this package post through
 * getEventBus, so the first call from any of them installs the configured default bus. Nothing
 * should call EventBus.getDefault before this runs, because installDefaultEventBus throws once a
 * default bus exists.
 */
package com.valteno.android.core.events;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public final class WDTEventBusHelper {

    /**
     * Read and set only inside the synchronized getEventBus, so the builder runs once per process.
     */
    static boolean initialized = false;

    public static synchronized EventBus getEventBus() {

        if (initialized == false) {
            // Event inheritance is off, so only subscribers to an event's exact class receive it.
            // Events nobody handles are dropped silently, and subscriber exceptions are not
            // re-posted as events.
            EventBus.builder()
                    .logNoSubscriberMessages(false)
                    .sendNoSubscriberEvent(false)
                    .sendSubscriberExceptionEvent(false)
                    .eventInheritance(false)
                    .installDefaultEventBus();
            initialized = true;
        }

        return EventBus.getDefault();
    }

    public static void register(Object inSubscriber) {
        EventBus bus = getEventBus();

        try {
            // EventBus throws when the same subscriber registers twice, so repeated calls here do
            // nothing after the first.
            if (bus.isRegistered(inSubscriber) == false) {
                bus.register(inSubscriber);
            }
        } catch(EventBusException e) {

        }
    }

    public static void unregister(Object inSubscriber) {
        EventBus bus = getEventBus();

        // Unregistering an object that was never registered only logs a warning in EventBus, and
        // this check skips even that.
        if (bus.isRegistered(inSubscriber) == true) {
            bus.unregister(inSubscriber);
        }
    }

    public static <T> T getSticky(Class<T> inClass) {
        return getEventBus().getStickyEvent(inClass);
    }

    public static void clearSticky(Object inEvent) {
        if (inEvent != null) {
            getEventBus().removeStickyEvent(inEvent);
        }
    }

    public static void clearStickyEvents() {
        getEventBus().removeAllStickyEvents();
    }
}
