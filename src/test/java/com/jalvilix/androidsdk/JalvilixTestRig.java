package com.jalvilix.androidsdk;

import android.app.Activity;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.VideoSession;
import com.valteno.android.networking.WDTServerSetting;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.server.StubServer;

/**
 * Test set-up for the SDK: the stand-in server with src/test/resources/server, the config, the SDK
 * with a listener recording every video event, and a clock that runs the main looper.
 */
public class JalvilixTestRig implements JalvilixGlobals.JalvilixVideoEventListener, JalvilixGlobals.JalvilixDataEventListener {

    public final StubServer server = StubServer.start(new File("src/test/resources/server"));
    public final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Each event's extra is added before its name, so extras.get(i) exists for every name read.
     */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    public final List<Bundle> extras = new CopyOnWriteArrayList<Bundle>();
    public final JalvilixSDK sdk;
    /** The player UI of the last session(), shown in the activity. */
    public JalvilixPlayerUI ui;

    /**
     * Every medium lasts 3 s.
     */
    public JalvilixTestRig(String configJson) throws Exception {
        System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 50);
            }
        });
        JalvilixConfig.createNew(activity, "access-key", "secret-key", new JSONObject(configJson));
        sdk = JalvilixSDK.getInstance(activity, this, this);
    }

    /** A video session on a new player UI, shown in the activity. */
    public VideoSession session() {
        ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        return new VideoSession(activity, ui);
    }

    public void tearDown() {
        sdk.onDestroy();
        System.clearProperty(WDTServerSetting.PROPERTY);
        server.stop();
    }

    @Override
    public synchronized boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        extras.add(new Bundle(extra));
        events.add(event.name());
        return false;
    }

    @Override
    public synchronized boolean onDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle extra) {
        extras.add(new Bundle(extra));
        events.add(event.name());
        return false;
    }

    /**
     * Records the path and query of each request under the prefix and answers "ok".
     */
    public List<String> record(String pathPrefix) {
        final List<String> requests = new CopyOnWriteArrayList<String>();
        server.handle(pathPrefix, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
                StubServer.send(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
            }
        });
        return requests;
    }

    /**
     * The device cannot open this stream.
     */
    public void unreachable(String url) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(WDTServerSetting.rewrite(url)), new IOException("unreachable"));
    }

    public synchronized int count(String event) {
        int n = 0;
        for (String e : events) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    public synchronized Bundle last(String event) {
        return events.lastIndexOf(event) < 0 ? null : extras.get(events.lastIndexOf(event));
    }

    /**
     * Runs the main looper in 100 ms steps of device time (with real time for the player's
     * threads) until the condition holds; false after maxSteps.
     */
    public boolean runUntil(Callable<Boolean> condition, int maxSteps) throws Exception {
        for (int i = 0; i < maxSteps; i++) {
            if (condition.call()) {
                return true;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(60);
        }
        return condition.call();
    }

    public boolean runUntilEvent(final String event, int maxSteps) throws Exception {
        return runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(event) > 0;
            }
        }, maxSteps);
    }
}
