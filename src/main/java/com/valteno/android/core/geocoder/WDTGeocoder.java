package com.valteno.android.core.geocoder;

import android.location.Address;

import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.location.WDTGeocoderLocation;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.networking.WDTUrlCallback;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The base class for geocoder services.
 */
public abstract class WDTGeocoder
{
    /**
     * Both methods receive the geocoder itself, so one callback object can tell apart lookups from
     * several geocoders.
     */
    public interface WDTGeocoderCallback {
        void onSuccess(WDTGeocoder inGeocoder, List<WDTGeocoderLocation> inResults);
        void onFailure(WDTGeocoder inGeocoder, String inErrorMessage);
    }

    private Call call = null;
    protected WDTGeocoderCallback mCallback;
    protected WDTLatLng mGpsPosition;

    protected WDTGeocoder()
    {
    }

    /**
     * Subclasses turn the raw response body into locations; doLookup passes it as a String built
     * from the bytes with the platform default charset.
     */
    protected abstract List<WDTGeocoderLocation> parseResponse(Object inData);

    /**
     * Only one call is tracked, so a second lookup replaces the reference and cancel() then
     * reaches only the newest one. A null inCallback is allowed; the parsed results are then
     * dropped.
     */
    protected void doLookup(OkHttpClient inHttpClient, Request inRequest, WDTGeocoderCallback inCallback)
    {
        WDTUrlCallback urlCallback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                List<WDTGeocoderLocation> results = parseResponse(new String(inData));
                // No result list (unreadable JSON, or an error status in its place) is a failure,
                // reported with the body that the service sent.
                if (results == null) {
                    onFailure(inCall, null, new IOException(new String(inData)));
                    return;
                }
                if (inCallback != null) {
                    inCallback.onSuccess(WDTGeocoder.this, results);
                }
                // Cleared after the callback returns, so isCanceled() reports false once a lookup
                // has finished.
                call = null;
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {
                if (inCallback != null) {
                    inCallback.onFailure(WDTGeocoder.this, WDTHttpHelper.getResponseMessage(inResponse, inException));
                }
                call = null;
            }
        };

        // Stored before enqueue so that cancel() can reach the call as soon as the lookup starts.
        call = inHttpClient.newCall(inRequest);
        call.enqueue(urlCallback);
    }

    /**
     * Retrieve the country name for a country code
     *
     * @param inValue country code
     *
     * @return a country name or null if the code was not found
     */
    static String countryForCode(String inValue)
    {
        // The asset is read again on every call. The value must be a String or the cast throws
        // ClassCastException; an unknown code gives null.
        Map<String, Object> countries = WDTFileUtils.loadAssetPropertyListDictionary("plist/countryCodes.mp3");
        return (String) countries.get(inValue);
    }

    /**
     * Determine if a string is a numeric value
     *
     * @param inValue string to evaluate
     *
     * @return true if the string is numeric
     */
    static boolean isNumeric(String inValue)
    {
        boolean result = false;

        if (inValue != null) {
            // A null string is never numeric.
            result = WDTStringUtils.stringComprisedOfCharacterSet(inValue, "0123456789");
        }
        return result;
    }

    /**
     * Determine if the string is 3 uppercase alphabetic characters
     *
     * @param inValue string to evaluate
     *
     * @return true if it is a 3-alpha-character code
     */
    static boolean isUpperAlphaCode(String inValue)
    {
        boolean result = false;

        // Only strings of exactly three characters qualify; null gives false.
        if ((inValue != null) && (inValue.length() == 3)) {
            result = WDTStringUtils.stringComprisedOfCharacterSet(inValue, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        return result;
    }

    /**
     * Retrieve a short-form address name: (locality), (localized admin-area name abbreviation)
     *
     * Ex., Ft Lauderdale, Fl.
     *
     * @param inAddress an Address (most likely returned from Geocoding)
     *
     * @return the short-form name, or null on error
     */
    static String shortAddressName(Address inAddress)
    {
        // inAddress must not be null. No locality gives null even when an admin area exists. No
        // abbreviation gives the bare locality. For example, an admin area of "New York" is looked
        // up under "abbrev_New_York".
        String locality = inAddress.getLocality();
        String adminArea = inAddress.getAdminArea();
        String abbreviation = null;

        if (adminArea != null) {
            // Names of US states should be spaces - turn them into underscores for .strings lookup
            String key = adminArea.replace(' ', '_');

            // Format: abbrev_$ADMINAREA in .strings
            abbreviation = WDTResourceUtils.getStringByName(String.format(Locale.US, "abbrev_%s", key));
        }

        if ((locality != null) && WDTStringUtils.isValid(abbreviation)) {
            locality = String.format("%s, %s", locality, abbreviation);
        }else if ((locality != null) && WDTStringUtils.isEmpty(abbreviation)) {
            locality = locality;
        }else{
            locality = null;
        }

        return locality;
    }

    /**
     * The cancel runs through a background runnable rather than on the caller's thread. The field
     * is cleared afterwards, so isCanceled() then returns false.
     */
    public void cancel() {
        final Call current = call;
        if (current != null) {
            WDTDispatchUtils.performBackgroundRunnable(new Runnable() {
                @Override
                public void run() {
                    current.cancel();
                    if (call == current) {
                        call = null;
                    }
                }
            });
        }
    }

    public boolean isCanceled()
    {
        // False when no call is pending, including after a finished or cancelled lookup has
        // cleared the field.
        return call != null ? call.isCanceled() : false;
    }
}
