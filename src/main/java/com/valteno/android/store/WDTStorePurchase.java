/*
 * Wraps one store purchase: the item type and signature as given, plus the purchase JSON parsed
 * once in the constructor. Accessors read named keys from that JSON on each call, and
 * subscriptionExpiration works out an end date from the purchase time.
 */
package com.valteno.android.store;

import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTTimeStamp;
import com.valteno.android.utils.WDTBuildInfo;
import com.valteno.android.utils.WDTGsonUtils;

public class WDTStorePurchase {
	private String itemType;
	private JsonObject purchaseData;
	private String signature;

	public WDTStorePurchase(String inItemType, String inPurchaseDataJson, String inSignature) {
		itemType = inItemType;
		// Parsed only here; every field accessor below reads from this object, and data() hands
		// back this same instance.
		purchaseData = WDTGsonUtils.jsonObjectFromString(inPurchaseDataJson);
		signature = inSignature;
	}
	
	public String itemType() {
		return itemType;
	}
	
	public String orderId() {
		return WDTGsonUtils.stringForKey(purchaseData, "orderId");
	}
	
	public String packageName() {
		return WDTGsonUtils.stringForKey(purchaseData, "packageName");
	}

	public String productId() {
		return WDTGsonUtils.stringForKey(purchaseData, "productId");
	}

	public long purchaseTime() {
		return WDTGsonUtils.longValueForKey(purchaseData, "purchaseTime");
	}
	
	public int purchaseState() {
		return WDTGsonUtils.integerValueForKey(purchaseData, "purchaseState");
	}

	public String developerPayload() {
		return WDTGsonUtils.stringForKey(purchaseData, "developerPayload");
	}
	
	public String token() {
		return WDTGsonUtils.stringForKey(purchaseData, "purchaseToken");
	}
	
	public JsonObject data() {
		return purchaseData;
	}
	
	public String signature() {
		return signature;
	}

	/**
	 * Builds a WDTDate from purchaseTime() and offsets it. For example, a duration of 30 gives
	 * offset(30, 1). When WDTBuildInfo.IN_SANDBOX is set, the call is offset(6, 1) whatever
	 * duration was passed.
	 */
	public WDTDate subscriptionExpiration(int inSubscriptionDuration) {
		WDTTimeStamp purchaseTime = WDTTimeStamp.timestampMillisSince1970(purchaseTime());
		WDTDate expiration = new WDTDate(purchaseTime);
		
		//expiration is the purchase time offset by the given subscription duration
		int duration = inSubscriptionDuration;
		
		//sandbox purchases use a fixed short duration
		if(WDTBuildInfo.IN_SANDBOX) {
			duration = 6;
		}
		
		expiration.offset(duration, 1);
		
		return expiration;
	}
	
	public String toString() {
		return String.format("PurchaseInfo(type: %s): %s", itemType, purchaseData.toString());
	}


}
