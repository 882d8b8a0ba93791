package com.valteno.android.whitelabel.fragments.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valteno.android.application.gui.listAdapters.WDTSectionedListAdapter;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.interfaces.sidebar.WHTSidebarListView;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/**
 * Starts the main activity on the media config of station "media", which the local server serves
 * from the test data (src/test/resources/server); a test opens one of its Media items from the
 * sidebar, as a user does.
 */
@Config(qualifiers = "w360dp-h640dp")
public abstract class WHTMediaTestBase {

    protected StubServer server;
    protected ActivityController<WHTMainActivity> controller;
    protected WHTMainActivity activity;

    @Before
    public void startOnMediaStation() throws Exception {
        server = WHTHost.serve(new File("src/test/resources/server"));
        WDTPrefs.setStringForKey("media", "MEDIA_STATION_ID");
        restartMediaConfig();
        controller = Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        activity = controller.get();
        waitFor(() -> sidebarRecord("Blog") >= 0);
    }

    @After
    public void stopServer() throws Exception {
        // Feeds still loading no longer reach this test's screens, and the next test's application,
        // of whatever class, is no longer handed this one's state changes.
        controller.pause().stop().destroy();
        WDTApplicationStateService.addApplicationListener(null);
        WHTHost.stop(server);
        // Nor does it start on this test's station and config.
        WDTPrefs.removeKey("MEDIA_STATION_ID");
        WDTPrefs.removeKey("jsonconfig_2");
        restartMediaConfig();
    }

    /** The statics of the JVM outlive each test's app: the config manager starts afresh from the prefs. */
    private static void restartMediaConfig() throws Exception {
        WDTPrefs.synchronize();
        Field instance = WHTMediaConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Taps the sidebar row of the Media item with this title and returns its media fragment. */
    protected WHTMediaFragment openMedia(String inTitle) throws Exception {
        WHTSidebarListView sidebar = sidebar();
        int row = sidebarRecord(inTitle);
        sidebar.getAdapter().getView(row, null, sidebar).performClick();
        idle();
        return (WHTMediaFragment) ((WHTSidebarListView.WHTSidebarRecord) ((WDTSectionedListAdapter) sidebar.getAdapter()).getCustomData(row)).getFragment();
    }

    /** The media fragment's first section. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T section(WHTMediaFragment inMedia) {
        return (T) inMedia.getChildFragmentManager().getFragments().get(0);
    }

    /** The button the media screen put at the right of the header bar, or null. */
    protected View headerButton() {
        ViewGroup bar = activity.getHeaderBar();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof LinearLayout && ((ViewGroup) bar.getChildAt(i)).getChildCount() > 0) {
                return ((ViewGroup) bar.getChildAt(i)).getChildAt(0);
            }
        }
        return null;
    }

    /** The fragment added last over the screen (a viewer, a web page, a details screen). */
    protected Fragment topFragment() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private WHTSidebarListView sidebar() {
        ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.drawer_layout);
        return (drawer != null) ? (WHTSidebarListView) drawer.getChildAt(1) : null;
    }

    private int sidebarRecord(String inTitle) {
        WDTSectionedListAdapter adapter = (sidebar() != null) ? (WDTSectionedListAdapter) sidebar().getAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object record = adapter.getCustomData(i);
            if (record != null && inTitle.equals(((WHTSidebarListView.WHTSidebarRecord) record).getFragment().getMediaConfigTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the main looper's tasks of the next frame, layout included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    protected static void waitFor(Callable<Boolean> inCondition) throws Exception {
        assertTrue("condition not met in time", WHTHost.waitFor(inCondition));
    }
}
