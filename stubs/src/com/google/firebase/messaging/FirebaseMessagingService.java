/*
 * Stand-in for Firebase's FirebaseMessagingService (a push service that can't be had here): a plain
 * Service whose onMessageReceived a run or test calls with a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage inMessage) {
	}

	@Override
	public IBinder onBind(Intent inIntent) {
		return null;
	}
}
