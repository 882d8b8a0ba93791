/*
 * Stand-in for the Facebook SDK's FacebookSdk (a sign-in service that can't be had here): there is
 * nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	public static void sdkInitialize(Context inContext) {
	}
}
