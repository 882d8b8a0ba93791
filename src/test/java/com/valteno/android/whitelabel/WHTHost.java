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
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.WDTLocationService;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.whitelabel.gui.WHTSplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.billing.BillingService;
import stubs.server.StubServer;

/**
 * The host's part of a run of the app in Robolectric: the local server with the server setting, the
 * services that Android would create for the app's bindings, a device location, time passing.
 */
public final class WHTHost {
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private WHTHost() {}

    public static StubServer serve(File inDataDir) {
        // The FileProvider keeps the storage roots of the first app that shared a file, and each
        // test's app has roots of its own.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StubServer server = StubServer.start(inDataDir);
        System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
        return server;
    }

    /** Ends the run: the app's services go away with it (their statics outlive it), then the server. */
    public static void stop(StubServer inServer) {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
        System.clearProperty(WDTServerSetting.PROPERTY);
        inServer.stop();
    }

    /**
     * Grants location, creates the services the app binds (as Android does for BIND_AUTO_CREATE)
     * and gives the device a GPS fix.
     */
    public static void device(double inLatitude, double inLongitude) throws Exception {
        // The statics of the JVM outlive each test's app: the location manager starts afresh, as
        // in a new app process.
        Field instance = WDTLocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WDTLocationManager.getInstance();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bind(app, Robolectric.buildService(WDTLocationService.class).create().startCommand(0, 1));
        bind(app, Robolectric.buildService(WDTApplicationStateService.class).create());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(inLatitude);
        fix.setLongitude(inLongitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Lets the store's billing intent reach the billing stand-in (unpaid), as the Play Store would
     * answer it; a store started after this binds it.
     */
    public static void billing() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = app.getPackageName();
        info.serviceInfo.name = BillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        ServiceController<BillingService> service = Robolectric.buildService(BillingService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BillingService.class), service.get().onBind(bind));
        services.add(service);
    }

    private static void bind(Application inApp, ServiceController<? extends Service> inService) {
        Service service = inService.get();
        ComponentName name = new ComponentName(inApp, service.getClass());
        shadowOf(inApp).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(inApp, service.getClass())));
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
