/*
 * Checks that values written through WDTPrefs survive rebinding the statics to the stored
 * preferences. It also checks that values written through WDTSqlPrefs come back after the
 * application-state service is destroyed and created again, while reads in between return null.
 */
package com.valteno.android.core.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valteno.android.application.WDTTestApplication;
import com.valteno.android.core.application.WDTApplicationStateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = WDTTestApplication.class)
public class WDTPrefsTest {
	@Test
	public void prefsKeepValuesAcrossRestart() {
		// the statics outlive each test's application, so they are bound to this one first
		WDTPrefs.sUserDefaults = null;
		WDTPrefs.initialize(RuntimeEnvironment.getApplication());
		WDTPrefs.setStringForKey("Tampa", "city");
		WDTPrefs.setDoubleForKey(27.95, "lat");
		// Values are flushed before the statics are reset, so the second binding reads them from
		// storage.
		WDTPrefs.synchronize();

		// restart: the statics are bound again to the stored preferences
		WDTPrefs.sUserDefaults = null;
		WDTPrefs.initialize(RuntimeEnvironment.getApplication());
		assertEquals("Tampa", WDTPrefs.stringForKey("city"));
		// The double is compared within 1e-6, allowing for how it is stored.
		assertEquals(27.95, WDTPrefs.doubleForKey("lat"), 1e-6);
	}

	@Test
	public void sqlPrefsKeepValuesAcrossSuspendAndResume() {
		// Creating the application-state service marks the app as running, which the SQL-backed
		// prefs need before writes.
		ServiceController<WDTApplicationStateService> state = Robolectric.buildService(WDTApplicationStateService.class).create();
		WDTSqlPrefs.setStringForKey("Tampa", "city");
		WDTSqlPrefs.setLongForKey(1234567890123L, "stamp");
		HashMap<String, Object> map = new HashMap<>();
		map.put("zip", "33602");
		WDTSqlPrefs.setMapForKey(map, "place");
		// The shared synchronize is called before the suspend so the writes reach storage first.
		WDTPrefs.synchronize();

		// suspended: the database is closed
		state.destroy();
		// While suspended, a read returns null rather than a cached value.
		assertNull(WDTSqlPrefs.stringForKey("city"));

		// A new service instance resumes the app. The string, a long beyond int range and the
		// stored map all read back unchanged.
		Robolectric.buildService(WDTApplicationStateService.class).create();
		assertEquals("Tampa", WDTSqlPrefs.stringForKey("city"));
		assertEquals(1234567890123L, WDTSqlPrefs.longForKey("stamp"));
		assertEquals("33602", WDTSqlPrefs.mapForKey("place").get("zip"));
	}
}
