/*
 * Stand-in for the Play Licensing library's (LVL) ServerManagedPolicy, the policy that follows the licence
 * server's answers. The licence-server stand-in (LicenseChecker) always refuses, so no policy can allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	private final Context mContext;
	private final AESObfuscator mObfuscator;

	public ServerManagedPolicy(Context inContext, AESObfuscator inObfuscator) {
		mContext = inContext;
		mObfuscator = inObfuscator;
	}
}
