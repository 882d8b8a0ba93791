/*
 * Event carrying one WDTStorePurchase. postEvent builds it around the given purchase and posts it
 * on the shared bus from WDTEventBusHelper, and subscribers get that purchase from purchase().
 */
package com.valteno.android.store.events;

import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.store.WDTStorePurchase;

public class WDTEventStorePurchaseCompleted {
	private WDTStorePurchase purchase;
	
	public static void postEvent(WDTStorePurchase inPurchase) {
		WDTEventStorePurchaseCompleted event = new WDTEventStorePurchaseCompleted(inPurchase);
		WDTEventBusHelper.getEventBus().post(event);
	}
	
	public WDTEventStorePurchaseCompleted(WDTStorePurchase inPurchase) {
		purchase = inPurchase;
	}

	
	public WDTStorePurchase purchase() {
		return purchase;
	}
}
