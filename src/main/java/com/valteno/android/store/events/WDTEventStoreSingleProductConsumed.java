/*
 * Marker event with no fields; postEvent posts a new instance on the shared bus from
 * WDTEventBusHelper.
 */
package com.valteno.android.store.events;

import com.valteno.android.core.events.WDTEventBusHelper;

public class WDTEventStoreSingleProductConsumed {

	public static void postEvent() {
		WDTEventStoreSingleProductConsumed event = new WDTEventStoreSingleProductConsumed();
		WDTEventBusHelper.getEventBus().post(event);
	}
}
