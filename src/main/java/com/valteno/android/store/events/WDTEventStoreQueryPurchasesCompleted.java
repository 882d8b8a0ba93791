/*
 * Marker event with no fields; postEvent posts a fresh instance on the shared bus from
 * WDTEventBusHelper.
 */
package com.valteno.android.store.events;

import com.valteno.android.core.events.WDTEventBusHelper;

public class WDTEventStoreQueryPurchasesCompleted {

	public static void postEvent() {
		WDTEventStoreQueryPurchasesCompleted event = new WDTEventStoreQueryPurchasesCompleted();
		WDTEventBusHelper.getEventBus().post(event);
	}
}
