/*
 * Tests the store activity against billing services set up by WHTHost. One test checks that the
 * essentials pack is listed with its price and that a purchase left unpaid unlocks nothing. The
 * other checks that, after the first query of owned purchases fails, Restore records the paid pack
 * and unlocks its features. The feature manager is a singleton whose static field outlives each
 * test's app, so restartFeatures clears it by reflection. It runs in @After and before the first
 * test builds its store, so no billing state carries between tests.
 */
package com.valteno.android.whitelabel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.fragments.WHTScreens;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import stubs.billing.BillingPurchaseActivity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTStoreActivityTest {
    /**
     * JUnit makes a new test instance per method, so each test starts its own server here.
     */
    private StubServer server = WHTHost.serve(WHTScreens.DATA);

    @After
    public void stopServer() throws Exception {
        WHTHost.stop(server);
        restartFeatures();
    }

    /** The feature manager starts afresh, as in a new app process (its static outlives each test's app). */
    private static void restartFeatures() throws Exception {
        Field features = WHTFeatureManager.class.getDeclaredField("sharedInstance");
        features.setAccessible(true);
        features.set(null, null);
    }

    @Test
    public void theStoreListsTheEssentialsPackAndAnUnpaidBuyUnlocksNothing() throws Exception {
        WHTHost.device(35.47, -97.52);
        WHTHost.billing();
        restartFeatures();
        // The feature manager is recreated only after billing has been set up.
        WHTFeatureManager.getInstance();
        WHTStoreActivity store = Robolectric.buildActivity(WHTStoreActivity.class).setup().visible().get();
        final Button buy = (Button) store.findViewById(R.id.productBuyButton);
        // The price appears as the buy button's text once product details have loaded;
        // contentEquals is used because getText returns a CharSequence.
        assertTrue(WHTHost.waitFor(() -> "$0.99".contentEquals(buy.getText())));
        assertEquals("essentialspack", ((TextView) store.findViewById(R.id.productTitle)).getText().toString());
        assertTrue(((TextView) store.findViewById(R.id.productDescription)).getText().toString().endsWith("essentialspack"));

        buy.performClick();
        // The click starts the purchase activity, and its intent is taken from the application's
        // record of started activities.
        Intent purchase = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BillingPurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        BillingPurchaseActivity canceled = Robolectric.buildActivity(BillingPurchaseActivity.class, purchase).setup().get();
        // The purchase activity is built from that intent, and its result code and result intent
        // are fed back to the store as if that activity had returned.
        shadowOf(store).receiveResult(purchase, shadowOf(canceled).getResultCode(), shadowOf(canceled).getResultIntent());

        WHTFeatureManager features = WHTFeatureManager.getInstance();
        // The store keeps the response code of the returned result as its last error, and nothing
        // is marked as purchased.
        assertEquals(-1005, features.getStore().getLastError().getResponse());
        assertFalse(features.getStore().isProductPurchased("prod.essentialspack"));
        assertFalse(features.isLightningAllowed());
        // The button keeps showing the price, so the product is still offered for purchase.
        assertEquals("$0.99", buy.getText().toString());
    }

    @Test
    public void restoreAfterAFailedFirstQueryRecordsThePaidPackAndUnlocksItsFeatures() throws Exception {
        WHTHost.device(35.47, -97.52);
        // The paid billing service that the wrapper below delegates to.
        final IInAppBillingService paid = (IInAppBillingService) WHTHost.paidBilling(WHTHost.pay());
        // The Play Store is busy at the first query of owned purchases (service unavailable).
        final boolean[] busy = {false};
        WHTHost.bindBilling(new IInAppBillingService.Stub() {
            public int isBillingSupported(int inApi, String inPackage, String inType) throws RemoteException {
                return paid.isBillingSupported(inApi, inPackage, inType);
            }

            public Bundle getSkuDetails(int inApi, String inPackage, String inType, Bundle inSkus) throws RemoteException {
                return paid.getSkuDetails(inApi, inPackage, inType, inSkus);
            }

            public Bundle getBuyIntent(int inApi, String inPackage, String inSku, String inType, String inPayload) throws RemoteException {
                return paid.getBuyIntent(inApi, inPackage, inSku, inType, inPayload);
            }

            public Bundle getPurchases(int inApi, String inPackage, String inType, String inToken) throws RemoteException {
                // Only the first getPurchases call sets busy and returns a bundle holding just
                // RESPONSE_CODE 2 with no purchase lists; every later call goes to the paid
                // service.
                if (!busy[0]) {
                    busy[0] = true;
                    Bundle unavailable = new Bundle();
                    unavailable.putInt("RESPONSE_CODE", 2);
                    return unavailable;
                }
                return paid.getPurchases(inApi, inPackage, inType, inToken);
            }

            public int consumePurchase(int inApi, String inPackage, String inToken) throws RemoteException {
                return paid.consumePurchase(inApi, inPackage, inToken);
            }
        });
        // The feature manager is restarted after the wrapped service is bound, so it is built
        // against that service.
        WHTHost.restartFeatures();
        WHTStoreActivity store = Robolectric.buildActivity(WHTStoreActivity.class).setup().visible().get();
        assertTrue(WHTHost.waitFor(() -> busy[0]));
        // After the failed first query, the pack is not yet recorded as purchased.
        assertFalse(WHTFeatureManager.getInstance().getStore().isProductPurchased("prod.essentialspack"));

        ArrayList<View> found = new ArrayList<>();
        // Restore is found by its text in the header bar; found.get(0) throws if no view has that
        // text.
        store.getHeaderBar().findViewsWithText(found, "Restore", View.FIND_VIEWS_WITH_TEXT);
        final View restore = found.get(0);
        // The user taps Restore until the store has finished its first query and queries again.
        assertTrue(WHTHost.waitFor(() -> {
            restore.performClick();
            return WHTFeatureManager.getInstance().isLightningAllowed();
        }));
        assertTrue(WHTFeatureManager.getInstance().getStore().isProductPurchased("prod.essentialspack"));
    }
}
