/*
 * Stand-in for comScore's Analytics (an analytics server that can't be had here): start and each
 * foreground change are recorded to Logcat with the configured publishers.
 */
package com.comscore;

import android.content.Context;
import android.util.Log;

public class Analytics {
	static final String TAG = "comScore";

	private static final Configuration sConfiguration = new Configuration();

	public static Configuration getConfiguration() {
		return sConfiguration;
	}

	public static void start(Context inContext) {
		Log.i(TAG, "start " + sConfiguration);
	}

	public static void notifyEnterForeground() {
		Log.i(TAG, "enter foreground " + sConfiguration);
	}

	public static void notifyExitForeground() {
		Log.i(TAG, "exit foreground " + sConfiguration);
	}
}
