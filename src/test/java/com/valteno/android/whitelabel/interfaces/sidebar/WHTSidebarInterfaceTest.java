package com.valteno.android.whitelabel.interfaces.sidebar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.valteno.android.application.gui.listAdapters.WDTSectionedListAdapter;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTLocationFragment;
import com.valteno.android.whitelabel.fragments.web.WHTWebFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTSidebarInterfaceTest {
    private StubServer server;

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void choosingARowShowsItsScreenInTheContentFrame() throws Exception {
        server = WHTHost.serve(new File("stubs/data"));
        WHTHost.device(35.47, -97.52);
        WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment location = fragments.findFragmentById(R.id.content_frame);

        ViewGroup drawer = (ViewGroup) fragments.findFragmentById(R.id.rootInterface).getView().findViewById(R.id.drawer_layout);
        WHTSidebarListView list = (WHTSidebarListView) drawer.getChildAt(1);
        WDTSectionedListAdapter adapter = (WDTSectionedListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object record = adapter.getCustomData(i);
            if (record != null && ((WHTSidebarListView.WHTSidebarRecord) record).getFragment() instanceof WHTWebFragment) {
                adapter.getView(i, null, list).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(location instanceof WHTLocationFragment);
        assertFalse(location.isVisible());
        Fragment web = fragments.findFragmentById(R.id.content_frame);
        assertTrue(web instanceof WHTWebFragment);
        assertTrue(web.isVisible());
        assertFalse(main.isFinishing());
    }
}
