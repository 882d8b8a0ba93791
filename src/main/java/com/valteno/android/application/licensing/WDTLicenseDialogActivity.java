/*
 * Shows a licensing alert that cannot be cancelled, picked by an int extra keyed on the package
 * name. Id 0, or a missing extra, gives the unlicensed dialog with buy and quit buttons. Id 1
 * gives an error dialog whose text comes from a second extra. onCreate stores the extras in fields
 * before calling showDialog, which calls onCreateDialog, so the message is ready when the builder
 * reads it. Every button finishes the activity, and onDestroy dismisses the dialog kept in the
 * field.
 */
package com.valteno.android.application.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valteno.android.application.R;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.utils.WDTPlatformUtils;

public class WDTLicenseDialogActivity extends Activity {
    private Dialog dialog = null;
    /**
     * Filled only for id 1; onCreateDialog reads it, so it must be set before showDialog runs.
     */
    private String errorMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = WDTPlatformUtils.getPackageName();
        // A missing extra yields 0, so a launch without this extra shows the unlicensed dialog.
        int licenseDialogId = getIntent().getIntExtra(packageName + ".licenseDialogId", 0);

        switch (licenseDialogId) {
            case 1:
                errorMessage = getIntent().getStringExtra(packageName + ".licenseDialogErrMsg");
                break;
            case 0:
            default:
                break;
        }

        // The activity's managed-dialog mechanism calls onCreateDialog with this id the first time
        // the id is shown.
        showDialog(licenseDialogId);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Together with the empty onBackPressed below, this leaves the dialog buttons as the only
        // way out.
        builder.setCancelable(false);

        switch (id) {
            case 1:  // licensing error

                // set dialog message
                builder.setTitle(R.string.licensingErrorTitle);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(errorMessage);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                WDTLicenseDialogActivity.this.finish();
                            }
                        }
                );

                break;

            case 0:  // unlicensed

                // set dialog message
                String bodyText = String.format(getString(R.string.unlicensedDialogBody),
                        WDTConfigManager.getInstance().stringForKey("appDisplayName"));

                builder.setTitle(R.string.unlicensedDialogTitle);
                builder.setMessage(bodyText);

                builder.setPositiveButton(R.string.unlicensedBuyButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Activity activity = WDTLicenseDialogActivity.this;
                        // Opens the store listing for this app's own package name, then closes
                        // this screen.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        activity.finish();
                    }
                });

                builder.setNegativeButton(R.string.unlicensedQuitButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        WDTLicenseDialogActivity.this.finish();
                    }
                });

                break;

            // Any other id builds a dialog with no title, message or buttons.
            default:
                break;

        }

        // Kept in the field so onDestroy can dismiss it.
        dialog = builder.create();
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dismiss the dialog before the activity goes away
        dialog.dismiss();
        dialog = null;
    }

    /**
     * The empty body swallows back presses, so the dialog cannot be skipped.
     */
    @Override
    public void onBackPressed() {
    }
}
