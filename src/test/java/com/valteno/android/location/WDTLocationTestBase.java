package com.valteno.android.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/**
 * Starts the local server on the test data (src/test/resources/server) with the server setting
 * pointing at it, and gives every test a fresh location manager, as after an app start. The library
 * runs under a plain Application, without the app's own start.
 */
@Config(application = Application.class)
public abstract class WDTLocationTestBase {

    protected Application app;
    protected StubServer server;

    @Before
    public void setUpLocationLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WDTResourceUtils.initialize(app);
        // The preferences of this run's application, not those the first test bound.
        Field prefs = WDTPrefs.class.getDeclaredField("sUserDefaults");
        prefs.setAccessible(true);
        prefs.set(null, null);
        WDTPrefs.initialize(app);
        serve(new File("src/test/resources/server"));
        restartLocationManager();
    }

    @After
    public void tearDownServer() {
        server.stop();
        System.clearProperty(WDTServerSetting.PROPERTY);
    }

    protected void serve(File inDataDir) {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(inDataDir);
        System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
    }

    /** Drops the manager singleton, so the next getInstance loads it from prefs again. */
    protected static void restartLocationManager() throws Exception {
        Field instance = WDTLocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A fresh push manager, as after an app start, so no device registered by another test is kept. */
    protected WDTPushManager startPushManager() throws Exception {
        String[][] singletons = {{"WDTPushManager", "instance"}, {"PushDeviceApiClient", "instance"}, {"PrefsHelper", "prefs"}};
        for (String[] singleton : singletons) {
            Field instance = Class.forName("com.valteno.android.pushlib." + singleton[0]).getDeclaredField(singleton[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        WDTPushManager.getInstance().initialize(app);
        return WDTPushManager.getInstance();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> inCondition) throws Exception {
        for (int i = 0; i < 200 && !inCondition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", inCondition.call());
    }
}
