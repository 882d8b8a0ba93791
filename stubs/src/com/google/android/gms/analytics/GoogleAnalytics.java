/*
 * Stand-in for Google Analytics' GoogleAnalytics (an analytics server that can't be had here): makes the
 * trackers, which record each hit to Logcat.
 */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	static final String TAG = "GoogleAnalytics";

	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context inContext) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public void enableAutoActivityReports(Application inApplication) {
		Log.i(TAG, "auto activity reports enabled for " + inApplication.getPackageName());
	}

	public Tracker newTracker(String inTrackingId) {
		return new Tracker(inTrackingId);
	}
}
