/*
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in service that can't be had here): no sign-in
 * screen exists, so no activity result belongs to it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int inRequestCode, int inResultCode, Intent inData);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
					return false;
				}
			};
		}
	}
}
