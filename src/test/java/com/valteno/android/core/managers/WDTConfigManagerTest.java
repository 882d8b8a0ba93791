/*
 * Reads integer, string and boolean keys from the test application's configuration, including keys
 * taken from the fallback file, and checks the defaults for an absent key.
 */
package com.valteno.android.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valteno.android.application.WDTTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = WDTTestApplication.class)
public class WDTConfigManagerTest {
	@Test
	public void readsAndroidConfigWithIosFallback() {
		WDTConfigManager config = WDTConfigManager.getInstance();
		// android_config.plist overrides ios_config.plist; keys it lacks come from ios_config.plist
		assertEquals(5, config.integerForKey("maxNumberOfLocations"));
		assertEquals("Weather", config.stringForKey("appDisplayName"));
		assertTrue(config.booleanForKey("allowUnitChange"));
		// An absent key yields null as a string and false as a boolean rather than throwing.
		assertNull(config.stringForKey("noSuchKey"));
		assertFalse(config.booleanForKey("noSuchKey"));
	}
}
