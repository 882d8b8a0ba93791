/*
 * Stand-in for the Verve ad SDK's AdRequest (an ad service that can't be had here): a request with its
 * content category.
 */
package com.garrotor.advert;

public class AdRequest {
	private Category mCategory;

	public void setCategory(Category inCategory) {
		mCategory = inCategory;
	}

	Category getCategory() {
		return mCategory;
	}
}
