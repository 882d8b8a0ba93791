package com.valteno.android.whitelabel.fragments.location;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.location.feeds.location.WDTDeviceAlertsFeedManager;
import com.valteno.android.store.events.WDTEventStoreQueryPurchasesCompleted;
import com.valteno.android.utils.WDTCryptoUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.WHTNativeLib;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

/**
 * The alert screens' tests: the local server on the test data, the store's state, the app started
 * at a GPS fix, and the fragments the Location screen holds.
 */
public final class WHTAlertsHost {
    private static ActivityController<WHTMainActivity> main;

    private WHTAlertsHost() {}

    public static StubServer serve() {
        return WHTHost.serve(new File("src/test/resources/server"));
    }

    /** Ends the app and the server, and leaves the store unpaid, the device unregistered and its events to be read anew, for the tests that follow. */
    public static void stop(StubServer inServer) throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
        }
        registeredAs(null);
        setPaid(false);
        WDTDeviceAlertsFeedManager.getInstance().invalidateFeed();
        // A new app process starts with an empty lightning cache.
        WHTNativeLib.lightningCacheInit(String.format("/data/data/%s/", WDTPlatformUtils.getPackageName()));
        // The file provider keeps the folders of this test's app, which the next test's app moves.
        WHTHost.forgetFileProviderRoots();
        WHTHost.stop(inServer);
    }

    /** The essentials pack bought or not, as the store records it; the features follow. */
    public static void setPaid(boolean inPaid) {
        String product = WHTFeatureManager.getInstance().getStore().getFullProductIdentifier(WHTFeatureManager.KEY_ESSENTIALS_PACK);
        WDTPrefs.setBooleanForKey(inPaid, WDTCryptoUtils.encryptMD5(product));
        WDTPrefs.commitSynchronously();
        WDTEventStoreQueryPurchasesCompleted.postEvent();
    }

    /** The device as a former run left it: registered with the push API under this id. */
    public static void registeredAs(String inDeviceId) throws Exception {
        Class<?> client = Class.forName("com.valteno.android.pushlib.PushDeviceApiClient");
        Method getInstance = client.getDeclaredMethod("getInstance");
        Method setDeviceId = client.getDeclaredMethod("setDeviceId", String.class);
        getInstance.setAccessible(true);
        setDeviceId.setAccessible(true);
        setDeviceId.invoke(getInstance.invoke(null), inDeviceId);
    }

    /** Starts the app's main activity with the device at that GPS fix. */
    public static WHTMainActivity start(double inLatitude, double inLongitude) throws Exception {
        // The event bus outlives each test's app, and the fragments of earlier tests' activities
        // stay on it: in a new app process they are gone, and they would take this app's events.
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(WDTEventBusHelper.getEventBus())).keySet())) {
            if (subscriber instanceof Fragment) {
                WDTEventBusHelper.unregister(subscriber);
            }
        }
        WHTHost.device(inLatitude, inLongitude);
        main = Robolectric.buildActivity(WHTMainActivity.class).setup().visible();
        return main.get();
    }

    /** The main activity that start began. */
    public static ActivityController<WHTMainActivity> main() {
        return main;
    }

    /** The fragment with this tag anywhere under the activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity inActivity, String inTag) {
        return (T) find(inActivity.getSupportFragmentManager().getFragments(), inTag);
    }

    private static Fragment find(List<Fragment> inFragments, String inTag) {
        for (Fragment fragment : inFragments) {
            Fragment found = inTag.equals(fragment.getTag()) ? fragment : find(fragment.getChildFragmentManager().getFragments(), inTag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
