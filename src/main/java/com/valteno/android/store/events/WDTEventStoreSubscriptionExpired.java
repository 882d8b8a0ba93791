/*
 * Event carrying one product id. postEvent builds it and posts it on the shared bus from
 * WDTEventBusHelper, and subscribers read that id from productId().
 */
package com.valteno.android.store.events;

import com.valteno.android.core.events.WDTEventBusHelper;

public class WDTEventStoreSubscriptionExpired {
	private String productId;
	
	public static void postEvent(String inProductId) {
		WDTEventStoreSubscriptionExpired event = new WDTEventStoreSubscriptionExpired(inProductId);
		WDTEventBusHelper.getEventBus().post(event);
	}
	
	public WDTEventStoreSubscriptionExpired(String inProductId) {
		productId = inProductId;
	}

	
	public String productId() {
		return productId;
	}
}
