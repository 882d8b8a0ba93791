/*
 * With the licensing switch on, a scheduled check from a WDTBaseActivity must refuse the copy,
 * finish that activity and start WDTLicenseDialogActivity, whose alert shows the not-licensed
 * message.
 */
package com.valteno.android.application.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.valteno.android.application.WDTTestApplication;
import com.valteno.android.application.activity.WDTBaseActivity;
import com.valteno.android.utils.WDTBuildInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = WDTTestApplication.class)
public class WDTLicensingTest {
	@Test
	public void switchedOnCheckIsRefusedAndOpensLicenceDialog() {
		// A static flag; the finally block resets it so later tests in the same JVM run with
		// licensing off.
		WDTBuildInfo.LICENSING_ACTIVE = true;
		try {
			WDTBaseActivity activity = Robolectric.buildActivity(WDTBaseActivity.class).setup().get();
			WDTLicensing.checkOnSchedule(activity, null);
			// Runs the check's work queued on the main looper before its effects are inspected.
			shadowOf(Looper.getMainLooper()).idle();

			Intent dialogIntent = shadowOf(activity).getNextStartedActivity();
			assertEquals(WDTLicenseDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
			assertTrue(activity.isFinishing());

			// Builds the dialog activity from the very intent that was started.
			Robolectric.buildActivity(WDTLicenseDialogActivity.class, dialogIntent).setup();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("This copy of Weather is not licensed. Please buy it from Google Play.",
					shadowOf(dialog).getMessage().toString());
		} finally {
			WDTBuildInfo.LICENSING_ACTIVE = false;
		}
	}
}
