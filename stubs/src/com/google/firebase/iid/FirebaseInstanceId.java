/*
 * Stand-in for Firebase's FirebaseInstanceId (a push service that can't be had here): the token is made
 * here, once per process, and kept for later calls.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId sInstance;

	private String mToken;

	public static synchronized FirebaseInstanceId getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseInstanceId();
		}
		return sInstance;
	}

	public synchronized String getToken() {
		if (mToken == null) {
			mToken = UUID.randomUUID().toString().replace("-", "");
		}
		return mToken;
	}
}
