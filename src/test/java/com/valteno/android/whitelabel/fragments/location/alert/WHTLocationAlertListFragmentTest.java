/*
 * Runs the alerts flow end to end in one test: the alert list for a paid install at Norman's
 * position, the color and expiry text of its rows, and then the detail activity that a tap starts,
 * with its body, map camera, share chooser and speech. The detail activity is built from the very
 * intent the tap started, so it sees the same extras the list put there. The stub server is
 * stopped in a finally block so that a failed assertion doesn't leave it running.
 */
package com.valteno.android.whitelabel.fragments.location.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.valteno.android.media.audio.WDTTextToSpeech;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTAlertsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTLocationAlertListFragmentTest {

    /** Norman, OK: its tile has a tornado warning and a flash flood watch (test data). */
    @Test
    public void theLocationsAlertsAreListedByLevelAndATapOpensTheAlertsTextMapShareAndSpeech() throws Exception {
        StubServer server = WHTAlertsHost.serve();
        try {
            WHTAlertsHost.setPaid(true);
            WHTMainActivity main = WHTAlertsHost.start(35.22, -97.44);
            final ListFragment list = WHTAlertsHost.fragment(main, WHTLocationAlertListFragment.TAG);
            // Rows are filled asynchronously, so the test polls until the adapter holds both
            // alerts before reading any row.
            assertTrue(WHTHost.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2));

            ListView listView = list.getListView();
            // Row 0 is the warning and row 1 the watch, so the higher level comes first, and each
            // level gets its own background color.
            View warning = list.getListAdapter().getView(0, null, listView);
            View watch = list.getListAdapter().getView(1, null, listView);
            assertEquals("Tornado Warning", ((TextView) warning.findViewById(R.id.alertTitle)).getText().toString());
            assertEquals(0xFFFF3B26, ((ColorDrawable) warning.getBackground()).getColor());
            assertEquals("Flash Flood Watch", ((TextView) watch.findViewById(R.id.alertTitle)).getText().toString());
            assertEquals(0xFFFF9500, ((ColorDrawable) watch.getBackground()).getColor());
            // The expiry text is matched by a pattern that leaves month, day and hour open.
            assertTrue(((TextView) warning.findViewById(R.id.alertExpire)).getText().toString().matches("until \\d+/\\d+/33 \\d+:33 [AP]M"));

            warning.performClick();
            // The intent started by the tap is read from the shadow application and must name the
            // detail activity.
            Intent detailIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WHTLocationAlertDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

            // setup() runs create, start and resume, and visible() attaches the window so that its
            // views can be found.
            final Activity detail = Robolectric.buildActivity(WHTLocationAlertDetailActivity.class, detailIntent).setup().visible().get();
            final TextView body = (TextView) detail.findViewById(R.id.alertBody);
            assertTrue(WHTHost.waitFor(() -> body.getText().toString().equals("A tornado warning is in effect for Cleveland County.")));
            assertEquals("Tornado Warning", ((TextView) detail.findViewById(R.id.alertTitle)).getText().toString());

            final GoogleMap[] map = new GoogleMap[1];
            ((MapView) detail.findViewById(R.id.mapView)).getMapAsync(inMap -> map[0] = inMap);
            assertTrue(WHTHost.waitFor(() -> map[0] != null));
            // The camera must be centered within 0.01 degrees of the alert location's latitude, at
            // zoom 8 exactly.
            assertEquals(35.22, map[0].getCameraPosition().target.latitude, 0.01);
            assertEquals(8.0f, map[0].getCameraPosition().zoom, 0.0f);

            detail.findViewById(R.id.shareButton).performClick();
            // Sharing starts its activity asynchronously, hence the peek before taking it; the
            // chooser wraps the plain send intent in EXTRA_INTENT.
            assertTrue(WHTHost.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null));
            Intent share = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, share.getAction());
            Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tornado Warning for "));

            // The device's speech engine starts up with US English.
            WDTTextToSpeech.getInstance().shutdown();
            // After the restart, the shadow's latest TextToSpeech is taken and its init listener
            // is told SUCCESS once US English is marked available, and only then is play tapped.
            WDTTextToSpeech.getInstance().startup(detail.getApplication());
            ShadowTextToSpeech.addLanguageAvailability(Locale.US);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            detail.findViewById(R.id.playAlertAudio).performClick();
            // The spoken text is the same body the detail view shows.
            assertEquals("A tornado warning is in effect for Cleveland County.", shadowOf(tts).getLastSpokenText());

            // Recreated, as on a rotation, the detail shows its alert once.
            FragmentActivity recreated = Robolectric.buildActivity(WHTLocationAlertDetailActivity.class, detailIntent).setup().recreate().get();
            final TextView recreatedBody = (TextView) recreated.findViewById(R.id.alertBody);
            assertTrue(WHTHost.waitFor(() -> recreatedBody.getText().toString().equals("A tornado warning is in effect for Cleveland County.")));
            // A single fragment after recreate shows that the restored activity doesn't add a
            // second copy of its fragment.
            assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
        } finally {
            WHTAlertsHost.stop(server);
        }
    }
}
