/*
 * Field-less marker event; postEvent posts a new instance on the bus from WDTEventBusHelper.
 */
package com.valteno.android.store.events;

import com.valteno.android.core.events.WDTEventBusHelper;

public class WDTEventStoreSetupCompleted {

	public static void postEvent() {
		WDTEventStoreSetupCompleted event = new WDTEventStoreSetupCompleted();
		WDTEventBusHelper.getEventBus().post(event);
	}
}
