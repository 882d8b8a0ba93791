package com.valteno.android.common.push;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.valteno.android.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.utils.WDTDispatchUtils;

/**
 * Modal dialog for a single push alert. The alert travels in the fragment arguments under the
 * activity's key, so a recreated fragment still has it.
 */
public class WDTPushDialogFragment extends DialogFragment {
    public static final String             TAG = "WDTPushDialogFragment";
    private                     PushDialogListener listener;
    private                     WDTPushAlert       pushAlert;

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface PushDialogListener {
        public void onDialogPositiveClick(WDTPushDialogFragment dialog);

        public void onDialogNegativeClick(WDTPushDialogFragment dialog);
    }

    /**
     * Arguments are used instead of a constructor parameter because the framework recreates
     * fragments through the no-argument constructor.
     */
    public static WDTPushDialogFragment newInstance(WDTPushAlert inAlert) {
        WDTPushDialogFragment fragment = new WDTPushDialogFragment();
        Bundle                args     = new Bundle();
        args.putParcelable(WDTPushDialogActivity.KEY_PUSH_ALERT, inAlert);
        fragment.setArguments(args);

        return fragment;
    }

    private void readPushAlertArgument() {
        // Requires a fragment built with newInstance; otherwise getArguments() returns null.
        pushAlert = getArguments().getParcelable(WDTPushDialogActivity.KEY_PUSH_ALERT);
    }

    @Override
    public void onAttach(Context inContext) {
        super.onAttach(inContext);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PushDialogListener so we can send events to the host
            listener = (PushDialogListener) inContext;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(inContext.toString()
                    + " must implement PushDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle inSavedInstanceState) {
        // Read here rather than in newInstance, so a recreated dialog also gets the alert.
        readPushAlertArgument();

        final WDTLocation location = WDTPushAlertHelper.getLocationForPushAlert(pushAlert);
        // Plain "Alert" is used when the alert has no location.
        String            title    = "Alert";

        if (location != null) {
            title = String.format("Alert for %s", location.getName());
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // pushAlert must be non-null here. The activity only shows this dialog when it has an
        // alert.
        builder.setMessage(pushAlert.getMessage()).setTitle(title);

        // View pushes if they have a location that we can display, or if it is a media alert
        if (location != null || pushAlert.isMediaAlert()) {
            builder.setPositiveButton("View", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface inDialog, int inWhich) {
                    // The host is told first, and it finishes. The event is posted 500 ms later on
                    // the main thread so it arrives after the dialog has closed.
                    listener.onDialogPositiveClick(WDTPushDialogFragment.this);
                    WDTDispatchUtils.performMainThreadRunnableAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            // Post the received alert once the dialog has been closed
                            WDTEventPushAlertReceived.postStickyEvent(pushAlert, location);
                        }
                    }, 500);
                }
            });
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface inDialog, int inId) {
                // User cancelled the dialog
                listener.onDialogNegativeClick(WDTPushDialogFragment.this);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
