/*
 * Stand-in for the Google Mobile Ads AdView (an ad service that can't be had here): a placeholder banner.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {
	public AdView(Context inContext) {
		super(inContext);
	}

	public void setAdSize(AdSize inAdSize) {
		applyAdSize(inAdSize);
	}

	public void loadAd(AdRequest inRequest) {
		load();
	}
}
