/*
 * Builds the support and settings activities straight from their classes and checks that each
 * holds its screen fragment in its container: the support version text ends with " (1)" and the
 * settings list has more than one row.
 */
package com.valteno.android.whitelabel.fragments.support;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.settings.WHTSettingsActivity;
import com.valteno.android.whitelabel.fragments.settings.WHTSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The support and settings activities, which nothing in the app starts, show their screens. */
@RunWith(RobolectricTestRunner.class)
public class WHTSupportActivityTest {

    @Test
    public void theSupportAndSettingsActivitiesHostTheirScreens() {
        WHTSupportActivity support = Robolectric.buildActivity(WHTSupportActivity.class).setup().get();
        // Each fragment is looked up by its container id, after setup has run create, start and
        // resume.
        Fragment supportScreen = support.getSupportFragmentManager().findFragmentById(R.id.supportFragment);
        assertTrue(supportScreen instanceof WHTSupportFragment);
        assertTrue(((TextView) supportScreen.getView().findViewById(R.id.versionInfo)).getText().toString().endsWith(" (1)"));

        WHTSettingsActivity settings = Robolectric.buildActivity(WHTSettingsActivity.class).setup().get();
        Fragment settingsScreen = settings.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
        assertTrue(settingsScreen instanceof WHTSettingsFragment);
        // The settings fragment's root view is the list itself, so it is cast straight to
        // ListView.
        assertTrue(((ListView) settingsScreen.getView()).getAdapter().getCount() > 1);
    }
}
