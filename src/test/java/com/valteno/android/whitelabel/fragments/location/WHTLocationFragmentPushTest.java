/*
 * Drives push alert handling in the main activity, started paid at Norman and registered as
 * device-2 against the WHTAlertsHost server. The first test posts push alerts the way a dialog's
 * View button does. It checks which detail activity each payload kind opens, and that an unknown
 * id shows an "Alert not found" popup with no activity. The second test receives a push while the
 * Web screen is in front and presses the dialog's View button, expecting the Location screen back
 * on the alert's detail. The third taps the notification of a background push and expects the
 * single-top main activity to open the detail. Each test ends in WHTAlertsHost.stop.
 */
package com.valteno.android.whitelabel.fragments.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.valteno.android.application.gui.listAdapters.WDTSectionedListAdapter;
import com.valteno.android.common.push.WDTEventPushAlertReceived;
import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.common.push.WDTPushDialogActivity;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.alert.WHTLocationAlertDetailActivity;
import com.valteno.android.whitelabel.fragments.location.alert.WHTLocationAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.heavyRain.WHTHeavyRainAlertDetailActivity;
import com.valteno.android.whitelabel.fragments.location.lightning.WHTLightningDetailActivity;
import com.valteno.android.whitelabel.fragments.location.tropical.WHTTropicalAlertDetailActivity;
import com.valteno.android.whitelabel.fragments.location.tropical.WHTTropicalAlertListFragment;
import com.valteno.android.whitelabel.fragments.web.WHTWebFragment;
import com.valteno.android.whitelabel.interfaces.sidebar.WHTSidebarListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTLocationFragmentPushTest {

    /** Norman, OK: a tornado warning 301, a heavy rain event e22 and a tropical threat e23 are active there (test data). */
    @Test
    public void aPushAlertOpensTheDetailItNamesOrSaysTheAlertIsNotFound() throws Exception {
        // The finally block stops the server through WHTAlertsHost.stop. That also ends the
        // activity, leaves the store unpaid, clears the registration and invalidates the alerts
        // feed for later tests.
        StubServer server = WHTAlertsHost.serve();
        try {
            final WHTMainActivity main = startPaidAtNorman();
            final ListFragment tropical = WHTAlertsHost.fragment(main, WHTTropicalAlertListFragment.TAG);
            // The wait for exactly one tropical row makes sure e23 is loaded before its push is
            // posted.
            assertTrue(WHTHost.waitFor(() -> tropical.getListAdapter() != null && tropical.getListAdapter().getCount() == 1));

            // An aps payload with an alertid opens the location alert detail. The detail carries
            // the WDTAlert whose identifier matches, here 301.
            Intent detail = push("{\"aps\":{\"sound\":\"tow.aiff\",\"alert\":{\"alertid\":\"301\",\"body\":\"Tornado Warning\"}}}");
            assertEquals(WHTLocationAlertDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("301", ((WDTAlert) detail.getParcelableExtra(WHTLocationAlertDetailActivity.KEY_ALERT)).identifier());

            // The wdt-custom type together with customType picks the detail class, here the
            // tropical threat for event e23.
            detail = push("{\"type\":\"wdt-custom\",\"customType\":\"WDT_TROPICAL_THREAT\",\"eventId\":\"e23\",\"body\":\"Storm X\"}");
            assertEquals(WHTTropicalAlertDetailActivity.class.getName(), detail.getComponent().getClassName());

            detail = push("{\"type\":\"wdt-custom\",\"customType\":\"WDT_HEAVY_RAIN\",\"eventId\":\"e22\",\"body\":\"Flooding\"}");
            assertEquals(WHTHeavyRainAlertDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("e22", ((WDTCustomAlert) detail.getParcelableExtra(WHTHeavyRainAlertDetailActivity.KEY_CUSTOM_ALERT)).eventId());

            // A payload of type ltg opens the lightning detail, which carries the push alert
            // itself with the body as its message.
            detail = push("{\"type\":\"ltg\",\"body\":\"Lightning within 8 miles\",\"locationId\":\"device-2\"}");
            assertEquals(WHTLightningDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("Lightning within 8 miles", ((WDTPushAlert) detail.getParcelableExtra(WHTLightningDetailActivity.KEY_PUSHALERT)).getMessage());

            // post is used rather than push: id 399 is not in the test data, so no activity starts
            // and push's wait would find nothing.
            post("{\"aps\":{\"sound\":\"tow.aiff\",\"alert\":{\"alertid\":\"399\",\"body\":\"Tornado Warning\"}}}");
            assertTrue(WHTHost.waitFor(() -> main.findViewById(R.id.infoPopupTextView) != null
                    && ((TextView) main.findViewById(R.id.infoPopupTextView)).getText().toString().startsWith("Alert not found")));
            // The queue of started activities is empty, so the unknown alert opened nothing.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            WHTAlertsHost.stop(server);
        }
    }

    /** A push in front, on the Web screen, is a dialog; its View button brings the Location screen back on the tornado warning 301. */
    @Test
    public void theViewButtonOfAPushDialogSwitchesTheSidebarToTheLocationScreenOnItsAlert() throws Exception {
        StubServer server = WHTAlertsHost.serve();
        try {
            WHTMainActivity main = startPaidAtNorman();
            FragmentManager fragments = main.getSupportFragmentManager();
            // The fragment shown at start is kept, so the test can later check that the same
            // instance comes back.
            Fragment location = fragments.findFragmentById(R.id.content_frame);
            WHTSidebarListView sidebar = (WHTSidebarListView) ((ViewGroup) main.findViewById(R.id.drawer_layout)).getChildAt(1);
            // The loop does not stop at a match, so every Web row gets clicked.
            for (int i = 0; i < sidebar.getAdapter().getCount(); i++) {
                Object record = ((WDTSectionedListAdapter) sidebar.getAdapter()).getCustomData(i);
                if (record != null && ((WHTSidebarListView.WHTSidebarRecord) record).getFragment() instanceof WHTWebFragment) {
                    sidebar.getAdapter().getView(i, null, sidebar).performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fragments.findFragmentById(R.id.content_frame) instanceof WHTWebFragment);

            WDTGooglePushService.setHandlingPushModalDialog(false);
            // The payload carries the current location's tile, which matches the push to that
            // location.
            view("{\"aps\":{\"sound\":\"tow.aiff\",\"alert\":{\"alertid\":\"301\",\"body\":\"Tornado Warning\",\"tile\":\""
                    + WDTLocationManager.getInstance().getCurrentLocation().getTile() + "\"}}}");
            assertTrue(location instanceof WHTLocationFragment);
            // The fragment in content_frame has to be the very instance shown at start, not a new
            // one.
            assertEquals(location, fragments.findFragmentById(R.id.content_frame));
            assertTrue(location.isVisible());
            Intent detail = started();
            assertEquals(WHTLocationAlertDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("301", ((WDTAlert) detail.getParcelableExtra(WHTLocationAlertDetailActivity.KEY_ALERT)).identifier());

            // A media push has no location: its View button brings up the media Alerts page.
            view("{\"aps\":{\"sound\":\"qqq.aiff\",\"alert\":{\"body\":\"Flood watch\"}}}");
            assertTrue(sidebar.findMediaFragmentByType("mediaAlerts").isVisible());
        } finally {
            WHTAlertsHost.stop(server);
        }
    }

    /** A push in the background is a notification; its tap brings the main activity back on the tornado warning 301. */
    @Test
    public void theNotificationOfABackgroundPushOpensTheMainActivityOnItsAlert() throws Exception {
        StubServer server = WHTAlertsHost.serve();
        try {
            startPaidAtNorman();
            // Pausing and stopping the activity, then destroying an app-state service, puts the
            // app in the background, so the push becomes a notification.
            ActivityController<WHTMainActivity> main = WHTAlertsHost.main().pause().stop();
            Robolectric.buildService(WDTApplicationStateService.class).create().destroy();

            Application app = RuntimeEnvironment.getApplication();
            Robolectric.setupService(WDTGooglePushService.class).onMessageReceived(new RemoteMessage(Collections.singletonMap(WDTGooglePushService.KEY_PAYLOAD,
                    "{\"aps\":{\"sound\":\"tow.aiff\",\"alert\":{\"alertid\":\"301\",\"body\":\"Tornado Warning\"}}}")));
            // Sending the content intent of notification 0 stands for the user's tap.
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent.send();
            // The tap clears the task down to the main activity, which is single-top: it gets the tap's intent.
            Intent tap = shadowOf(app).getNextStartedActivity();
            // Single-top launch mode is what makes delivering the tap through newIntent to the
            // existing activity valid.
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);
            // The tap's intent reaches the stopped activity between its restart and its resume.
            main.restart().newIntent(tap).resume();

            Intent detail = started();
            assertEquals(WHTLocationAlertDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("301", ((WDTAlert) detail.getParcelableExtra(WHTLocationAlertDetailActivity.KEY_ALERT)).identifier());
        } finally {
            // Notifications are cleared even after a failed assert, and before the host is
            // stopped.
            WDTGooglePushService.clearUnhandledNotifications();
            WHTAlertsHost.stop(server);
        }
    }

    /** Starts the app paid, its device registered as device-2, at Norman, once its two warnings show. */
    private static WHTMainActivity startPaidAtNorman() throws Exception {
        // Paid status and the device-2 registration are set before the activity starts, so the app
        // begins with both.
        WHTAlertsHost.setPaid(true);
        WHTAlertsHost.registeredAs("device-2");
        WHTMainActivity main = WHTAlertsHost.start(35.22, -97.44);
        final ListFragment warnings = WHTAlertsHost.fragment(main, WHTLocationAlertListFragment.TAG);
        // The wait for exactly two warnings makes sure tornado warning 301 is loaded before any
        // push refers to it.
        assertTrue(WHTHost.waitFor(() -> warnings.getListAdapter() != null && warnings.getListAdapter().getCount() == 2));
        return main;
    }

    /** Receives the push in front and presses the View button of the dialog that it shows. */
    private static void view(String inPayload) {
        Application app = RuntimeEnvironment.getApplication();
        // Each call builds a new push service and hands it the payload under KEY_PAYLOAD.
        Robolectric.setupService(WDTGooglePushService.class).onMessageReceived(new RemoteMessage(Collections.singletonMap(WDTGooglePushService.KEY_PAYLOAD, inPayload)));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(WDTPushDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // setup takes the dialog activity, built from the intent the push started, through to
        // resumed so that its dialog shows.
        Robolectric.buildActivity(WDTPushDialogActivity.class, dialog).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling for one second also runs the tasks that the View button posts with a delay of up
        // to a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Posts the push alert as the push dialog's View button does. */
    private static void post(String inPayload) {
        // The alert is posted together with the currently selected location.
        WDTEventPushAlertReceived.postStickyEvent(WDTPushAlert.pushAlertFromNotificationPayload(inPayload),
                WDTLocationManager.getInstance().getSelectedLocation());
    }

    /** Posts the push alert and returns the activity it started. */
    private static Intent push(String inPayload) throws Exception {
        post(inPayload);
        return started();
    }

    /** The next activity the app starts. */
    private static Intent started() throws Exception {
        // peekNextStartedActivity waits without consuming the entry, and the next line consumes
        // it. waitFor's result is not checked, so a timeout shows up as a null return.
        WHTHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
