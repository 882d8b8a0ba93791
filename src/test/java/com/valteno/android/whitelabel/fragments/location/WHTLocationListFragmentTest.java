/*
 * Robolectric tests of the locations list, the place search with its map confirmation, and the
 * current-location row, run against a stub server and a shadowed Geocoder that knows four places.
 * Each test swaps in fresh preferences through reflection, and the @After method puts the earlier
 * ones back, so saved locations don't leak from one test to another. startApp then saves the first
 * few known places and launches. Screens are reached by tapping sidebar rows by title, and checks
 * cover both the views and what the location manager and the savedLocations preference hold
 * afterwards. Private fields are read or cleared by reflection where the screens offer no other
 * handle.
 */
package com.valteno.android.whitelabel.fragments.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.valteno.android.application.gui.listAdapters.WDTSectionedListAdapter;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.WDTLocationService;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.interfaces.sidebar.WHTSidebarListView;
import com.valteno.android.whitelabel.store.WHTStoreFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WHTLocationListFragmentTest.PlacesGeocoder.class)
public class WHTLocationListFragmentTest {

    /** The device geocoder of these runs: it knows a few places by name and by position. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Each row holds name, admin area, latitude and longitude as strings; the last row sits at
         * the device position set in startApp, so reverse geocoding there gives Oklahoma City.
         */
        static final String[][] PLACES = {{"Tulsa", "Oklahoma", "36.15", "-95.99"}, {"Norman", "Oklahoma", "35.22", "-97.44"}, {"Enid", "Oklahoma", "36.40", "-97.88"}, {"Oklahoma City", "Oklahoma", "35.47", "-97.52"}};

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String inName, int inMaxResults) {
            // inMaxResults is ignored; the zero position is never read, because a non-null name
            // selects name matching.
            return find(inName, 0, 0);
        }

        @Implementation
        protected List<Address> getFromLocation(double inLatitude, double inLongitude, int inMaxResults) {
            // A null name switches find to position matching.
            return find(null, inLatitude, inLongitude);
        }

        /** The places of that name, or (without a name) those within about 5 km of the position. */
        private static List<Address> find(String inName, double inLatitude, double inLongitude) {
            List<Address> found = new ArrayList<>();
            for (String[] place : PLACES) {
                double latitude = Double.parseDouble(place[2]);
                double longitude = Double.parseDouble(place[3]);
                // By name, the match ignores case and the spaces around the name, so " norman "
                // finds Norman and a blank term trims to an empty string that matches no place; by
                // position, both coordinates must lie within 0.05 degrees, so 35.47, -97.52 finds
                // only Oklahoma City while Norman is 0.25 degrees of latitude away.
                if (inName != null ? place[0].equalsIgnoreCase(inName.trim())
                        : Math.abs(latitude - inLatitude) < 0.05 && Math.abs(longitude - inLongitude) < 0.05) {
                    // Only locality, admin area and coordinates are set on each Address.
                    Address address = new Address(Locale.US);
                    address.setLocality(place[0]);
                    address.setAdminArea(place[1]);
                    address.setLatitude(latitude);
                    address.setLongitude(longitude);
                    found.add(address);
                }
            }
            // An unknown name or a far position gives an empty list, never null.
            return found;
        }
    }

    private StubServer server;
    /**
     * The preferences that freshPrefs replaced, restored after the test; null when a test never
     * called freshPrefs.
     */
    private Object[] earlierPrefs;

    @After
    public void stopServer() throws Exception {
        WHTHost.stop(server);
        // With earlierPrefs null this call doesn't restore anything; it leaves the run with the
        // preferences of a new install.
        freshPrefs(earlierPrefs);
    }

    /**
     * Gives the run the preferences of a new install (or puts back those handed in), and returns
     * those it replaced, so that the locations a test saves stay with it.
     */
    public static Object[] freshPrefs(Object[] inEarlier) throws Exception {
        // Both fields are private and static, so they are opened with setAccessible and read or
        // written with a null target.
        Field prefs = WDTPrefs.class.getDeclaredField("sUserDefaults");
        Field editor = WDTPrefs.class.getDeclaredField("sEditor");
        prefs.setAccessible(true);
        editor.setAccessible(true);
        // The pair is read before anything is overwritten, preferences at index 0 and editor at
        // index 1, the same order that inEarlier must have.
        Object[] replaced = {prefs.get(null), editor.get(null)};
        prefs.set(null, inEarlier != null ? inEarlier[0] : null);
        editor.set(null, inEarlier != null ? inEarlier[1] : null);
        // initialize runs only after both fields are set, so it sees either two nulls or the pair
        // handed back.
        WDTPrefs.initialize(RuntimeEnvironment.getApplication());
        return replaced;
    }

    /** Starts the app with the first places saved, as left by an earlier run. */
    private WHTMainActivity startApp(int inSaved) throws Exception {
        // Preferences are replaced before any location is added, so the saved places land in this
        // test's preferences and not in an earlier run's.
        earlierPrefs = freshPrefs(null);
        server = WHTHost.serve(new File("stubs/data"));
        // The device stands at the Oklahoma City row of PLACES.
        WHTHost.device(35.47, -97.52);
        // inSaved must not exceed the four PLACES rows or the array index throws; each saved name
        // gets the suffix ", OK" instead of the admin area.
        for (int i = 0; i < inSaved; i++) {
            String[] place = PlacesGeocoder.PLACES[i];
            WDTLocationManager.getInstance().addLocation(new WDTLocation(place[0] + ", OK", Double.parseDouble(place[2]), Double.parseDouble(place[3])), null);
        }
        return WHTHost.handOver(WHTHost.launch()).get();
    }

    private static WHTSidebarListView sidebar(WHTMainActivity inMain) {
        // Relies on the drawer layout holding the sidebar list as its second child; another child
        // order breaks the cast.
        ViewGroup drawer = (ViewGroup) inMain.getSupportFragmentManager().findFragmentById(R.id.rootInterface).getView().findViewById(R.id.drawer_layout);
        return (WHTSidebarListView) drawer.getChildAt(1);
    }

    /** Taps the sidebar row whose title is given, and returns what the content frame shows. */
    private static Fragment openSidebarRow(WHTMainActivity inMain, String inTitle) {
        WHTSidebarListView list = sidebar(inMain);
        WDTSectionedListAdapter adapter = (WDTSectionedListAdapter) list.getAdapter();
        // Each row is built fresh through getView with no view to reuse, and the loop doesn't stop
        // at a match, so every row with that title is clicked; if none matches, nothing is clicked
        // and whatever the content frame already shows is returned.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView label = row.findViewById(R.id.label);
            if (label != null && inTitle.equals(label.getText().toString())) {
                row.performClick();
            }
        }
        // Idling the main looper lets any fragment change the click posted finish before the
        // content frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        return inMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theListShowsTheLocationsSelectsRemovesAndOpensSearchOrStore() throws Exception {
        // Two saved places: Tulsa at index 0 and Norman at index 1.
        WHTMainActivity main = startApp(2);
        Fragment list = openSidebarRow(main, "Manage Locations");
        assertTrue(list instanceof WHTLocationListFragment);
        View view = list.getView();
        // The device's position, reverse-geocoded, names the current location row.
        final TextView current = view.findViewById(R.id.currentLocationLayout);
        assertEquals(View.VISIBLE, current.getVisibility());
        // The name comes from an asynchronous reverse geocode, hence the polling; the row shows
        // the ", OK" form although the geocoder reports the admin area as Oklahoma.
        assertTrue(WHTHost.waitFor(() -> "Oklahoma City, OK".equals(current.getText().toString())));
        ListView rows = view.findViewById(R.id.locationListView);
        assertEquals(2, rows.getAdapter().getCount());

        // A tap selects the location that the Location screen shows.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Norman, OK", WDTLocationManager.getInstance().getSelectedLocation().getName());

        // A long press asks, then removes.
        View row = rows.getAdapter().getView(0, null, rows);
        // The long-click listener is called directly for position 0, Tulsa; the dialog's positive
        // button confirms, and idling lets the removal reach the adapter.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getAdapter().getCount());
        // The removal is also persisted: the savedLocations string still names Norman and no
        // longer Tulsa.
        assertTrue(WDTPrefs.stringForKey("savedLocations").contains("Norman"));
        assertFalse(WDTPrefs.stringForKey("savedLocations").contains("Tulsa"));

        // Add opens the search while a free slot is left, the store once the limit (3 free) is reached.
        TextView add = view.findViewById(R.id.addLocationLayout);
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With one saved place the add row opens the search screen in the full-screen container;
        // popping the back stack closes it before the remaining slots are filled.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout) instanceof WHTLocationSearchFragment);
        main.getSupportFragmentManager().popBackStackImmediate();
        // Adding Ada and Enid straight through the manager brings the count to three, and the add
        // label changes with no tap, so the list's label follows the manager's count.
        WDTLocationManager.getInstance().addLocation(new WDTLocation("Ada, OK", 34.77, -96.68), null);
        WDTLocationManager.getInstance().addLocation(new WDTLocation("Enid, OK", 36.40, -97.88), null);
        assertEquals("More Locations...", add.getText().toString());
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // At the limit the same tap opens the store screen instead of the search.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout) instanceof WHTStoreFragment);
    }

    @Test
    public void withoutLocationPermissionTheCurrentLocationRowStaysOff() throws Exception {
        // Unlike startApp, no device position is set, and the manager singleton is cleared so that
        // the next getInstance makes a new manager with no current location left from an earlier
        // test.
        earlierPrefs = freshPrefs(null);
        server = WHTHost.serve(new File("stubs/data"));
        Field instance = WDTLocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WDTLocationManager.getInstance().addLocation(new WDTLocation("Tulsa, OK", 36.15, -95.99), null);
        WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();

        View view = openSidebarRow(main, "Manage Locations").getView();
        // Without a current location the row is hidden, while the one saved place is still listed.
        assertEquals(View.GONE, view.findViewById(R.id.currentLocationLayout).getVisibility());
        assertEquals(1, ((ListView) view.findViewById(R.id.locationListView)).getAdapter().getCount());
        assertNull(WDTLocationManager.getInstance().getCurrentLocation());
    }

    @Test
    public void aCurrentLocationThatComesLaterShowsItsRowAndStartsTheRefreshLoop() throws Exception {
        earlierPrefs = freshPrefs(null);
        server = WHTHost.serve(new File("stubs/data"));
        // Keeps a controller of the location service so that a start command can be sent once the
        // permission is granted.
        ServiceController<WDTLocationService> tracking = WHTHost.services();
        WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();
        Fragment list = openSidebarRow(main, "Manage Locations");
        final TextView current = list.getView().findViewById(R.id.currentLocationLayout);
        // Before any permission or position, the current-location row starts hidden.
        assertEquals(View.GONE, current.getVisibility());

        // The user allows location later, and the device's position arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Starts the service with flags 0 and start id 1 only after the grant; WHTHost.fix then
        // supplies the Oklahoma City position.
        tracking.startCommand(0, 1);
        WHTHost.fix(35.47, -97.52);
        assertTrue(WHTHost.waitFor(() -> "Oklahoma City, OK".equals(current.getText().toString())));
        assertEquals(View.VISIBLE, current.getVisibility());
        // Its feeds are refreshed every five minutes from now on.
        Field handler = WHTLocationListFragment.class.getDeclaredField("handler");
        Field refresh = WHTLocationListFragment.class.getDeclaredField("refreshRunnable");
        handler.setAccessible(true);
        refresh.setAccessible(true);
        assertTrue(((Handler) handler.get(list)).hasCallbacks((Runnable) refresh.get(list)));
    }

    @Test
    public void aSearchedPlaceIsConfirmedOnTheMapAndSaved() throws Exception {
        WHTMainActivity main = startApp(1);
        ((TextView) openSidebarRow(main, "Manage Locations").getView().findViewById(R.id.addLocationLayout)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View search = main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout).getView();
        final ListView results = search.findViewById(R.id.locationSearchListView);
        EditText term = search.findViewById(R.id.locationSearchAddress);

        // An empty term looks nothing up; a place the geocoder doesn't know gives no rows.
        term.setText(" ");
        search.findViewById(R.id.locationSearchButton).performClick();
        term.setText("Atlantis");
        search.findViewById(R.id.locationSearchButton).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.getAdapter().getCount());
        term.setText("Norman");
        search.findViewById(R.id.locationSearchButton).performClick();
        // Norman matches one PLACES row by name, shown as "Norman, OK".
        assertTrue(WHTHost.waitFor(() -> results.getAdapter().getCount() == 1));
        View place = results.getAdapter().getView(0, null, results);
        assertEquals("Norman, OK", ((TextView) place).getText().toString());

        results.performItemClick(place, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment confirm = main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout);
        assertTrue(confirm instanceof WHTLocationSearchConfirmFragment);
        // The system recreates the screen from its class and arguments (as after the app's process ended).
        Fragment again = Fragment.instantiate(main, confirm.getClass().getName(), confirm.getArguments());
        // The copy is added with no container and a null tag; a name field filled from the
        // arguments alone shows that the confirm screen needs nothing else. The copy is removed at
        // once so that only the original stays.
        main.getSupportFragmentManager().beginTransaction().add(again, null).commitNow();
        assertEquals("Norman, OK", ((EditText) again.getView().findViewById(R.id.locationSaveAddress)).getText().toString());
        main.getSupportFragmentManager().beginTransaction().remove(again).commitNow();
        final List<GoogleMap> maps = new ArrayList<>();
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapFragmentContainer)).getMapAsync(maps::add);
        shadowOf(Looper.getMainLooper()).idle();
        Marker marker = maps.get(0).getMarkers().get(0);
        // The marker starts at Norman's latitude from PLACES.
        assertEquals(35.22, marker.getPosition().latitude, 1e-9);
        // The user drags the marker (its tip is its position) a little to the east.
        View map = main.getSupportFragmentManager().findFragmentById(R.id.mapFragmentContainer).getView();
        Point at = maps.get(0).getProjection().toScreenLocation(marker.getPosition());
        // The drag presses 2 pixels above the marker's screen point, moves 40 pixels right and
        // lifts 80 pixels right, all at time 0 with no meta state; rightward is eastward, so the
        // longitude must grow past Norman's -97.44 by more than 0.01.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], at.x + 40 * i, at.y - 2, 0));
        }
        double east = marker.getPosition().longitude;
        assertTrue(east > -97.43);

        // The original confirm fragment's field still holds the searched name before it is
        // replaced.
        EditText name = confirm.getView().findViewById(R.id.locationSaveAddress);
        assertEquals("Norman, OK", name.getText().toString());
        name.setText("Grandma's");
        confirm.getView().findViewById(R.id.locationSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Tulsa from startApp(1) stays at index 0, so the new place is at index 1, carrying the
        // dragged longitude rather than Norman's.
        assertEquals(2, WDTLocationManager.getInstance().getStaticLocationsCount());
        WDTLocation saved = WDTLocationManager.getInstance().getStaticLocations().get(1);
        assertEquals("Grandma's", saved.getName());
        assertEquals(east, saved.getLongitude(), 1e-9);
        // The preference string stores the chosen name as a JSON "name" field.
        assertTrue(WDTPrefs.stringForKey("savedLocations").contains("\"name\":\"Grandma's\""));
        // Saving empties the full-screen container, and the new name becomes a sidebar row that
        // opens the Location screen.
        assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.fullScreenLayout));
        assertTrue(openSidebarRow(main, "Grandma's") instanceof WHTLocationFragment);
    }
}
