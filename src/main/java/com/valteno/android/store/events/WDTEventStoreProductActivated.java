/*
 * Event carrying one product id. postEvent builds it and posts it on the shared bus from
 * WDTEventBusHelper, and subscribers read the id through productId().
 */
package com.valteno.android.store.events;

import com.valteno.android.core.events.WDTEventBusHelper;

public class WDTEventStoreProductActivated {
	private String productId;
	
	public static void postEvent(String inProductId) {
		WDTEventStoreProductActivated event = new WDTEventStoreProductActivated(inProductId);
		WDTEventBusHelper.getEventBus().post(event);
	}
	
	public WDTEventStoreProductActivated(String inProductId) {
		productId = inProductId;
	}

	
	public String productId() {
		return productId;
	}
}
