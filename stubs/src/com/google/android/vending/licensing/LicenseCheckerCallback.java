/*
 * Stand-in for the Play Licensing library's (LVL) LicenseCheckerCallback: the answer of a licence check.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int inReason);

	void dontAllow(int inReason);

	void applicationError(int inErrorCode);
}
