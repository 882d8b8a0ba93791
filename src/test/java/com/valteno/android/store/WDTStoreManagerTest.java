/*
 * Runs WDTStoreManager against billing binders in a plain Application, and its restore calls
 * against a stub HTTP server. startStore initializes resources and prefs, binds the given binder
 * as the billing service, and registers this test on the event bus. It then starts the store and
 * blocks until the purchase query reports completion. The two subscribers feed that latch and
 * record the last expired product, and each test then checks what the store lists, owns or
 * reports.
 */
package com.valteno.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.store.events.WDTEventStoreQueryPurchasesCompleted;
import com.valteno.android.store.events.WDTEventStoreSubscriptionExpired;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.WHTHost;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import stubs.billing.BillingPurchaseActivity;
import stubs.billing.BillingService;
import stubs.server.StoreRedeemHandler;
import stubs.server.StubServer;

/** The store alone, in a plain application: the app's own feature manager doesn't start on these stores. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WDTStoreManagerTest {
	/**
	 * Counted down once per completed purchase query; startStore replaces it before each start.
	 */
	private CountDownLatch mQueried;
	/**
	 * Product id of the last expiry event; null until one arrives.
	 */
	private String mExpired;
	/** Held here, as the app's location manager holds it: the store keeps only a weak reference. */
	private OkHttpClient mClient;

	@Subscribe
	public void onEvent(WDTEventStoreQueryPurchasesCompleted inEvent) {
		mQueried.countDown();
	}

	@Subscribe
	public void onEvent(WDTEventStoreSubscriptionExpired inEvent) {
		mExpired = inEvent.productId();
	}

	/**
	 * Returns a started store whose first purchase query has finished, or fails the test after 10
	 * seconds.
	 */
	private WDTStoreManager startStore(IBinder inBilling, String inPublicKey) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WDTResourceUtils.initialize(app);
		WDTPrefs.initialize(app);
		// Bound before the store starts, so the store's bind reaches this binder.
		WHTHost.bindBilling(inBilling);
		// Registered before start so the completion event is not missed.
		WDTEventBusHelper.register(this);
		// A new latch on every call lets a second store in the same test wait for its own query.
		mQueried = new CountDownLatch(1);

		WDTStoreManager store = new WDTStoreManager(app, inPublicKey);
		store.setStoreProducts(null, null, Arrays.asList("prod.essentialspack"));
		store.startService();
		// Runs the callbacks posted to the main looper, where the query result is delivered.
		ShadowLooper.idleMainLooper();
		assertTrue(mQueried.await(10, TimeUnit.SECONDS));
		return store;
	}

	@Test
	public void unpaidBillingListsProductsAndOwnsNothing() throws Exception {
		// The unpaid billing binder comes from the billing service's onBind(null).
		WDTStoreManager store = startStore(Robolectric.setupService(BillingService.class).onBind(null), "publickey");

		assertTrue(store.areSubscriptionsSupported());
		assertEquals("essentialspack", store.getProductInfo("prod.essentialspack").getTitle());
		assertTrue(store.getInventory().getAllPurchases().isEmpty());
		assertFalse(store.isProductPurchased("prod.essentialspack"));
	}

	@Test
	public void buyOnTheUnpaidStoreEndsCanceledWithNothingOwned() throws Exception {
		WDTStoreManager store = startStore(Robolectric.setupService(BillingService.class).onBind(null), "publickey");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Two attempts show that a second purchase after a canceled one ends the same way.
		for (int attempt = 0; attempt < 2; attempt++) {
			store.launchPurchaseFlow(activity, "prod.essentialspack", "subs", 10002, "");
			// Takes the intent the store started for the purchase, which must target the billing
			// purchase activity.
			Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(BillingPurchaseActivity.class.getName(), buy.getComponent().getClassName());
			BillingPurchaseActivity purchase = Robolectric.buildActivity(BillingPurchaseActivity.class, buy).setup().get();
			// The result is handed back under the same request code 10002 passed to
			// launchPurchaseFlow.
			assertTrue(store.handleActivityResult(10002, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent()));
			// Each attempt is expected to leave -1005 as the store's last error response.
			assertEquals(-1005, store.getLastError().getResponse());
		}
		assertFalse(store.isProductPurchased("prod.essentialspack"));
	}

	/**
	 * A paid store, set up by the test alone: one purchase signed with the store's key, one forged. Then
	 * the store lists nothing, and the owned subscription expires.
	 */
	@Test
	public void recordsOnlySignedPurchasesAndExpiresThoseTheStoreNoLongerLists() throws Exception {
		// A 1024-bit RSA pair. paidBilling signs the essentials pack purchase with the private
		// key, but signs the forged product's data with a trailing space added, so only the first
		// signature matches.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		IBinder paid = WHTHost.paidBilling(keys, "prod.forged");

		// The public key in Base64 without line breaks, the form the store is given to check
		// signatures.
		WDTStoreManager store = startStore(paid, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));

		assertTrue(store.isProductPurchased("prod.essentialspack"));
		assertFalse(store.isProductPurchased("prod.forged"));

		// A second store on unpaid billing shares the prefs of the first. It owns nothing, and the
		// test expects it to report the subscription recorded by the first store as expired.
		WDTStoreManager unpaid = startStore(Robolectric.setupService(BillingService.class).onBind(null), "publickey");
		assertFalse(unpaid.isProductPurchased("prod.essentialspack"));
		assertEquals(unpaid.getFullProductIdentifier("prod.essentialspack"), mExpired);
	}

	@Test
	public void emailAndActivationCodeRestoreActivatesNothingWhileUnpaid() throws Exception {
		StoreRedeemHandler redeem = new StoreRedeemHandler();
		// The stub server's base URL becomes the server setting, so the store's requests reach the
		// redeem handler; the finally block clears it.
		StubServer server = StubServer.start(new File("target"));
		server.handle("/api.store.example/v1/", redeem);
		System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
		try {
			WDTStoreManager store = startStore(Robolectric.setupService(BillingService.class).onBind(null), "publickey");
			mClient = WDTHttpHelper.buildClient("test");
			store.setStoreProducts(mClient, null, Arrays.asList("prod.essentialspack"));
			store.setAuthorizationKey("a2V5");
			// One-slot-per-call arrays let the anonymous callbacks write their results.
			final JsonObject[] replies = new JsonObject[2];
			final IOException[] errors = new IOException[2];
			store.requestSubscriptionRestore("reader@mail.example", "prod.essentialspack", new WDTStoreManager.WDTRestorePurchaseCallback() {
				public void onResponse(JsonObject inJson, IOException inException) {
					replies[0] = inJson;
					errors[0] = inException;
				}
			});
			// Polls for at most 200 × 25 ms = 5 s, idling the main looper each time so a callback
			// posted there can run.
			for (int i = 0; i < 200 && replies[0] == null && errors[0] == null; i++) {
				Thread.sleep(25);
				ShadowLooper.idleMainLooper();
			}
			store.redeemActivationCode("123456", new WDTStoreManager.WDTRestorePurchaseCallback() {
				public void onResponse(JsonObject inJson, IOException inException) {
					replies[1] = inJson;
					errors[1] = inException;
				}
			});
			for (int i = 0; i < 200 && replies[1] == null && errors[1] == null; i++) {
				Thread.sleep(25);
				ShadowLooper.idleMainLooper();
			}

			// The handler recorded the restore request's body, with the email and the full product
			// identifier.
			assertEquals("reader@mail.example", redeem.requests().get(0).get("email").getAsString());
			assertEquals(store.getFullProductIdentifier("prod.essentialspack"), redeem.requests().get(0).get("productId").getAsString());
			assertEquals(null, errors[1]);
			// The activation code reply arrives without error but lists no products, so nothing
			// becomes owned.
			assertEquals(0, replies[1].getAsJsonArray("products").size());
			assertFalse(store.isProductPurchased("prod.essentialspack"));
		} finally {
			System.clearProperty(WDTServerSetting.PROPERTY);
			server.stop();
		}
	}
}
