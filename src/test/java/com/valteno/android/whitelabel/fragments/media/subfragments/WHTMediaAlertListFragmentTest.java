/*
 * Robolectric test for the alerts section and its push handling. It waits for one alert row and
 * checks its subject. It then waits for the body text by rebinding the same row view until the
 * text appears. It posts a notification for a parsed push, delivers the push as a sticky event,
 * posts the notification again, and checks that the shown notification's number is 1. It ends by
 * clearing unhandled notifications.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.common.push.WDTEventPushAlertReceived;
import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WHTMediaAlertListFragmentTest extends WHTMediaTestBase {

    @Test
    public void listsTheStationAlertsWithTheirTextAndAMediaPushClearsTheCount() throws Exception {
        WHTMediaAlertListFragment alerts = section(openMedia("Alerts"));
        final ListView list = (ListView) alerts.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        final View row = list.getAdapter().getView(0, null, list);
        assertEquals("Flood watch", ((TextView) row.findViewById(R.id.mediaAlertSubject)).getText().toString());
        // Passing the row as the convertView rebinds that same view on each poll, so the check
        // sees the latest bound text without inflating new rows.
        waitFor(() -> "River flooding is expected.".equals(((TextView) list.getAdapter().getView(0, row, list).findViewById(R.id.mediaAlertText)).getText().toString()));

        // A media push, opened from its notification, brings the alerts up and clears the count.
        WDTPushAlert push = WDTPushAlert.pushAlertFromNotificationPayload("{\"aps\":{\"sound\":\"qqq.aiff\",\"alert\":{\"body\":\"Flood watch\"}}}");
        WDTGooglePushService.postLocalNotificationForAlert(activity, push);
        // With the sticky event handled between the two posts, the second post shows a number of 1
        // rather than 2.
        WDTEventPushAlertReceived.postStickyEvent(push, null);
        idle();
        WDTGooglePushService.postLocalNotificationForAlert(activity, push);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The number field is the count shown on the notification that the shadow manager holds
        // under id 0.
        assertEquals(1, shadowOf(notifications).getNotification(0).number);
        WDTGooglePushService.clearUnhandledNotifications();
    }
}
