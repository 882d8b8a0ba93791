/*
 * Stand-in for Firebase's RemoteMessage (a push service that can't be had here): a message holding the
 * data map that a run or test gives it.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> mData;

	public RemoteMessage(Map<String, String> inData) {
		mData = Collections.unmodifiableMap(new HashMap<>(inData));
	}

	public Map<String, String> getData() {
		return mData;
	}
}
