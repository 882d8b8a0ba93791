/*
 * Takes a one-time snapshot of a product's title, description, price, full identifier and purchase
 * state when it is constructed. Ids starting with "android.test" get fixed placeholder values.
 * Other ids are read from the shared store manager, with the essentials pack's purchase state
 * taken from the feature manager. The string constants are the tag kinds that product buttons use
 * and WHTStoreFragment parses.
 */
package com.valteno.android.whitelabel.store;

import com.valteno.android.store.WDTProductInfo;
import com.valteno.android.store.WDTStoreManager;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

public class WHTStoreProductInfo {
	
	private String title;
	private String description;
	private String price;
	private String fullProductIdentifier;
	
	private boolean purchased;
	
	private boolean isTest;

	public static final String SKU_TEST = "android.test";
	
	public WHTStoreProductInfo(String inProductId) {
		if (!isTestProduct(inProductId))
			loadProductInfo(inProductId);
	}
	
	
    /**
     * Determines whether the specified productId is a test product.
     * @param productId the id to compare
     * @return whether or not is it a test product
     */
    private boolean isTestProduct(String productId) {
        // This is a prefix match, so "android.test.purchased" also counts. Filling the fields as a
        // side effect is why the constructor skips loading for test ids.
        isTest = productId.startsWith(SKU_TEST);
        if (isTest) {
            title = "This is a test...";
            description = String.format("test inapp purchase with sku = %s", productId);
            price = "$0.99";
            fullProductIdentifier = productId;
            purchased = false;
        }

        return isTest;
    }

	private void loadProductInfo(String productId) {
		WDTStoreManager store = WHTFeatureManager.getInstance().getStore();
		WDTProductInfo productInfo = store.getProductInfo(productId);

		// When the store has no info, the text fields stay null and purchased stays false.
		if (productInfo != null) {
			title = productInfo.getTitle();
			description = productInfo.getDescription();
			price = productInfo.getPrice();
			fullProductIdentifier = store.getFullProductIdentifier(productId);
			
			// Purchase state is looked up by the full identifier, not by the short id passed in.
			purchased = store.isProductPurchased(fullProductIdentifier);
			
			WHTFeatureManager.getInstance();
			// Only this exact id takes its purchase state from the feature manager instead of the
			// store.
			if (".prod.essentialspack".equals(productId)) {
				purchased = WHTFeatureManager.getInstance().hasEssentialsPack();
			}
		}
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getPrice()
	{
		return price;
	}
	
	public boolean isPurchased()
	{
		return purchased;
	}

	public String getFullProductIdentifier() {
		return fullProductIdentifier;
	}

	/**
	 * Button tags join one of these kinds and a product id with ":", as in "storePurchase:id".
	 */
	public static String kButtonOnClickEventIdentifierForPage = "page";
	public static String kButtonOnClickEventIdentifierForCustomEvent = "custom";
	public static String kButtonOnClickEventIdentifierForStore = "store";
	public static String kButtonOnClickEventIdentifierForStorePurchase = "storePurchase";
}
