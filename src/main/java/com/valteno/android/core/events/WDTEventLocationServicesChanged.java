/*
 * Event carrying whether location services are on. postEvent wraps the flag and posts it on the
 * shared bus for subscribers of this exact class.
 */
package com.valteno.android.core.events;

public class WDTEventLocationServicesChanged {


    private boolean enabled;

    public static void postEvent(boolean inEnabled) {
        WDTEventLocationServicesChanged event = new WDTEventLocationServicesChanged(inEnabled);
        WDTEventBusHelper.getEventBus().post(event);
    }

    public WDTEventLocationServicesChanged(boolean inEnabled) {
        enabled = inEnabled;
    }

    public boolean enabled() {
        return enabled;
    }



}
