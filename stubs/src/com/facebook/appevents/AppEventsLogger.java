/*
 * Stand-in for the Facebook SDK's AppEventsLogger (an analytics service that can't be had here): each
 * activation is recorded to Logcat.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context inContext, String inApplicationId) {
		Log.i("AppEventsLogger", "activate " + inApplicationId);
	}
}
