package com.valteno.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

/**
* Numerous class methods to assist in handling network connectivity.
*/
public final class WDTNetworkUtils
{
    /**
     * Looks only at the active default network, and null means there is none. isConnected is false
     * while a network is still connecting. Unlike the other helpers, this is an instance method.
     */
    public boolean isOnline(Context inContext)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)inContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
    Checks a device for whether or not a working Internet connection is available. This method does not
    distinguish between the various connection types that could be used such as WiFi, cell tower, etc.

    @return true if a network connection is detected, otherwise false.
    */
    @SuppressWarnings("unused")
    public static boolean hasInternetConnection(Context inContext)
    {
        boolean isConnected = false;

        if(inContext != null)
        {
            ConnectivityManager connectionManager = (ConnectivityManager)inContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean mobileConn = false, wifiConn = false;
            // getNetworkInfo returns null when the device has no network of that type. A link that
            // is still connecting counts as connected, and network types other than mobile and
            // WiFi are not considered.
            if(connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
            {
                // mobile
                mobileConn = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
            }

            if(connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
            {
                // WiFi
                wifiConn = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
            }

            isConnected = mobileConn || wifiConn;
        }

        return isConnected;
    }

    /**
    Checks a device for whether or not WiFi Internet connection is available.

    @return true if a WiFi connection is detected, otherwise false.
    */
    public static boolean hasWiFiConnection(Context inContext)
    {
        if(inContext == null)
            return false;
        
        ConnectivityManager connectionManager = (ConnectivityManager)inContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        return wifiInfo != null && wifiInfo.isConnectedOrConnecting();
    }

    /**
    Checks a device for availability of a GPS update location provider. Depending on the circumstances,
    the GPS provider may not exist for all Android devices.

    @return true if the device contains a GPS provider with which to get location updates, otherwise false.
    */
    public static boolean hasGPSProvider(Context inContext)
    {
        LocationManager locationManager = (LocationManager)inContext.getSystemService(Context.LOCATION_SERVICE);
        // isProviderEnabled reports whether the provider is currently switched on, so a device
        // with GPS turned off also gives false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
    Checks a device for availability of a network-based update location provider.

    @return true if the device contains a network provider with which to get location updates, otherwise false.
    */
    public static boolean hasNetworkProvider(Context inContext)
    {
        LocationManager locationManager = (LocationManager)inContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * One static slot is shared by all callers. It is set when an error dialog is shown and
     * cleared only by that dialog's dismiss listener. Until then it holds the dialog and, through
     * it, its Context.
     */
    private static android.app.AlertDialog currentDialog = null;
    private static DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface inDialog, int inId)
        {
            // Every button routed here simply closes the dialog, whichever button it is.
            switch (inId)
            {
                default:  // cancel
                {
                    inDialog.dismiss();
                    break;
                }
            }
        }
    };

    /**
    Reports a network error to the user in a dialog, translating common network exceptions into
    readable messages. Nothing is shown while another error dialog is still displayed.
    
    @param inException Exception describing the network error, or null for an unknown error.
    */
    public static void reportError(Context inContext, IOException inException, DialogInterface.OnClickListener inRetryListener)
    {
        // This is to prevent more than one error being reported simultaneously.
        if(currentDialog != null)
            return;

        String errMessage;
        if(inException != null)
        {
            // Matching uses the toString prefix, which starts with the exception's exact class
            // name, so only these classes map to localized messages. Anything else falls back to
            // getMessage(), which may be null; the other overload then shows nothing.
            String exceptionDescription = inException.toString();
            errMessage = inException.getMessage();

            if(exceptionDescription.startsWith("java.net.UnknownHostException"))
            {
                errMessage = inContext.getString(R.string.unknownHostException);
            }
            else if(exceptionDescription.startsWith("java.net.SocketTimeoutException"))
            {
                errMessage = inContext.getString(R.string.socketTimeoutException);
            }
            else if(exceptionDescription.startsWith("java.net.ConnectException"))
            {
                errMessage = inContext.getString(R.string.connectException);
            }
            else if(exceptionDescription.startsWith("java.net.NoRouteToHostException"))
            {
                errMessage = inContext.getString(R.string.noRouteToHostException);
            }
            else if(exceptionDescription.startsWith("java.net.PortUnreachableException"))
            {
                errMessage = inContext.getString(R.string.portUnreachableException);
            }
        }
        else
            errMessage = inContext.getString(R.string.unknownNetworkError);

        reportError(inContext, errMessage, inRetryListener);
    }

    public static void reportError(Context inContext, String inErrorMessage, DialogInterface.OnClickListener inRetryListener)
    {
        // The same single-dialog guard is repeated here because this overload can be called
        // directly.
        if(currentDialog != null)
            return;
        
        String dialogTitle = inContext.getString(R.string.dialogTitleNetworkErr);
        // A null message shows nothing and leaves currentDialog unset.
        if(inErrorMessage != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(inContext);
            builder.setTitle(dialogTitle);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(inErrorMessage);
            builder.setCancelable(false);
            // With a retry listener the dialog offers Try again and Cancel; without one it offers
            // a single OK button.
            if(inRetryListener != null)
            {
                String tryAgainString = inContext.getString(R.string.buttonLabelTryAgain);
                String noThanksString = inContext.getString(android.R.string.cancel);

                builder.setPositiveButton(tryAgainString, inRetryListener);
                builder.setNegativeButton(noThanksString, dismissListener);
            }
            else
            {
                String okayString = inContext.getString(android.R.string.ok);

                builder.setNeutralButton(okayString, dismissListener);
            }

            // Assigned before show(), so any report arriving while this dialog is up is ignored
            // until it is dismissed.
            currentDialog = builder.create();
            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface inDialog)
                {
                    currentDialog = null;
                }
            });
            currentDialog.show();
        }
    }
}
