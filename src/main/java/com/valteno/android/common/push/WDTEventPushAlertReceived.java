/*
 * Wraps a push alert and its matched location as a sticky event on the shared event bus, so a
 * subscriber that registers later can still read it. Static helpers post, read back and remove the
 * sticky event for this class. clearEvent performs the same removal from an instance.
 */
package com.valteno.android.common.push;

import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;

/**
 * Custom Event class that holds weather push alert info
 */
public class WDTEventPushAlertReceived {
    private WDTPushAlert pushAlert;
    private WDTLocation location;

    public static void postStickyEvent(WDTPushAlert inPushAlert, WDTLocation inLocation) {
        WDTEventPushAlertReceived event = new WDTEventPushAlertReceived(inPushAlert, inLocation);
        WDTEventBusHelper.getEventBus().postSticky(event);
    }

    public static WDTEventPushAlertReceived getStickyEvent() {
        return WDTEventBusHelper.getEventBus().getStickyEvent(WDTEventPushAlertReceived.class);
    }

    public static void clearStickyEvent() {
        WDTEventBusHelper.getEventBus().removeStickyEvent(WDTEventPushAlertReceived.class);
    }

    public WDTEventPushAlertReceived(WDTPushAlert inPushAlert, WDTLocation inLocation) {
        pushAlert = inPushAlert;
        location = inLocation;
    }

    public WDTPushAlert pushAlert() {
        return pushAlert;
    }

    public WDTLocation location() {
        return location;
    }

    /**
     * Removes by class, so it clears whichever sticky event of this type is current, not only this
     * instance.
     */
    public void clearEvent() {
        clearStickyEvent();
    }
}
