/*
 * Stand-in for the Play Licensing library's (LVL) LicenseChecker and the Play licence server behind it, which
 * can't be had here: every check is refused. Like the real checker it answers later, on the main thread,
 * and not at all once onDestroy has been called.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	/** The licence server's "not licensed" answer. */
	private static final int NOT_LICENSED = 0x0231;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context inContext, ServerManagedPolicy inPolicy, String inBase64PublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback inCallback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				inCallback.dontAllow(NOT_LICENSED);
			}
		});
	}

	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
