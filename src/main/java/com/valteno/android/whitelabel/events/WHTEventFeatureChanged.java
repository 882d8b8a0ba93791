/*
 * Posts a new instance as a sticky event on the shared bus, so subscribers that register later
 * still receive the last one posted.
 */
package com.valteno.android.whitelabel.events;

import com.valteno.android.core.events.WDTEventBusHelper;

public class WHTEventFeatureChanged {
    public static void postStickyEvent() {
        WHTEventFeatureChanged evt = new WHTEventFeatureChanged();
        WDTEventBusHelper.getEventBus().postSticky(evt);
    }
}
