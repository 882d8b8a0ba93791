/*
 * Delivers lightning push payloads to WDTGooglePushService, first while the app counts as in the
 * background and then while it is in front. The test moves between the two by destroying and then
 * setting up WDTApplicationStateService. In the background the alert becomes a notification whose
 * tap opens App's main activity. In front it starts WDTPushDialogActivity carrying the
 * WDTPushAlert, whose dialog shows the message and survives a recreate.
 */
package com.valteno.android.common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.valteno.android.application.WDTBaseApplication;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.pushlib.WDTPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = WDTGooglePushServiceTest.App.class)
public class WDTGooglePushServiceTest {
	/**
	 * Makes plain Activity the main activity class, which the notification's tap intent is checked
	 * against.
	 */
	public static class App extends WDTBaseApplication {
		@Override
		public Class<?> getMainActivityClass() {
			return Activity.class;
		}
	}

	/**
	 * Wraps a JSON payload under the service's payload key; only the body differs between the two
	 * messages.
	 */
	private static RemoteMessage message(String inBody) {
		return new RemoteMessage(Collections.singletonMap(WDTGooglePushService.KEY_PAYLOAD,
				"{\"type\":\"ltg\",\"body\":\"" + inBody + "\",\"locationId\":\"home\",\"sound\":\"ltg.aiff\"}"));
	}

	@Test
	public void alertBecomesANotificationInTheBackgroundAndADialogInFront() {
		Application app = RuntimeEnvironment.getApplication();
		WDTPushManager.getInstance().initialize(app);
		WDTGooglePushService service = Robolectric.setupService(WDTGooglePushService.class);
		// The app starts in the background, whatever an earlier test left.
		Robolectric.buildService(WDTApplicationStateService.class).create().destroy();
		// A static switch on the service, so it is reset here rather than left as an earlier test
		// set it.
		WDTGooglePushService.setHandlingPushModalDialog(false);

		service.onMessageReceived(message("Lightning within 8 miles"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Lightning within 8 miles", shadowOf(notification).getContentText().toString());
		// The notification's channel must exist, as Android requires for notifications from 8.0
		// on.
		assertTrue(notifications.getNotificationChannel(notification.getChannelId()) != null);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The tap action is the package name with ".gcmAction" appended.
		assertEquals(app.getPackageName() + ".gcmAction", tap.getAction());
		assertEquals(Activity.class.getName(), tap.getComponent().getClassName());

		// Setting up the state service puts the app in front for the next message.
		Robolectric.setupService(WDTApplicationStateService.class);
		service.onMessageReceived(message("Lightning within 5 miles"));
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(WDTPushDialogActivity.class.getName(), shown.getComponent().getClassName());
		WDTPushAlert alert = shown.getParcelableExtra(WDTPushDialogActivity.KEY_PUSH_ALERT);
		assertEquals("Lightning within 5 miles", alert.getMessage());

		ActivityController<WDTPushDialogActivity> dialog = Robolectric.buildActivity(WDTPushDialogActivity.class, shown).setup();
		// The dialog is looked up only after the main looper has run its pending work.
		ShadowLooper.idleMainLooper();
		TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Lightning within 5 miles", text.getText().toString());

		// Turned while it shows, the activity keeps its one dialog.
		dialog.recreate();
		ShadowLooper.idleMainLooper();
		// One fragment after recreation means the dialog was restored, not added a second time.
		assertEquals(1, dialog.get().getSupportFragmentManager().getFragments().size());
	}
}
