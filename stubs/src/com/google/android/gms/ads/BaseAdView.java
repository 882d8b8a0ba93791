/*
 * Stand-in for the Google Mobile Ads banner views (an ad service that can't be had here): a plain
 * placeholder view with the word "Ad", sized as its ad size in dp.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class BaseAdView extends TextView {
	private String mAdUnitId;
	private AdSize mAdSize = AdSize.BANNER;

	public BaseAdView(Context inContext) {
		super(inContext);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdUnitId(String inAdUnitId) {
		mAdUnitId = inAdUnitId;
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	protected void applyAdSize(AdSize inAdSize) {
		mAdSize = inAdSize;
		float density = getResources().getDisplayMetrics().density;
		int width = inAdSize.getWidth() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (inAdSize.getWidth() * density);
		setLayoutParams(new ViewGroup.LayoutParams(width, (int) (inAdSize.getHeight() * density)));
	}

	protected void load() {
		Log.i("Ads", "banner " + mAdUnitId + " " + mAdSize);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
