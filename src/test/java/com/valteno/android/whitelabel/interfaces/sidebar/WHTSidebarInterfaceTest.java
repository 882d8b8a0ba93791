/*
 * Exercises the sidebar root interface. One test taps a sidebar row and checks that its screen
 * replaces the location screen in content_frame. Another checks that a first start asks for fine
 * location after a delay and starts location tracking once the user allows it. A third checks that
 * permission granted before that delay leaves no request. Each test starts the stub server into
 * the field, and @After stops it.
 */
package com.valteno.android.whitelabel.interfaces.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.valteno.android.application.gui.listAdapters.WDTSectionedListAdapter;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.WDTLocationService;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.location.WHTLocationFragment;
import com.valteno.android.whitelabel.fragments.web.WHTWebFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;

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
        // Kept from before the click, so the test can later check that this fragment was hidden
        // and not merely still attached.
        Fragment location = fragments.findFragmentById(R.id.content_frame);

        // The drawer is found inside the root interface fragment's view, and the list is its child
        // 1.
        ViewGroup drawer = (ViewGroup) fragments.findFragmentById(R.id.rootInterface).getView().findViewById(R.id.drawer_layout);
        WHTSidebarListView list = (WHTSidebarListView) drawer.getChildAt(1);
        WDTSectionedListAdapter adapter = (WDTSectionedListAdapter) list.getAdapter();
        // Every row whose record holds a web fragment is clicked. getView with a null convertView
        // builds a fresh row, and that row's click triggers the switch.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object record = adapter.getCustomData(i);
            if (record != null && ((WHTSidebarListView.WHTSidebarRecord) record).getFragment() instanceof WHTWebFragment) {
                adapter.getView(i, null, list).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(location instanceof WHTLocationFragment);
        // The old location fragment must no longer be visible, content_frame must now hold a
        // visible web fragment, and the activity must not be finishing.
        assertFalse(location.isVisible());
        Fragment web = fragments.findFragmentById(R.id.content_frame);
        assertTrue(web instanceof WHTWebFragment);
        assertTrue(web.isVisible());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aFirstStartAsksForLocationAndTracksTheDeviceOnceAllowed() throws Exception {
        server = WHTHost.serve(new File("stubs/data"));
        // The service controller is taken before the launch so that the test can deliver a start
        // command to the service later.
        ServiceController<WDTLocationService> tracking = WHTHost.services();
        WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();
        // Three seconds of looper time let the delayed permission request fire; the third test
        // uses the same delay to check for the opposite outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request code asserted here is passed back unchanged in the answer below, so the
        // activity matches the answer to its own request.
        assertEquals(73, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Before the user answers, no location service has been started.
        assertFalse(app.getAllStartedServices().toString().contains(WDTLocationService.class.getName()));

        // The user allows it: Android answers the request, then starts the service that the app asks for.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(73, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getAllStartedServices().toString().contains(WDTLocationService.class.getName()));
        // The started service is only recorded, so its start command is run here before the
        // location fix is fed in.
        tracking.startCommand(0, 1);
        WHTHost.fix(36.15, -95.99);
        shadowOf(Looper.getMainLooper()).idle();

        // The fix's latitude of 36.15 must reach the location manager; the 1e-9 tolerance allows
        // for floating-point rounding.
        assertEquals(36.15, WDTLocationManager.getInstance().getCurrentLocation().getLatitude(), 1e-9);
    }

    @Test
    public void locationAllowedBeforeTheDelayedAskLeavesNothingToAsk() throws Exception {
        server = WHTHost.serve(new File("stubs/data"));
        WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();
        // Permission is granted right after the launch, before the 3-second delay has passed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // A null last request means the app never asked at all.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertFalse(main.isFinishing());
    }
}
