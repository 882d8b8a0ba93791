/*
 * Stand-in for the Google Ad Manager PublisherAdView (an ad service that can't be had here): a
 * placeholder banner of the first size given.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public class PublisherAdView extends BaseAdView {
	public PublisherAdView(Context inContext) {
		super(inContext);
	}

	public void setAdSizes(AdSize... inAdSizes) {
		applyAdSize(inAdSizes[0]);
	}

	public void loadAd(PublisherAdRequest inRequest) {
		load();
	}
}
