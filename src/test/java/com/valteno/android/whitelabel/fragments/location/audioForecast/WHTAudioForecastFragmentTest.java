/*
 * Checks that the Location screen's audio forecast appears only once the pack is paid, speaks the
 * forecast through the WDTTextToSpeech singleton, and opens the full text in
 * WHTAudioForecastDetailActivity. The speech engine is reset and brought to a successful init
 * before the app launches, so the screen finds it ready. The main activity is launched through
 * WHTHost and checked unpaid first. The test then pays, restarts the features and pauses and
 * resumes the activity, so the screen rebuilds with the play control. Each test instance gets its
 * own server, and the @After stops it.
 */
package com.valteno.android.whitelabel.fragments.location.audioForecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.media.audio.WDTTextToSpeech;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.WHTScreens;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTAudioForecastFragmentTest {
    /**
     * Serves the WHTScreens.DATA set. It is created with each test instance, so every test gets a
     * fresh server that stopServer must stop.
     */
    private StubServer server = WHTHost.serve(WHTScreens.DATA);

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void paidTheLocationScreenSpeaksTheForecastAndOpensItsText() throws Exception {
        // The speech engine starts afresh for this run's app (its static outlives each test's app), and is ready.
        WDTTextToSpeech.getInstance().shutdown();
        WDTTextToSpeech.getInstance().startup(RuntimeEnvironment.getApplication());
        // Robolectric keeps the last engine built, here the one startup made. Its init listener is
        // fired by hand with SUCCESS, since nothing else initialises it.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // US English is registered as available in the shadow before init is reported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        WHTHost.device(35.47, -97.52);
        ActivityController<WHTMainActivity> controller = WHTHost.handOver(WHTHost.launch());
        final Activity main = controller.get();
        // A filled current temperature shows the forecast has loaded, so the missing play control
        // is due to the unpaid state and not to a slow load.
        assertTrue(WHTHost.waitFor(() -> ((TextView) main.findViewById(R.id.currentConditionTemp)).length() > 0));
        // Unpaid, the screen has no audio forecast.
        assertNull(main.findViewById(R.id.playAlertAudio));

        // The pack is bought, and the user comes back to the screen.
        WHTHost.pay();
        // Features are reread after the payment, and the wait holds until the manager allows
        // audio. Pausing and resuming then has the screen rebuild with the play control.
        WHTHost.restartFeatures();
        assertTrue(WHTHost.waitFor(() -> WHTFeatureManager.getInstance().isForecastAudioAllowed()));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        View play = main.findViewById(R.id.playAlertAudio);
        assertTrue(play.isEnabled());

        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Joins every utterance the shadow recorded with ". ", so both checks run on one string.
        // That string is also the failure message.
        String spoken = String.join(". ", shadowOf(engine).getSpokenTextList());
        assertTrue(spoken, spoken.startsWith("The current conditions for Springfield on ") && spoken.contains("The relative humidity is 56 percent"));

        ((View) play.getParent()).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WHTAudioForecastDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra(WHTAudioForecastDetailActivity.KEY_FORECAST_TEXT).contains("The current forecast for Springfield"));
    }
}
