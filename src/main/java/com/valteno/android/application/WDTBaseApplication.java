/*
 * Sets up shared services once per process and exposes app-wide values to the rest of the program.
 * Android calls attachBaseContext before onCreate, so MultiDex is installed before any code in
 * onCreate touches classes from secondary dex files. onCreate then initializes the platform,
 * resource, preference and device utilities, forces the config manager to load, and registers this
 * object for application resume and suspend callbacks. App name and version are fetched lazily and
 * cached, and the main activity reference is stored by callers and read back unchanged.
 */
package com.valteno.android.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.view.WindowManager;

import com.valteno.android.core.application.WDTApplicationStateListener;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;

/**
 * Core Android application controller for
 * early application lifecycle events
 */
public abstract class WDTBaseApplication extends Application implements WDTApplicationStateListener {
    private Activity mainActivity;
    private String appName;
    private String versionString;

    @Override
    public void onCreate() {
        super.onCreate();

        WDTPlatformUtils.initClasses();
        WDTResourceUtils.initialize(this);

        WDTPrefs.initialize(this);
        WDTDeviceUtils.initialize(this, (WindowManager) getSystemService(WINDOW_SERVICE));

        WDTConfigManager.getInstance(); // Call to load configuration values

        // Registration comes last, so listener callbacks can only reach this object after the
        // initializations above have run.
        WDTApplicationStateService.addApplicationListener(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public String getAppName() {
        // The value is cached after the first non-null result; if the platform lookup returns
        // null, it is repeated on every call.
        if (appName == null) {
            appName = WDTPlatformUtils.getAppName();
        }
        return appName;
    }

    public String getVersionString() {
        if (versionString == null) {
            versionString = WDTPlatformUtils.getVersionString();
        }
        return versionString;
    }

    @Override
    public void onApplicationResume() {
    }

    @Override
    public void onApplicationSuspend() {
    }

    public void pushNetworkActivity() {
    }

    public void popNetworkActivity() {
    }

    public void setMainActivity(Activity inActivity, Class<?> inClass) {
        this.mainActivity = inActivity;
    }

    public Activity getMainActivity() {
        return this.mainActivity;
    }

    public abstract Class<?> getMainActivityClass();
}
