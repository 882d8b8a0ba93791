package com.valteno.android.common.push;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.pushlib.WDTPushAlert;

/**
 * <p/>
 * Manages the displaying and set up of the push dialog window
 * <p/>
 */
public class WDTPushDialogActivity extends AppCompatActivity implements WDTPushDialogFragment.PushDialogListener {
    public static final String      KEY_PUSH_ALERT = "pushAlert";
    private                     WDTPushAlert mPushAlert;
    private                     WDTApplicationStateServiceConnection mApplicationStateConnection;

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        // Saved state is read first; when the launching intent has extras, loadPushAlert then
        // replaces the restored alert with the intent's value.
        restorePushAlert(inSavedInstanceState);

        mApplicationStateConnection = new WDTApplicationStateServiceConnection();

        loadPushAlert();

        // With no alert, nothing is shown: the activity finishes at once through closeDialog.
        if (mPushAlert != null) {
            if (getSupportFragmentManager().findFragmentByTag(WDTPushDialogFragment.TAG) == null) {
                showDialog();
            } else {
                setFinishOnTouchOutside(false);
            }
        } else {
            closeDialog(null);
        }
    }

    /**
     * Loads the current WDTPushAlert from the getIntent extras, if available.
     */
    private void loadPushAlert() {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mPushAlert = bundle.getParcelable(KEY_PUSH_ALERT);
        }
    }

    /**
     * Create and show a new dialog with the current push alert
     */
    public void showDialog() {
        // display push dialog
        final WDTPushDialogFragment dialog = WDTPushDialogFragment.newInstance(mPushAlert);
        dialog.show(getSupportFragmentManager(), WDTPushDialogFragment.TAG);
        // The dialog cannot be dismissed with back or by touching outside, so the only exits are
        // its buttons, which both lead to closeDialog.
        dialog.setCancelable(false);

        // Keeps the dialog-themed activity itself from finishing on an outside touch, which would
        // skip closeDialog.
        setFinishOnTouchOutside(false);

        WDTPushAlertHelper.playAlertSound(mPushAlert);

        // make device vibrate
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null) {
            // One vibration of 300 ms, skipped when the device has no vibrator service.
            vibrator.vibrate(300);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle inSavedInstanceState) {
        // Nothing is written when there is no alert, so a later restore yields null.
        savePushAlert(inSavedInstanceState);
        super.onSaveInstanceState(inSavedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bound while visible; each onStart bind is paired with the unbind in onStop.
        mApplicationStateConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mApplicationStateConnection.unbindFromService(this);
    }

    /**
     * Close the push dialog, notify that push modal dialog is no longer being handled.
     */
    private void closeDialog(WDTPushDialogFragment inDialog) {
        // Every exit path passes through here, including the no-alert path in onCreate, so the
        // push service's modal-dialog flag is always reset before finishing.
        WDTGooglePushService.setHandlingPushModalDialog(false);
        finish();
    }

    /**
     * Save the current WDTPushAlert to the supplied bundle.
     */
    private void savePushAlert(Bundle inOutBundle) {
        if (inOutBundle != null && mPushAlert != null) {
            inOutBundle.putParcelable(KEY_PUSH_ALERT, mPushAlert);
        }
    }

    /**
     * Restore the current WDTPushAlert from the supplied bundle.
     */
    private void restorePushAlert(Bundle inSavedInstanceState) {
        if (inSavedInstanceState != null) {
            mPushAlert = inSavedInstanceState.getParcelable(KEY_PUSH_ALERT);
        }

    }

    /*--------------
     * WDTPushDialogFragment.PushDialogListener
     * ----------------*/
    @Override
    public void onDialogPositiveClick(WDTPushDialogFragment inDialog) {
        closeDialog(inDialog);
    }

    @Override
    public void onDialogNegativeClick(WDTPushDialogFragment inDialog) {
        closeDialog(inDialog);
    }

}
