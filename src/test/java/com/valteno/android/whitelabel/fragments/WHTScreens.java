package com.valteno.android.whitelabel.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.valteno.android.application.gui.listAdapters.WDTSectionedListAdapter;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.interfaces.sidebar.WHTSidebarListView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import stubs.server.PushApiHandler;
import stubs.server.StubServer;

/** The user's part of a run: the app started on the local server, a sidebar row chosen. */
public final class WHTScreens {
    private WHTScreens() {}

    public static final File DATA = new File("stubs/data");

    /** Starts the app from its launcher and chooses the sidebar row whose screen is of the given class. */
    public static <T extends Fragment> T open(Class<T> inScreen) throws Exception {
        return open(inScreen, null);
    }

    private static <T extends Fragment> T choose(WHTMainActivity main, Class<T> inScreen) {
        FragmentManager fragments = main.getSupportFragmentManager();
        ViewGroup drawer = (ViewGroup) fragments.findFragmentById(R.id.rootInterface).getView().findViewById(R.id.drawer_layout);
        WHTSidebarListView list = (WHTSidebarListView) drawer.getChildAt(1);
        WDTSectionedListAdapter adapter = (WDTSectionedListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object record = adapter.getCustomData(i);
            if (record != null && inScreen.isInstance(((WHTSidebarListView.WHTSidebarRecord) record).getFragment())) {
                adapter.getView(i, null, list).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return inScreen.cast(fragments.findFragmentById(R.id.content_frame));
    }

    /**
     * Starts the app from its launcher and chooses the sidebar row whose screen is of the given
     * class, once the push registration that the app starts with has reached the push API
     * stand-in (when one is given).
     */
    public static <T extends Fragment> T open(Class<T> inScreen, final PushApiHandler inPushApi) throws Exception {
        WHTHost.device(35.47, -97.52);
        return launch(inScreen, inPushApi);
    }

    /** As open, on a device already set up. */
    public static <T extends Fragment> T launch(Class<T> inScreen, final PushApiHandler inPushApi) throws Exception {
        WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();
        if (inPushApi != null) {
            WHTHost.waitFor(() -> inPushApi.devices().containsKey(WDTPushManager.getInstance().getDeviceId()));
        }
        return choose(main, inScreen);
    }

    /**
     * The push API stand-in on the server, for an app whose push client starts afresh, as in a new
     * app process (the statics of the JVM outlive each test's app).
     */
    public static PushApiHandler pushApi(StubServer inServer) throws Exception {
        release();
        WDTPushManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        PushApiHandler api = new PushApiHandler();
        inServer.handle("/mobile.api.push-service.example/v3/", api);
        return api;
    }

    /** The push client forgets this run's device and stored settings, as a new app process would. */
    public static void release() throws Exception {
        String[][] statics = {{"WDTPushManager", "instance"}, {"PushDeviceApiClient", "instance"}, {"PrefsHelper", "prefs"}};
        for (String[] name : statics) {
            Field field = Class.forName("com.valteno.android.pushlib." + name[0]).getDeclaredField(name[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
