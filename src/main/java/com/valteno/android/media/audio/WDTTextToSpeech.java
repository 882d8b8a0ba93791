/*
 * Speaks a block of text with Android's TextToSpeech engine through one shared instance, splitting
 * the text into sentence segments and speaking them one at a time. startup must be called first to
 * create the engine. Initialisation is asynchronous, so isAvailable stays false until onInit
 * accepts US English. Each segment is queued under the speech id, and onDone moves to the main
 * thread, advances segmentIndex, and either speaks the next segment or broadcasts completion and
 * fires the callback. pause keeps segmentIndex, so a later play with the same id restarts from the
 * interrupted segment.
 */
package com.valteno.android.media.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTPlatformUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * Utility for Text To Speech
 */
@SuppressLint("NewApi")
public final class WDTTextToSpeech extends UtteranceProgressListener implements TextToSpeech.OnInitListener {

    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static WDTTextToSpeech instance;

    /**
     * Local broadcast keys; the progress message carries the 1-based segment number and the
     * segment count.
     */
    public static final String MSG_SPEECH_COMPLETED         = "ttsSpeechCompleted";     // whole speech has finished
    public static final String MSG_SPEECH_PROGRESS          = "ttsSpeechSegmentNum";    // a segment is starting

    /**
     * Null before startup and after shutdown, which is why isAvailable checks it.
     */
    private TextToSpeech tts;
    private boolean available;
    /**
     * While true, onSegmentFinished ignores finished segments, so segmentIndex is not advanced
     * past the paused one.
     */
    private boolean paused;
    private String[] segments;
    /**
     * Index into segments of the segment currently being spoken.
     */
    private int segmentIndex;
    /**
     * Id of the speech in progress, or null once it has completed; play compares against it to
     * choose between resuming and starting over.
     */
    private String speechId;
    private WDTTextToSpeechCallback callback;
    /**
     * Held weakly so the long-lived singleton does not keep the context alive.
     */
    private WeakReference<Context> contextRef;

    /**
     * Callback when a speech play request completes
     */
    public interface WDTTextToSpeechCallback {
        /**
         * Called when speech finishes.
         */
        void onSpeechCompleted(String inSpeechId);
    }

    /** --------------------------------
     * Methods for using TTS with various API levels
     * -----------------------------------*/

    @TargetApi(21)
    public static void speakText(TextToSpeech inTextToSpeech, String inTextToSpeak, String inSpeechId) {
        // Lollipop and later take the utterance id as an argument; older versions take it in a
        // params map. QUEUE_FLUSH drops anything still queued.
        if (WDTPlatformUtils.hasLollipop()) {
            inTextToSpeech.speak(inTextToSpeak, TextToSpeech.QUEUE_FLUSH, null, inSpeechId);
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, inSpeechId);
            inTextToSpeech.speak(inTextToSpeak, TextToSpeech.QUEUE_FLUSH, map);
        }
    }

    private WDTTextToSpeech() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static WDTTextToSpeech getInstance() {
        if (instance == null) {
            instance = new WDTTextToSpeech();
            instance.resetAvailable();
        }
        return instance;
    }

    private void resetAvailable() {
        this.available = false;
    }

    /**
     * The engine is created only once, and later calls only replace the context reference.
     */
    public void startup(Context inContext) {
        contextRef = new WeakReference<Context>(inContext);
        if (tts == null) {
            this.tts = new TextToSpeech(inContext, this);
        }
    }

    /**
     * Called to signal the completion of the TextToSpeech engine initialization.
     * @param inInitStatus
     *            {@link TextToSpeech#SUCCESS} or {@link TextToSpeech#ERROR}.
     */
    @Override
    public void onInit(int inInitStatus) {
        if (inInitStatus == TextToSpeech.SUCCESS) {
            int result = this.tts.setLanguage(Locale.US);
            // Any result other than missing data or unsupported language is treated as usable.
            this.available = (result != TextToSpeech.LANG_MISSING_DATA) && (result != TextToSpeech.LANG_NOT_SUPPORTED);

            if (!available) {
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                // Needed because the activity may be started from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Context context = contextRef.get();
                if (context != null) {
                    context.startActivity(intent);
                }
            }

            // Registered even when the language is unusable, but play does nothing until available
            // is true.
            tts.setOnUtteranceProgressListener(this);
        }
    }

    /**
     * segments and speechId survive shutdown; only the engine and the availability flag are reset.
     */
    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
            resetAvailable();
        }
    }

    public boolean isAvailable() {
        return this.tts != null && this.available;
    }

    private void speakSegment(String inSpeechId) {
        // Speaks nothing if no text has been prepared or the index has run past the last segment.
        if (segments != null && segments.length > segmentIndex) {
            broadcastProgress();
            String segment = segments[segmentIndex];
            WDTTextToSpeech.speakText(tts, segment, inSpeechId);
        }
    }

    /**
     * For interrupting playback, primarily.
     */
    private void stopSpeaking() {
        tts.stop();
    }

    public void prepareText(String inText) {
        // Splits on a period followed by whitespace and drops that period: "Hi. There. Go" gives
        // "Hi", "There", "Go". Text with no such pair gives one segment.
        this.segments = inText.split("\\.\\s"); // could be smarter, match anywhere punctuation may be followed by whitespace
    }

    /**
     * Perform the text-to-speech on a block of text
     */
    public void play(String inText, String inSpeechId) {
        if (isAvailable() && inSpeechId != null) {
            if (tts.isSpeaking()) {
                stopSpeaking();
            }
            // When the id matches the current speech, the new text is ignored and playback resumes
            // at segmentIndex. Otherwise the segments are rebuilt and playback starts at 0.
            if (!isCurrentSpeech(inSpeechId)) {
                prepareText(inText);
                segmentIndex = 0;
            }
            this.speechId = inSpeechId;
            paused = false;

            speakSegment(inSpeechId);
        }
    }

    /**
     * Same as the two-argument play, which leaves any stored callback untouched, but this one also
     * replaces the callback.
     */
    public void play(String inText, String inSpeechId, WDTTextToSpeechCallback inCallback) {
        if (isAvailable() && inSpeechId != null) {
            if (tts.isSpeaking()) {
                stopSpeaking();
            }
            if (!isCurrentSpeech(inSpeechId)) {
                prepareText(inText);
                segmentIndex = 0;
            }
            this.speechId = inSpeechId;
            this.callback = inCallback;
            paused = false;

            speakSegment(inSpeechId);
        }
    }

    private boolean isCurrentSpeech(String inSpeechId) {
        return inSpeechId.equals(speechId);
    }

    public void pause(String inSpeechId) {
        if (isAvailable()) {
            stopSpeaking();
            paused = true;
        }
    }

    /**
     * Clearing speechId makes late onDone calls for this id fail isCurrentSpeech, and a later play
     * with the same id starts from the first segment.
     */
    private void finishSpeech() {
        if (callback != null) {
            callback.onSpeechCompleted(speechId);
        }
        speechId = null;
        callback = null;
    }

    private void onSegmentFinished(final String inSpeechId) {
        if (!paused) {
            ++segmentIndex;

            // With 3 segments, finishing index 2 makes it 3, which is not below 3, so completion
            // is broadcast and the callback fires.
            if (segments.length > segmentIndex) {
                speakSegment(inSpeechId);
            } else {
                broadcastCompleted();
                finishSpeech();
            }
        }
    }

    private void broadcastProgress() {
        // Broadcasts only while the context is still alive.
        Context ctx = (contextRef != null) ? contextRef.get() : null;
        if (ctx != null)
            WDTIntentUtils.broadcastLocalMessageWithData(WDTTextToSpeech.MSG_SPEECH_PROGRESS, segmentIndex + 1, segments.length);
    }

    private void broadcastCompleted() {
        Context ctx = (contextRef != null) ? contextRef.get() : null;
        if (ctx != null)
            WDTIntentUtils.broadcastLocalMessage(WDTTextToSpeech.MSG_SPEECH_COMPLETED);
    }

    /** -------------------------------------
     * UtteranceProgressListener
     * ------------------------------------*/

    @Override
    public void onStart(String inUtteranceId) {
    }

    @Override
    public void onDone(final String inUtteranceId) {
        // onDone can arrive off the main thread, so the state change is posted to it. The id is
        // checked again there because the speech may have been replaced or finished in between.
        if(isCurrentSpeech(inUtteranceId)) {
            WDTDispatchUtils.performMainThreadRunnable(new Runnable() {
                @Override
                public void run() {
                    if (isCurrentSpeech(inUtteranceId)) {
                        onSegmentFinished(inUtteranceId);
                    }
                }
            });
        }
    }

    @Override
    public void onError(String inUtteranceId) {
    }
}
