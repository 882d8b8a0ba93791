/*
 * Stand-in for the Verve ad SDK's AdView (an ad service that can't be had here): a plain placeholder
 * banner with the word "Ad", sized as its ad size in dp.
 */
package com.garrotor.advert;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {
	private String mAdKeyword;

	public AdView(Context inContext) {
		super(inContext);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdKeyword(String inAdKeyword) {
		mAdKeyword = inAdKeyword;
	}

	public void setAdSize(AdSize inAdSize) {
		float density = getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (inAdSize.width * density), (int) (inAdSize.height * density)));
	}

	public void requestAd(AdRequest inRequest) {
		Log.i("Verve", "banner " + mAdKeyword + " " + inRequest.getCategory());
	}
}
