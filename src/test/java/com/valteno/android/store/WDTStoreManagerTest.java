package com.valteno.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.store.events.WDTEventStoreQueryPurchasesCompleted;
import com.valteno.android.utils.WDTResourceUtils;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class WDTStoreManagerTest {
	private final CountDownLatch mQueried = new CountDownLatch(1);

	@Subscribe
	public void onEvent(WDTEventStoreQueryPurchasesCompleted inEvent) {
		mQueried.countDown();
	}

	@Test
	public void unpaidBillingListsProductsAndOwnsNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WDTResourceUtils.initialize(app);
		WDTPrefs.initialize(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = app.getPackageName();
		info.serviceInfo.name = BillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BillingService.class),
				Robolectric.setupService(BillingService.class).onBind(bind));
		WDTEventBusHelper.register(this);

		WDTStoreManager store = new WDTStoreManager(app, "publickey");
		store.setStoreProducts(null, null, Arrays.asList("prod.essentialspack"));
		store.startService();
		ShadowLooper.idleMainLooper();
		assertTrue(mQueried.await(10, TimeUnit.SECONDS));

		assertTrue(store.areSubscriptionsSupported());
		assertEquals("essentialspack", store.getProductInfo("prod.essentialspack").getTitle());
		assertTrue(store.getInventory().getAllPurchases().isEmpty());
		assertFalse(store.isProductPurchased("prod.essentialspack"));
	}
}
