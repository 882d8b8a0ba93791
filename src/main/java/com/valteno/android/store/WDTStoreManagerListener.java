/*
 * Callbacks a listener receives when the store finishes setup, a purchase, a single or
 * multi-product consume, or an inventory query, each given the WDTStoreResult of that operation.
 */
package com.valteno.android.store;

import java.util.List;

public interface WDTStoreManagerListener {
	public abstract void onStoreSetupCompleted(WDTStoreResult inResult);

	public abstract void onStorePurchaseCompleted(WDTStoreResult inResult, WDTStorePurchase inSuccessPurchase);
	
	public abstract void onStoreConsumeCompleted(WDTStoreResult inResult, WDTStorePurchase inSuccessPurchase);
	
	public abstract void onStoreConsumeMultiCompleted(List<WDTStoreResult> results, List<WDTStorePurchase> inSuccessPurchases);
	
	public abstract void onStoreQueryInventoryCompleted(WDTStoreResult inResult, WDTStoreInventory inInventory);
}
