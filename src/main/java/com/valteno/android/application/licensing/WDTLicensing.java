/*
 * Runs license checks through the licensing library's LicenseChecker with a ServerManagedPolicy. A
 * denial or an error launches WDTLicenseDialogActivity and finishes the calling activity. Shared
 * static state coordinates this: checker is non-null only while a check is in flight, which blocks
 * a second check, and allowed and lastCheckTime record the latest result. checkOnSchedule starts a
 * check at most once per day, checkNow retries only after a failed result, and onDestroy tears
 * down a check that is still running.
 */
package com.valteno.android.application.licensing;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.valteno.android.application.R;
import com.valteno.android.utils.WDTBuildInfo;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTPlatformUtils;

import java.lang.ref.WeakReference;
import java.util.UUID;

public final class WDTLicensing {

    private static LicenseCheckerCallback callback = null;
    private static WeakReference<Activity> activityRef;
    private static LicenseChecker checker = null;
    private static long lastCheckTime = 0;
    /**
     * Starts true, so checkNow does nothing until some check has denied access or failed.
     */
    private static boolean allowed = true;
    /**
     * One day. Because lastCheckTime starts at 0, the first scheduled check always runs.
     */
    private static final long checkInterval = WDTDateUtils.MILLIS_PER_DAY;


    public static void checkNow(Activity inActivity, String inBase64PublicKey) {
        // check only if no check is running, the feature is enabled and the last check did not allow
        if (checker == null && WDTBuildInfo.LICENSING_ACTIVE && !allowed) {
            startLicenseCheck(inActivity, inBase64PublicKey);
        }
    }

    public static void checkOnSchedule(Activity inActivity, String inBase64PublicKey) {
        // check only if no check is running, the feature is enabled and the interval has passed
        if (checker == null && WDTBuildInfo.LICENSING_ACTIVE) {
            final long inMillis = System.currentTimeMillis();
            // Example: a result recorded at time T blocks further scheduled checks until the clock
            // passes T plus one day.
            if ((lastCheckTime + checkInterval) < inMillis) {
                startLicenseCheck(inActivity, inBase64PublicKey);
            }
        }
    }

    private static void startLicenseCheck(Activity inActivity, String inBase64PublicKey) {
        // Must be assigned before the callback is constructed, because the callback reads this
        // reference in its field initializer.
        activityRef = new WeakReference<>(inActivity);

        // placeholder salt
        byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // get device id
        String deviceId = Settings.Secure.getString(inActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A fresh random UUID is used instead when no Android ID is available, so it differs on
        // every check.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }

        // hide some useful bits of information in the salt (obfuscation)
        salt[0] = (byte)(deviceId.charAt(0) & 0xFF);
        salt[2] = (byte)(deviceId.charAt(1) & 0xFF);
        salt[5] = (byte)(deviceId.charAt(2) & 0xFF);
        salt[9] = (byte)(deviceId.charAt(3) & 0xFF);
        salt[11] = (byte)(deviceId.charAt(4) & 0xFF);
        salt[14] = (byte)(deviceId.charAt(5) & 0xFF);
        salt[16] = (byte)(deviceId.charAt(6) & 0xFF);
        salt[18] = (byte)(deviceId.charAt(7) & 0xFF);

        // The policy stores its cached response through this AES helper, keyed by the salt, the
        // package name and the device id.
        AESObfuscator obfuscator = new AESObfuscator(salt, inActivity.getPackageName(), deviceId);
        checker = new LicenseChecker(inActivity, new ServerManagedPolicy(inActivity, obfuscator), inBase64PublicKey);

        callback = new LicenseResultCallback();
        // The check runs asynchronously. The result arrives later on one of the callback methods,
        // and each of them clears checker so another check can start.
        checker.checkAccess(callback);
    }

    /**
     * Only a check still in flight is torn down. After a result, checker is already null and this
     * call does nothing.
     */
    public static void onDestroy() {
        if (checker != null) {
            checker.onDestroy();
            checker = null;
        }
    }

    private static class LicenseResultCallback implements LicenseCheckerCallback {
        /**
         * Captured once, when the callback is built. It is null if the activity has been collected
         * since startLicenseCheck.
         */
        Activity activity = activityRef.get();

        @Override
        public void allow(int inReason) {
            // Recording the time restarts the one-day wait in checkOnSchedule.
            lastCheckTime = System.currentTimeMillis();
            allowed = true;
            checker = null;
        }

        @Override
        public void dontAllow(int inReason) {
            lastCheckTime = System.currentTimeMillis();
            allowed = false;
            checker = null;

            // A collected or finishing activity gets no dialog, but allowed stays false, so a
            // later checkNow retries.
            if (activity == null || activity.isFinishing())
                return;

            // show dialog for not licensed
            Intent intent = new Intent(activity.getBaseContext(), WDTLicenseDialogActivity.class);
            intent.putExtra(WDTPlatformUtils.getPackageName() + ".licenseDialogId", 0);  // 0 = not licensed
            activity.startActivity(intent);
            // Finishing the caller leaves the license dialog in its place.
            activity.finish();
        }

        @Override
        public void applicationError(int inErrorCode) {
            lastCheckTime = System.currentTimeMillis();
            allowed = false;
            checker = null;

            if (activity == null || activity.isFinishing())
                return;

            // show dialog for error
            String errorMsg = String.format(activity.getString(R.string.licensingErrorMsg), inErrorCode);

            Intent intent = new Intent(activity.getBaseContext(), WDTLicenseDialogActivity.class);
            String packageName = WDTPlatformUtils.getPackageName();
            intent.putExtra(packageName + ".licenseDialogId", 1);  // 1 = error
            intent.putExtra(packageName + ".licenseDialogErrMsg", errorMsg);
            activity.startActivity(intent);
            activity.finish();
        }

    }

}
