/*
 * Receives Firebase data messages, takes the string under the "payload" key and parses it into a
 * WDTPushAlert. When the app is in the foreground and no push dialog is already up, the alert is
 * shown through WDTPushDialogActivity; otherwise it becomes a system notification. The static flag
 * handlingPushModalDialog is set here after a dialog launch and reset only through
 * setHandlingPushModalDialog. unhandledCount grows with each notification until
 * clearUnhandledNotifications resets it. Every notification uses id 0 and opens the main activity
 * with the alert attached.
 */
package com.valteno.android.common.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valteno.android.application.WDTBaseApplication;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;

import java.util.Locale;

/**
 * Firebase messaging service that handles weather push alerts
 */
public class WDTGooglePushService extends FirebaseMessagingService {
    /**
     * Counts notifications posted since the last clearUnhandledNotifications call. It drives both
     * the summary text and the badge number.
     */
    private static int unhandledCount = 0;
    /**
     * True from a dialog launch until setHandlingPushModalDialog(false) is called. While it is
     * true, foreground alerts go to notifications instead of opening a second dialog.
     */
    private static boolean handlingPushModalDialog = false;

    public static final String KEY_PAYLOAD = "payload";
    public static final String INTENTKEY_PUSH_ALERT = "pushAlert";
    public static final String GCM_ACTION = "gcmAction";
    private static final String NOTIFICATION_CHANNEL_ID = "pushAlerts";

    @Override
    public void onMessageReceived(RemoteMessage inMessage) {
        // Messages with an empty data map, or with no "payload" key, are ignored.
        if (inMessage.getData().size() > 0) {
            // Note: key for our payload is "payload"
            String payload = inMessage.getData().get(KEY_PAYLOAD);
            if (payload != null) {
                handlePayload(payload, WDTApplicationStateService.inForeground());
            }
        }
    }

    private void handlePayload(String inPayload, boolean inForeground) {
        WDTPushAlert pushAlert = WDTPushAlert.pushAlertFromNotificationPayload(inPayload);

        final Context context = WDTResourceUtils.appContext();

        // Background delivery, or a dialog already showing, falls through to a notification.
        if (inForeground && !handlingPushModalDialog) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(INTENTKEY_PUSH_ALERT, pushAlert);

            // show the alert as a dialog while the app is in the foreground
            WDTIntentUtils.launchActivity(getApplicationContext(), WDTPushDialogActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Set after the launch, so alerts that arrive before the dialog is closed become
            // notifications.
            handlingPushModalDialog = true;
        } else {
            postLocalNotificationForAlert(context, pushAlert);
        }
    }

    public static void clearUnhandledNotifications() {
        unhandledCount = 0;
    }

    public static void setHandlingPushModalDialog(boolean inStatus) {
        handlingPushModalDialog = inStatus;
    }

    public static void postLocalNotificationForAlert(Context inContext, WDTPushAlert inPushAlert) {
        // The small icon is looked up by resource name at run time.
        int resId = WDTResourceUtils.getDrawableId("appicon_statusbar");
        String appName = WDTPlatformUtils.getAppName();
        PendingIntent contentIntent = createContentIntent(inContext, inPushAlert);

        long[] vibratePattern = new long[]{0, 100, 200, 300};
        // Incremented before the text is chosen, so the count includes this alert.
        unhandledCount += 1;

        // Make a good attempt to indicate the number of messages
        String message = inPushAlert.getMessage();
        // Example: a third alert with no clear in between shows "Multiple weather alerts (3)"
        // instead of its own message.
        if (unhandledCount > 1) {
            message = String.format(Locale.US, "Multiple weather alerts (%d)", unhandledCount);
        }

        // Android 8 and later drop a notification that names no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an existing channel id again is allowed, so this can run for every
            // notification.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) inContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(inContext, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(appName)
                .setContentText(message)
                .setSmallIcon(resId)
                .setContentIntent(contentIntent)
                .setNumber(unhandledCount)
                .setSound(WDTPushAlertHelper.getAudioUri(inPushAlert))
                .setVibrate(vibratePattern)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();

        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) inContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one, which is why the
        // text summarizes the count.
        notificationManager.notify(0, notification);
    }

    private static Intent createLaunchIntent(WDTPushAlert inPushAlert) {
        Intent launchIntent = new Intent(WDTIntentUtils.fullActionName(GCM_ACTION));
        // The alert travels as its toString text. getPushAlertFromIntent parses it back with
        // pushAlertFromNotificationPayload, so that parser has to accept what toString produces.
        launchIntent.putExtra(WDTIntentUtils.fullExtraName(INTENTKEY_PUSH_ALERT), inPushAlert.toString());

        return launchIntent;
    }

    private static PendingIntent createContentIntent(Context inContext, WDTPushAlert inPushAlert) {
        // The cast expects the app context to be a WDTBaseApplication. With no context, the
        // notification gets no tap action.
        WDTBaseApplication application = (WDTBaseApplication)WDTResourceUtils.appContext();

        if (application == null) {
            return null;
        }
        Class mainActivityClass = application.getMainActivityClass();
        Intent launchIntent = createLaunchIntent(inPushAlert);

        launchIntent.setClass(inContext, mainActivityClass);

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap opens the latest alert.
        return PendingIntent.getActivity(inContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
