/*
 * Robolectric tests for the settings screen, whose ListView has a header view at position 0 and
 * alert rows after it. Each test gets a stub server for the screen data, and the After hook stops
 * it and releases the screens helper. Two tests open the screen directly to check the metric units
 * toggle, the store preview and background tracking's permission request. Two more use
 * startSettings to restart features against a push API handler, optionally buying the pack first,
 * and then check that alert rows and the lightning toggle change the device's subscriptions on
 * that API. The header and row helpers find header rows by label, and lightningAlerts reads the
 * lightning alerts back synchronously.
 */
package com.valteno.android.whitelabel.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.application.gui.WDTTriStateCheckBox;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.fragments.WHTScreens;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;
import com.valteno.android.whitelabel.store.WHTStoreActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.ArrayList;

import stubs.server.PushApiHandler;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTSettingsFragmentTest {
    /**
     * As a field initialiser, it runs for each test's new instance, so every test method starts
     * its own server.
     */
    private StubServer server = WHTHost.serve(WHTScreens.DATA);

    @After
    public void stopServer() throws Exception {
        WHTHost.stop(server);
        WHTScreens.release();
    }

    /**
     * The app on this device, with its feature manager and push client started afresh (as in a new
     * app process), registered on the push API stand-in, showing the settings.
     */
    private WHTSettingsFragment startSettings(PushApiHandler inApi, boolean inPaid) throws Exception {
        WHTHost.device(35.47, -97.52);
        // Restarting features registers the device with the push client again, which the paid
        // branch waits for by polling the device id.
        WHTHost.restartFeatures();
        if (inPaid) {
            // Registered unpaid, then the pack is bought: its features reach the push API, lightning
            // alerts among them.
            assertTrue(WHTHost.waitFor(() -> WDTPushManager.getInstance().getDeviceId() != null));
            WHTHost.pay();
            // The purchase comes after registration, and a second restart carries the pack's
            // features to the push API. The wait then needs lightning allowed locally and exactly
            // one lightning alert on the API.
            WHTHost.restartFeatures();
            assertTrue(WHTHost.waitFor(() -> WHTFeatureManager.getInstance().isLightningAllowed() && lightningAlerts().size() == 1));
        }
        // The screen is launched only after the push side has settled, so its first load sees the
        // final feature set.
        return WHTScreens.launch(WHTSettingsFragment.class, inApi);
    }

    /** The header above the alert rows. */
    private static View header(WHTSettingsFragment inSettings) {
        // The fragment's root view is the ListView itself.
        ListView list = (ListView) inSettings.getView();
        // Adapter position 0 holds the header, ahead of the alert rows.
        return list.getAdapter().getView(0, null, list);
    }

    /** The header row showing the given label. */
    private static View row(View inHeader, String inLabel) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the label, ignoring case. The first match is used, so
        // a label that also appears inside an earlier view's text would pick that view instead.
        inHeader.findViewsWithText(found, inLabel, View.FIND_VIEWS_WITH_TEXT);
        // The labelled TextView sits two levels below the clickable row, so its grandparent is the
        // row; a different nesting would return the wrong view.
        return (View) found.get(0).getParent().getParent();
    }

    @Test
    public void theUnitsRowSwitchesToMetricAndTheStorePreviewOpensTheStore() throws Exception {
        WHTSettingsFragment settings = WHTScreens.open(WHTSettingsFragment.class);
        View header = header(settings);
        // Metric units start off, so the first tap turns them on and the second turns them back
        // off.
        assertFalse(WDTPrefsHelper.useMetricUnits());

        row(header, "Metric units").performClick();
        assertTrue(WDTPrefsHelper.useMetricUnits());
        row(header, "Metric units").performClick();
        assertFalse(WDTPrefsHelper.useMetricUnits());

        View preview = header.findViewById(R.id.storePreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.findViewById(R.id.buyButton).performClick();
        assertEquals(WHTStoreActivity.class.getName(), shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backgroundTrackingAsksForLocationAndUnpaidOpensTheStore() throws Exception {
        WHTSettingsFragment settings = WHTScreens.open(WHTSettingsFragment.class);
        Activity main = settings.getActivity();
        ShadowActivity shadow = shadowOf(main);
        // Fine location is denied, so the tap has to ask for it before going on.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        header(settings).findViewById(R.id.bgTrackingItem).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Robolectric logs a permission request also as a started REQUEST_PERMISSIONS activity;
        // taking it off the queue here leaves the store intent as the next one.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow never answers the request, so the result is delivered by hand. With the
        // permission granted but the pack unpaid, the screen opens the store.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(WHTStoreActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOnAnAlertRowAddsOrDeletesItsTypeOnThePushApi() throws Exception {
        final PushApiHandler api = WHTScreens.pushApi(server);
        final WHTSettingsFragment settings = startSettings(api, false);
        final ListView list = (ListView) settings.getView();
        final String device = WDTPushManager.getInstance().getDeviceId();
        assertTrue(WHTHost.waitFor(list::isEnabled));

        ListAdapter adapter = list.getAdapter();
        // There are four positions: the header plus the three alert rows of the unpaid set.
        assertEquals(4, adapter.getCount());
        // Position 1 is the first alert row, the tornado warning.
        View tornado = adapter.getView(1, null, list);
        assertEquals("tow", ((android.widget.TextView) tornado.findViewById(R.id.alertAbbrev)).getText().toString());
        // The app registered the device with its default types, tornado warnings among them.
        assertEquals("[{\"type\":\"SVW\"},{\"type\":\"TOW\"}]", api.devices().get(device).get("eventTypes").toString());
        assertTrue(((Checkable) tornado.findViewById(R.id.alertCheck)).isChecked());

        // Each tap toggles the type on the push API; the wait polls the API's stored eventTypes
        // until TOW is gone and only SVW is left.
        tornado.performClick();
        assertTrue(WHTHost.waitFor(() -> api.devices().get(device).get("eventTypes").toString().equals("[{\"type\":\"SVW\"}]")));
        // Rebinding position 1 into the same view refreshes the checkbox from the new state before
        // it is read.
        assertFalse(((Checkable) adapter.getView(1, tornado, list).findViewById(R.id.alertCheck)).isChecked());

        tornado.performClick();
        // A second tap adds TOW back after SVW, the order in which the API then reports them.
        assertTrue(WHTHost.waitFor(() -> api.devices().get(device).get("eventTypes").toString().equals("[{\"type\":\"SVW\"},{\"type\":\"TOW\"}]")));
        assertTrue(((Checkable) adapter.getView(1, tornado, list).findViewById(R.id.alertCheck)).isChecked());
    }

    @Test
    public void paidTheLightningRowRegistersTheEmailAndSetsLightningAlertsOnThePushApi() throws Exception {
        final PushApiHandler api = WHTScreens.pushApi(server);
        WHTSettingsFragment settings = startSettings(api, true);
        ShadowActivity main = shadowOf(settings.getActivity());
        View header = header(settings);
        // All alerts: the list holds every type of the asset's groups, beyond the three free ones,
        // and the pack's heavy rain row shows.
        ListView list = (ListView) settings.getView();
        ArrayList<String> types = new ArrayList<>();
        // Starts at 1 to skip the header; rows without an abbreviation view are left out of the
        // list.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list).findViewById(R.id.alertAbbrev);
            if (item != null) {
                types.add(((android.widget.TextView) item).getText().toString());
            }
        }
        // The message lists the types found, so a failure shows what the list held; more than
        // three types and the presence of toa show that the paid groups are listed.
        assertTrue(types.toString(), types.size() > 3 && types.contains("toa"));
        assertEquals(View.VISIBLE, row(header, "Heavy rain alerts").getVisibility());
        // The pack's polygon alerts subscribe the ops halo types.
        assertTrue(WHTHost.waitFor(() -> api.devices().get(WDTPushManager.getInstance().getDeviceId()).get("eventTypes").toString().contains("FLOOD")));

        // Background tracking, gained with the pack, is on; the row turns it off.
        assertTrue(WHTPrefsHelper.getBackgroundTracking());
        header.findViewById(R.id.bgTrackingItem).performClick();
        assertFalse(WHTPrefsHelper.getBackgroundTracking());

        // Lightning, gained with the pack, is on on the push API; the row turns it off, and on again
        // through the email registration.
        final WDTTriStateCheckBox lightning = row(header, "Lightning alerts").findViewById(R.id.itemToggle);
        // Waits until the toggle's second child is no longer visible before reading the checked
        // state; the first child is the one that takes the taps.
        assertTrue(WHTHost.waitFor(() -> lightning.getChildAt(1).getVisibility() != View.VISIBLE));
        assertTrue(lightning.isChecked());
        lightning.getChildAt(0).performClick();
        // Turning lightning off deletes the alert on the push API, so the list read back becomes
        // empty.
        assertTrue(WHTHost.waitFor(() -> lightningAlerts().size() == 0));

        // Turning it on again does not subscribe straight away: it starts the registration
        // activity for a result.
        lightning.getChildAt(0).performClick();
        Intent registration = main.getNextStartedActivityForResult().intent;
        assertEquals(WHTLightningRegistrationActivity.class.getName(), registration.getComponent().getClassName());
        // Returning RESULT_OK, which the registration activity sets after storing a valid address,
        // makes the screen create the lightning alert.
        main.receiveResult(registration, Activity.RESULT_OK, null);
        assertTrue(WHTHost.waitFor(() -> lightningAlerts().size() == 1));
        JsonObject alert = lightningAlerts().get(0).getAsJsonObject();
        // The message prints the alert so a failure shows its fields; the check only looks for the
        // substrings 13 and 30 anywhere in its JSON.
        assertTrue(alert.toString(), alert.toString().contains("13") && alert.toString().contains("30"));
    }

    /**
     * Reads the device's lightning alerts from the push API and blocks in waitFor until the
     * callback fills the array. A failed read, where the JSON is null, gives an empty array, so
     * callers see a size of 0. If the callback has not run when waitFor gives up, the result is
     * null.
     */
    private static JsonArray lightningAlerts() throws Exception {
        // A one-element array lets the anonymous callback set a result that the enclosing method
        // then reads.
        final JsonArray[] alerts = {null};
        WDTPushManager.getInstance().readLightningAlertsWithCompletion(new WDTPushManager.WDTPushCallback() {
            public void onResponse(JsonObject inJson, IOException inError) {
                alerts[0] = inJson == null ? new JsonArray() : inJson.getAsJsonArray("lightningAlerts");
            }
        });
        WHTHost.waitFor(() -> alerts[0] != null);
        return alerts[0];
    }
}
