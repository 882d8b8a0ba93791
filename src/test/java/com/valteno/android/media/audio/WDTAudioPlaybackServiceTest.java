/*
 * Checks the audio playback service under Robolectric. Playing an alert URL broadcasts buffering
 * and seekbar progress, and unplugging a headset stops both playback and the service until the
 * next play. The server setting points at a local port. The shadow media player is given a 2500 ms
 * length and a 200 ms preparation delay for the rewritten URL, so advancing the main looper by
 * fixed steps reaches each state. The service is started through the static start(), then created
 * by a ServiceController, and setupUrl is called only after that.
 */
package com.valteno.android.media.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.utils.WDTResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WDTAudioPlaybackServiceTest {
    @Before
    public void serveAlertAudio() {
        WDTResourceUtils.initialize(RuntimeEnvironment.getApplication());
        // The URL passed to setupUrl is rewritten onto this base with its host and path appended,
        // which is why the media info below is keyed by that form.
        System.setProperty(WDTServerSetting.PROPERTY, "http://127.0.0.1:8089");
        // The host's player decodes nothing: it is told the length of what the server would send.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/weather.alertservice.example/audio/a1.mp3"),
                new ShadowMediaPlayer.MediaInfo(2500, 200));
    }

    @After
    public void clearServer() {
        // A system property outlives the test, so it is cleared here so that other tests are not
        // sent to this server.
        System.clearProperty(WDTServerSetting.PROPERTY);
    }

    @Test
    public void playsAlertAudioUrlBroadcastingBufferingAndProgress() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> heard = new ArrayList<>();
        // One receiver hears both actions. A seekbar broadcast carries a Bundle under "data"; a
        // buffering broadcast carries an int there.
        IntentFilter filter = new IntentFilter(WDTAudioPlaybackService.BROADCAST_AUDIO_BUFFERING_ACTION);
        filter.addAction(WDTAudioPlaybackService.BROADCAST_SEEKBAR_ACTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle seek = intent.getBundleExtra("data");
                // A null bundle marks a buffering broadcast. A result of -1 would show that the
                // int extra was missing.
                heard.add(seek == null ? "buffering " + intent.getIntExtra("data", -1)
                        : "at " + seek.getInt("counter") + " of " + seek.getInt("mediamax"));
            }
        }, filter);

        WDTAudioPlaybackService.start();
        // start() only asks the app to start the service. Robolectric records that request but
        // does not create the service, so the controller below creates it.
        assertEquals(WDTAudioPlaybackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<WDTAudioPlaybackService> service = Robolectric.buildService(WDTAudioPlaybackService.class).create().startCommand(0, 1);
        WDTAudioPlaybackService.setupUrl("https://weather.alertservice.example/audio/a1.mp3");
        // Right after setupUrl the player is still preparing, because the shadow player waits out
        // its 200 ms preparation delay.
        assertTrue(WDTAudioPlaybackService.isPreparing());
        // 1100 ms covers the 200 ms preparation and the first seekbar tick at 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(WDTAudioPlaybackService.isPlaying());
        // Another 2000 ms brings the total to 3100 ms, past 200 + 2500 = 2700, so playback has
        // ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(WDTAudioPlaybackService.isPlaying());
        // Expected order: two buffering broadcasts before playback, one seekbar broadcast per
        // second with 2500 as the maximum, and a final buffering broadcast after the end.
        assertEquals("[buffering 1, buffering 0, at 1000 of 2500, at 2000 of 2500, buffering 2]", heard.toString());
        service.destroy();
        WDTAudioPlaybackService.stop();
    }

    /** Unplugging the headset stops the audio and the service; the next play starts both again. */
    @Test
    public void alertAudioPlaysAgainAfterAnUnpluggedHeadsetStoppedIt() {
        Application app = RuntimeEnvironment.getApplication();

        WDTAudioPlaybackService.start();
        // The pending start request is consumed here, so the check after the unplug only sees a
        // new request.
        shadowOf(app).getNextStartedService();
        ServiceController<WDTAudioPlaybackService> service = Robolectric.buildService(WDTAudioPlaybackService.class).create().startCommand(0, 1);
        WDTAudioPlaybackService.setupUrl("https://weather.alertservice.example/audio/a1.mp3");
        // 500 ms is past the 200 ms preparation delay, so playback has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(WDTAudioPlaybackService.isPlaying());
        // A plug broadcast comes first, so the unplug that follows is a change of state to 0.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // idle delivers both broadcasts and runs the stop on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WDTAudioPlaybackService.isPlaying());
        // The service stopped itself; nothing outside stopped it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        WDTAudioPlaybackService.start();
        // After the service stopped itself, start() must ask for it again.
        assertNotNull(shadowOf(app).getNextStartedService());
        // A new controller with start id 2 is built, because the previous service was destroyed.
        service = Robolectric.buildService(WDTAudioPlaybackService.class).create().startCommand(0, 2);
        WDTAudioPlaybackService.setupUrl("https://weather.alertservice.example/audio/a1.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(WDTAudioPlaybackService.isPlaying());
        service.destroy();
        WDTAudioPlaybackService.stop();
    }
}
