/*
 * Holds per-activity lifecycle behaviour that the base activity classes forward their callbacks
 * to. Only a weak reference to the activity is kept, so each callback re-reads it and does nothing
 * once the activity has been collected. onStart and onStop bind and unbind the application state
 * service connection. onResume checks Google Play Services and schedules a license check when a
 * public key is configured, and onDestroy strips the view tree. An unresolvable Play Services
 * error, or a resolution dialog that reports back as cancelled through onActivityResult, finishes
 * the activity.
 */
package com.valteno.android.application.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valteno.android.application.licensing.WDTLicensing;
import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.core.managers.WDTConfigManager;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
public class WDTBaseActivityHelper {

    /**
     * Request code passed to the Play Services error dialog; onActivityResult matches on it to
     * recognise that dialog's result.
     */
    public static final int REQUEST_CODE_PLAY_SERVICES = 9000;

    protected final WeakReference<Activity> mActivityRef;
    private WDTApplicationStateServiceConnection connection;

    private static void checkPlayServices(final Activity activity) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        final int connectionStatusCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        // Any status other than SUCCESS is handled here. A user-resolvable status shows the
        // library's dialog, which reports back through onActivityResult with
        // REQUEST_CODE_PLAY_SERVICES; any other status shows a toast and finishes the activity.
        if (connectionStatusCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(connectionStatusCode)) {
                Dialog dialog = googleApiAvailability.getErrorDialog(activity, connectionStatusCode, REQUEST_CODE_PLAY_SERVICES);
                dialog.show();
            } else {
                Toast.makeText(activity, "This device is not supported.", Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }
    }

    private static void handlePlayServicesResult(final Activity activity, final int resultCode) {
        if (resultCode == Activity.RESULT_CANCELED) {
            // Nuts, Google Play Services is a requirement so force the terminate of the app
            Toast.makeText(activity, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }


    public WDTBaseActivityHelper(Activity inActivity) {
        this.mActivityRef = new WeakReference<>(inActivity);
        this.connection = new WDTApplicationStateServiceConnection();
    }

    public void onCreate(Intent inLaunchIntent) {
    }

    public void onStart() {
        Activity activity = this.mActivityRef.get();
        if (activity != null) {
            connection.bindToService(activity);
        }
    }

    public void onStop() {
        Activity activity = this.mActivityRef.get();
        if (activity != null) {
            connection.unbindFromService(activity);
        }
    }

    public void onPause() {

    }

    public void onResume() {
        final Activity activity = mActivityRef.get();
        if (activity != null) {
            checkPlayServices(activity);

            // The license check runs only when the configuration holds a googlePlayPublicKey
            // value; a null lookup skips it.
            final String googlePlayPublicKey = WDTConfigManager.getInstance().stringForKey("googlePlayPublicKey");
            if (googlePlayPublicKey != null) {
                WDTLicensing.checkOnSchedule(activity, googlePlayPublicKey);
            }
        }
    }

    public void onDestroy() {
        WDTLicensing.onDestroy();

        Activity activity = this.mActivityRef.get();
        if (activity != null) {
            View view = activity.getWindow().getDecorView().getRootView();
            clearViewTree(view);

            System.gc();
        }
    }

    /**
     * Recursively detaches background drawable callbacks and then removes every child, depth
     * first. AdapterView subclasses are neither descended into nor emptied, because AdapterView
     * does not support removeView.
     */
    private void clearViewTree(View view) {
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
        }

        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                clearViewTree(viewGroup.getChildAt(i));
            }

            // Children are removed from the last index down, so the indices of the children still
            // to be removed stay valid.
            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                viewGroup.removeView(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Returning false tells the host activity to fall back to its default back handling.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        switch (inRequestCode) {
            case REQUEST_CODE_PLAY_SERVICES: {
                if (inResultCode == Activity.RESULT_CANCELED) {
                    Activity activity = mActivityRef.get();
                    if (activity != null) {
                        handlePlayServicesResult(activity, inResultCode);
                    }
                }
                break;
            }
        }
    }
}
