/*
 * Stand-in for the Play Licensing library's (LVL) AESObfuscator, which hides the cached licence answer on the
 * device. The licence-server stand-in caches nothing, so this only keeps its inputs.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
	private final byte[] mSalt;
	private final String mPackageName;
	private final String mDeviceId;

	public AESObfuscator(byte[] inSalt, String inPackageName, String inDeviceId) {
		mSalt = inSalt;
		mPackageName = inPackageName;
		mDeviceId = inDeviceId;
	}
}
