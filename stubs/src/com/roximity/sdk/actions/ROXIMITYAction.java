/*
 * Stand-in for the Roximity SDK (a beacon and location service that needs its server and the
 * device's Bluetooth): the action of a signal event.
 */
package com.roximity.sdk.actions;

import java.io.Serializable;

public class ROXIMITYAction implements Serializable {
    private final ActionTriggerEvent triggerEvent;

    public ROXIMITYAction(ActionTriggerEvent triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public ActionTriggerEvent getTriggerEvent() {
        return triggerEvent;
    }
}
