/*
 * Event reporting a store failure: postEvent wraps the given WDTStoreResult and posts it on the
 * shared bus from WDTEventBusHelper for subscribers.
 */
package com.valteno.android.store.events;

import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.store.WDTStoreResult;

public class WDTEventStoreError {
	private WDTStoreResult result;
	
	public static void postEvent(WDTStoreResult inResult) {
		WDTEventStoreError event = new WDTEventStoreError(inResult);
		WDTEventBusHelper.getEventBus().post(event);
	}
	
	public WDTEventStoreError(WDTStoreResult inResult) {
		result = inResult;
	}
	
	public WDTStoreResult result() {
		return result;
	}
}
