/*
 * Collects product details keyed by SKU and purchases keyed by product id in two maps. Package
 * code fills them through the add methods, then callers look entries up, list all purchases or
 * erase one.
 */
package com.valteno.android.store;

import com.valteno.android.utils.WDTDebugUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the product details and purchases returned by a store inventory query,
 * keyed by SKU / product id.
 */
public class WDTStoreInventory {
	private Map<String, WDTProductInfo> skuDetails;
	private Map<String, WDTStorePurchase> purchases;
	
	WDTStoreInventory() {
		WDTDebugUtils.log("constructing new WDTStoreInventory");
		skuDetails = new HashMap<String, WDTProductInfo>();
		purchases = new HashMap<String, WDTStorePurchase>();
	}
	
	/**
	 * Returns the product details for the given SKU, or null if there are none.
	 * 
	 * @param inSku
	 * @return
	 */
	public WDTProductInfo getSkuDetails(String inSku) {
		WDTDebugUtils.log("getSkuDetails - " + inSku + ", size: " + skuDetails.size());
		return skuDetails.get(inSku);
	}
	
	public WDTStorePurchase getPurchase(String inProductId) {
		return purchases.get(inProductId);
	}
	
	public boolean hasPurchase(String inProductId) {
		return purchases.containsKey(inProductId);
	}
	
	public boolean hasDetails(String inSku) {
		return skuDetails.containsKey(inSku);
	}
	
	public void erasePurchase(String inProductId) {
		if(purchases.containsKey(inProductId)) {
			purchases.remove(inProductId);
		}
	}
	
	/**
	 * Returns a new list, so changing it leaves the map alone; the order follows HashMap iteration
	 * and is not fixed.
	 */
	public List<WDTStorePurchase> getAllPurchases() {
		return new ArrayList<WDTStorePurchase>(purchases.values());
	}

	/**
	 * The first details stored for a SKU win; a later object with the same SKU is ignored, not
	 * swapped in.
	 */
	void addSkuDetails(WDTProductInfo inSkuDetails) {
		if(!hasDetails(inSkuDetails.getSku())) {
			WDTDebugUtils.log("addSkuDetails - " + inSkuDetails.getSku());
			skuDetails.put(inSkuDetails.getSku(), inSkuDetails);
		}
	}
	
	/**
	 * Same first-wins rule, keyed by productId() read from the purchase JSON, so of two purchases
	 * with one product id only the first is kept.
	 */
	void addPurchase(WDTStorePurchase inPurchase) {
		if(!hasPurchase(inPurchase.productId())) {
			WDTDebugUtils.log("addPurchase - " + inPurchase.productId());
			purchases.put(inPurchase.productId(), inPurchase);
		}
	}
}
