/*
 * Checks that the text-to-speech wrapper splits a text at its periods, speaks each segment through
 * the engine, and reports progress and completion both as local broadcasts and through the
 * caller's callback. The singleton is shut down and started again so that it builds a new shadow
 * engine. That engine's init listener is then fired by hand before play is called.
 */
package com.valteno.android.media.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WDTTextToSpeechTest {
    @Test
    public void speaksEachSegmentAndBroadcastsProgressAndCompletion() {
        Application app = RuntimeEnvironment.getApplication();
        WDTResourceUtils.initialize(app);
        // Lets a language check on the shadow engine find US English.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        final List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the package name and its separator from the action, so
                // "<package>.ttsSpeechCompleted" becomes "ttsSpeechCompleted". Progress intents
                // also append "segment/total", taken from the two data extras.
                heard.add(intent.getAction().substring(app.getPackageName().length() + 1)
                        + (intent.hasExtra(WDTIntentUtils.KEY_DATA1) ? " " + intent.getIntExtra(WDTIntentUtils.KEY_DATA1, 0)
                        + "/" + intent.getIntExtra(WDTIntentUtils.KEY_DATA2, 0) : ""));
            }
        };
        WDTIntentUtils.registerLocalReceiver(receiver, WDTTextToSpeech.MSG_SPEECH_PROGRESS);
        WDTIntentUtils.registerLocalReceiver(receiver, WDTTextToSpeech.MSG_SPEECH_COMPLETED);

        WDTTextToSpeech speech = WDTTextToSpeech.getInstance();
        // Shutdown comes first so that getLastTextToSpeechInstance returns the engine built by the
        // startup that follows.
        speech.shutdown();
        speech.startup(app);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        speech.play("Tornado warning. Take shelter now.", "alert-1", new WDTTextToSpeech.WDTTextToSpeechCallback() {
            @Override
            public void onSpeechCompleted(String inSpeechId) {
                heard.add("callback " + inSpeechId);
            }
        });
        // Speaking and the broadcasts run on the main looper, and idle runs them to completion.
        shadowOf(Looper.getMainLooper()).idle();

        // The first segment loses its period, while the last segment keeps its own.
        assertEquals(Arrays.asList("Tornado warning", "Take shelter now."), shadowOf(engine).getSpokenTextList());
        // Order: one progress broadcast per segment, then the callback, then the completion
        // broadcast.
        assertEquals("[ttsSpeechSegmentNum 1/2, ttsSpeechSegmentNum 2/2, callback alert-1, ttsSpeechCompleted]", heard.toString());
    }
}
