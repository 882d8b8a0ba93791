/*
 * Requests the location permission twice from a fully set-up activity, then delivers only the
 * first request's result. A callback records each report as its kind plus request code, so the
 * order of reports can be compared as one string.
 */
package com.valteno.android.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.valteno.android.application.WDTTestApplication;
import com.valteno.android.application.activity.WDTBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = WDTTestApplication.class)
public class WDTPermissionsManagerTest {
	@Test
	public void requestsAndReportsPermission() {
		// setup() takes the activity through create, start and resume, so it can issue permission
		// requests.
		WDTBaseActivity activity = Robolectric.buildActivity(WDTBaseActivity.class).setup().get();
		final List<String> reports = new ArrayList<>();
		WDTPermissionsManager.PermissionCallback callback = new WDTPermissionsManager.PermissionCallback() {
			public void onPermissionGranted(String inPermission, int inRequestCode) { reports.add("granted " + inRequestCode); }
			public void onShowPermissionRationale(String inPermission, int inRequestCode) { reports.add("rationale " + inRequestCode); }
			public void onPermissionDenied(String inPermission, int inRequestCode) { reports.add("denied " + inRequestCode); }
		};
		WDTPermissionsManager manager = WDTPermissionsManager.getInstance();
		String[] location = { WDTPermissionsManager.PERMISSION_LOCATION };

		manager.requestPermissions(activity, location[0], 42, false, callback);
		// The shadow records the last requested permissions, proving the manager passed the
		// request to the activity.
		assertEquals(location[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// a second request while one is pending is cancelled by the system with empty results
		manager.requestPermissions(activity, location[0], 43, false, callback);

		// Granting at the application level before delivering the result lets hasPermission see
		// the grant afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location[0]);
		// Only request 42's result is delivered here; no result for 43 is ever sent by the test.
		activity.onRequestPermissionsResult(42, location, new int[] { PackageManager.PERMISSION_GRANTED });

		// The denial of 43 is recorded before the grant of 42, so it comes first in the list.
		assertEquals("[denied 43, granted 42]", reports.toString());
		assertTrue(manager.hasPermission(activity, location[0]));
	}
}
