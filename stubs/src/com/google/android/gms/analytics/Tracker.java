/*
 * Stand-in for Google Analytics' Tracker (an analytics server that can't be had here): each hit is
 * recorded to Logcat with the tracking id and the screen name set.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final String mTrackingId;
	private String mScreenName;

	Tracker(String inTrackingId) {
		mTrackingId = inTrackingId;
	}

	public void setScreenName(String inScreenName) {
		mScreenName = inScreenName;
	}

	public void send(Map<String, String> inParams) {
		Map<String, String> hit = new HashMap<>(inParams);
		hit.put("tid", mTrackingId);
		if (mScreenName != null) {
			hit.put("cd", mScreenName);
		}
		Log.i(GoogleAnalytics.TAG, "hit " + hit);
	}
}
