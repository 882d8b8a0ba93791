/*
 * Runs the app from its launcher against the stub server with the sample data in stubs/data, and
 * checks the hand-over from the splash to the main activity. Each test gets its own server, and
 * WHTHost.stop ends the app's services and clears the server setting afterwards.
 */
package com.valteno.android.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.valteno.android.whitelabel.fragments.location.WHTLocationFragment;
import com.valteno.android.whitelabel.gui.WHTSplashActivity;
import com.valteno.android.whitelabel.interfaces.sidebar.WHTSidebarInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTMainActivityTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = WHTHost.serve(new File("stubs/data"));
    }

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void theLauncherHandsOverToTheMainActivityWithTheSidebarAndTheLocationScreen() throws Exception {
        // Resolving a launcher intent limited to the app's package checks that the manifest names
        // the splash activity as the launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(WHTSplashActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.name);

        // Grants location, creates the services the app binds and gives the device a GPS fix
        // before the splash starts.
        WHTHost.device(35.47, -97.52);
        // handOver lets the splash run for 3 s, then sets up the activity it started.
        WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();

        FragmentManager fragments = main.getSupportFragmentManager();
        // The sidebar is expected in the root frame, and a visible location screen in the content
        // frame.
        assertTrue(fragments.findFragmentById(R.id.rootInterface) instanceof WHTSidebarInterface);
        assertTrue(fragments.findFragmentById(R.id.content_frame) instanceof WHTLocationFragment);
        assertTrue(fragments.findFragmentById(R.id.content_frame).isVisible());
    }
}
