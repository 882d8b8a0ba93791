package com.valteno.android.whitelabel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.WDTLocationService;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.whitelabel.fragments.location.WHTAlertsHost;
import com.valteno.android.whitelabel.gui.WHTSplashActivity;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.billing.BillingService;
import stubs.server.StubServer;

/**
 * The host's part of a run of the app in Robolectric: the local server with the server setting, the
 * services that Android would create for the app's bindings, a device location, time passing.
 */
public final class WHTHost {
    private static final List<ServiceController<?>> services = new ArrayList<>();
    /** The feature manager the JVM held before a test started its own, put back when the run ends. */
    private static Object features;

    private WHTHost() {}

    public static StubServer serve(File inDataDir) {
        forgetFileProviderRoots();
        StubServer server = StubServer.start(inDataDir);
        System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
        return server;
    }

    /**
     * The Cell Journalist upload on the server: each upload is recorded as its Content-Type, a new
     * line and its body (a multipart form, as ISO-8859-1 text), and answered 200.
     */
    public static List<String> recordUploads(StubServer inServer) {
        final List<String> uploads = new CopyOnWriteArrayList<>();
        inServer.handle("/api.celljournalist.com/Media/VendorUpload/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            uploads.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("ISO-8859-1"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        return uploads;
    }

    /** Ends the run: the app's services go away with it (their statics outlive it), then the server. */
    public static void stop(StubServer inServer) {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
        System.clearProperty(WDTServerSetting.PROPERTY);
        inServer.stop();
        try {
            boolean paid = config().remove("googlePlayPublicKey") != null;
            if (features != null) {
                instance().set(null, features);
                features = null;
            }
            if (paid) {
                // The purchase that the store recorded goes with the paid run, for the features too.
                WHTAlertsHost.setPaid(false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The FileProvider keeps the storage roots of the first app that shared a file in a static of
     * this JVM, and each test's app has roots of its own: the next share reads them anew.
     */
    public static void forgetFileProviderRoots() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's config, as loaded from its plist, for a test to change. */
    public static Map<String, Object> config() throws ReflectiveOperationException {
        Field android = WDTConfigManager.class.getDeclaredField("androidConfig");
        android.setAccessible(true);
        return (Map<String, Object>) android.get(WDTConfigManager.getInstance());
    }

    private static Field instance() throws ReflectiveOperationException {
        Field instance = WHTFeatureManager.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        return instance;
    }

    /**
     * The feature manager starts afresh, as in a new app process, on the billing bound now (its
     * static outlives each test's app); stop puts the JVM's one back.
     */
    public static WHTFeatureManager restartFeatures() throws Exception {
        if (features == null) {
            features = instance().get(null);
        }
        instance().set(null, null);
        return WHTFeatureManager.getInstance();
    }

    /**
     * Paid, by the tests alone: the config gets a new public key, and the store's billing intent
     * reaches a billing binder owning the essentials pack, signed with that key (returned).
     */
    public static KeyPair pay() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        config().put("googlePlayPublicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        bindBilling(paidBilling(keys));
        return keys;
    }

    /**
     * A billing binder, set up by the tests alone, owning the essentials pack subscription, its
     * purchase signed with the key; each forged product is listed too, its signature not matching.
     */
    public static IBinder paidBilling(final KeyPair inKeys, final String... inForged) {
        return new IInAppBillingService.Stub() {
            public int isBillingSupported(int inApiVersion, String inPackageName, String inType) {
                return 0;
            }

            public Bundle getSkuDetails(int inApiVersion, String inPackageName, String inType, Bundle inSkus) {
                Bundle result = new Bundle();
                result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return result;
            }

            public Bundle getBuyIntent(int inApiVersion, String inPackageName, String inSku, String inType, String inPayload) {
                return new Bundle();
            }

            public Bundle getPurchases(int inApiVersion, String inPackageName, String inType, String inToken) {
                ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
                List<String> owned = new ArrayList<>(Arrays.asList(inForged));
                owned.add(0, "prod.essentialspack");
                for (String sku : inType.equals("subs") ? owned : new ArrayList<String>()) {
                    String purchase = "{\"productId\":\"" + RuntimeEnvironment.getApplication().getPackageName() + "." + sku + "\",\"purchaseToken\":\"" + sku + "\"}";
                    try {
                        Signature signer = Signature.getInstance("SHA1withRSA");
                        signer.initSign(inKeys.getPrivate());
                        // A forged purchase: its signature is of other data.
                        signer.update((skus.isEmpty() ? purchase : purchase + " ").getBytes("UTF-8"));
                        signatures.add(Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    skus.add(sku);
                    data.add(purchase);
                }
                Bundle result = new Bundle();
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return result;
            }

            public int consumePurchase(int inApiVersion, String inPackageName, String inToken) {
                return 0;
            }
        };
    }

    /**
     * Grants location, creates the services the app binds (as Android does for BIND_AUTO_CREATE)
     * and gives the device a GPS fix.
     */
    public static void device(double inLatitude, double inLongitude) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        services().startCommand(0, 1);
        fix(inLatitude, inLongitude);
    }

    /**
     * A device that has not granted location (yet): creates the services the app binds and
     * returns the tracking service, which Android starts once the app asks.
     */
    public static ServiceController<WDTLocationService> services() throws Exception {
        // The statics of the JVM outlive each test's app: the location manager starts afresh, as
        // in a new app process, with no tracking service.
        for (String name : new String[] {"instance", "trackingService"}) {
            Field field = WDTLocationManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WDTLocationManager.getInstance();

        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WDTLocationService> tracking = Robolectric.buildService(WDTLocationService.class).create();
        bind(app, tracking);
        bind(app, Robolectric.buildService(WDTApplicationStateService.class).create());
        return tracking;
    }

    /** The device's GPS reports the position. */
    public static void fix(double inLatitude, double inLongitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(inLatitude);
        fix.setLongitude(inLongitude);
        fix.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Lets the store's billing intent reach the billing stand-in (unpaid), as the Play Store would
     * answer it; a store started after this binds it.
     */
    public static void billing() {
        ServiceController<BillingService> service = Robolectric.buildService(BillingService.class).create();
        bindBilling(service.get().onBind(null));
        services.add(service);
    }

    /** The store's billing intent reaches the given binder, as the Play Store's service. */
    public static void bindBilling(IBinder inBilling) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = app.getPackageName();
        info.serviceInfo.name = BillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BillingService.class), inBilling);
    }

    private static void bind(Application inApp, ServiceController<? extends Service> inService) {
        Service service = inService.get();
        // Per intent: Robolectric hands a binding set without one to every bind of the app.
        Intent bind = new Intent(inApp, service.getClass());
        shadowOf(inApp).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        services.add(inService);
    }

    /** Starts the launcher activity. */
    public static Activity launch() {
        return Robolectric.buildActivity(WHTSplashActivity.class).setup().visible().get();
    }

    /** Lets the splash run its time and starts the activity it hands over to. */
    public static ActivityController<WHTMainActivity> handOver(Activity inSplash) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(inSplash).getNextStartedActivity();
        return Robolectric.buildActivity(WHTMainActivity.class, next).setup().visible();
    }


    /** Runs the main looper while background requests finish, until the condition holds (at most 10 s). */
    public static boolean waitFor(Callable<Boolean> inCondition) throws Exception {
        for (int i = 0; i < 100 && !inCondition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return inCondition.call();
    }
}
