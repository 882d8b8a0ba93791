/*
 * Checks that the WDTAdManager singleton, configured through an account dictionary, places exactly
 * one ad view in a container and takes it out again. Each case builds an activity whose content is
 * a FrameLayout with a generated id. It gives the manager a vendor account and an ads map keyed by
 * "androidPhone", inserts, and inspects the layout's children and visibility.
 */
package com.valteno.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.BaseAdView;
import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTGsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WDTAdManagerTest {
	private FrameLayout container(Activity inActivity) {
		FrameLayout layout = new FrameLayout(inActivity);
		// insert locates the container through this id, so it needs one.
		layout.setId(View.generateViewId());
		inActivity.setContentView(layout);
		return layout;
	}

	@Test
	public void insertsOneBannerAndRemovesIt() {
		// A new activity per vendor, while the same singleton manager is reconfigured for each.
		for (String vendor : new String[]{"google", "admob", "verve"}) {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			FrameLayout layout = container(activity);
			WDTAdManager manager = WDTAdManager.getInstance();
			manager.setAccountDictionary(WDTGsonUtils.jsonObjectFromString("{\"vendorID\":\"" + vendor + "\",\"account\":\"1234\",\"adKeyword\":\"news\"}"));

			Map<String, Object> ads = WDTGsonUtils.mapFromJson("{\"androidPhone\":{\"adKey\":\"home\",\"adSize\":\"mediumRectangle\"}}");
			manager.insert(activity, null, layout.getId(), ads);
			// The repeated insert must not add a second banner: the child count stays one.
			manager.insert(activity, null, layout.getId(), ads);

			assertEquals(vendor, 1, layout.getChildCount());
			if (vendor.equals("verve")) {
				assertTrue(layout.getChildAt(0) instanceof com.garrotor.advert.AdView);
			} else {
				// The account and adKey form the ad unit id "/1234/home".
				assertEquals(vendor, "/1234/home", ((BaseAdView) layout.getChildAt(0)).getAdUnitId());
			}
			assertEquals(View.VISIBLE, layout.getVisibility());

			// pause and resume run first; remove must still empty the layout and set it GONE.
			manager.pause();
			manager.resume();
			manager.remove();
			assertEquals(vendor, 0, layout.getChildCount());
			assertEquals(View.GONE, layout.getVisibility());
		}
	}

	@Test
	public void freewheelTakesNetworkIdAsTextAndShowsItsSlot() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = container(activity);
		WDTAdManager manager = WDTAdManager.getInstance();
		JsonObject noNetwork = WDTGsonUtils.jsonObjectFromString("{\"vendorID\":\"freewheel\",\"adManagerUrl\":\"http://ads.example/m\",\"serverURL\":\"http://ads.example/s\",\"account\":\"acc\"}");
		manager.setAccountDictionary(noNetwork);
		// The same JsonObject is set again, now with networkID given as the string "42".
		noNetwork.addProperty("networkID", "42");
		manager.setAccountDictionary(noNetwork);

		manager.insert(activity, null, layout.getId(), WDTGsonUtils.mapFromJson("{\"androidPhone\":{\"adUnit\":\"unit\",\"siteSection\":\"home\",\"slotName\":\"banner\"}}"));
		// Runs the main thread's pending work before the slot's view is looked up.
		ShadowLooper.idleMainLooper();

		assertEquals(1, layout.getChildCount());
		assertTrue(layout.getChildAt(0).isShown());

		manager.remove();
		assertEquals(0, layout.getChildCount());
	}
}
