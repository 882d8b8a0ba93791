/*
 * Wraps one SKU details JSON string; the constructor parses it once into a JsonObject, and each
 * getter then reads a single string field from that object through WDTGsonUtils, so the getters
 * never parse again.
 */
package com.valteno.android.store;

import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTGsonUtils;

/**
 * The details of one store product, parsed from an entry of the store's SKU details list.
 */
public class WDTProductInfo {
	private String itemType;
	private JsonObject skuDetails;

	public WDTProductInfo(String inItemType, String inSkuDetailsJson) {
		itemType = inItemType;
		skuDetails = WDTGsonUtils.jsonObjectFromString(inSkuDetailsJson);
	}

	/**
	 * The JSON names this field "productId", not "sku".
	 */
	public String getSku() {
		return WDTGsonUtils.stringForKey(skuDetails, "productId");
	}

	public String getTitle() {
		return WDTGsonUtils.stringForKey(skuDetails, "title");
	}

	public String getDescription() {
		return WDTGsonUtils.stringForKey(skuDetails, "description");
	}

	public String getPrice() {
		return WDTGsonUtils.stringForKey(skuDetails, "price");
	}

	public String toString() {
		return String.format("ProductInfo(type: %s): %s", itemType, skuDetails);
	}
}
