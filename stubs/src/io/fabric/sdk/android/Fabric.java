/*
 * Stand-in for Fabric (the kit loader of the Twitter Kit, a sign-in service that can't be had here):
 * keeps the kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
	private static Fabric sInstance;

	private final List<Kit> mKits;

	private Fabric(Kit[] inKits) {
		mKits = Arrays.asList(inKits);
	}

	public static synchronized Fabric with(Context inContext, Kit... inKits) {
		sInstance = new Fabric(inKits);
		return sInstance;
	}
}
