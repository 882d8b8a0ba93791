/*
 * Holds one geocoded place as a display name, a WDTLatLng and a zip code, and serves them through
 * WDTLocationInterface plus a zip-code getter and setter. Both constructors start the zip code at
 * the NO_ZIPCODE marker, so a location counts as having no zip until setZipCode is called.
 */
package com.valteno.android.core.location;

import com.valteno.android.core.extras.WDTLatLng;

/**
 * Represents a location discovered using one of the geocoder services.
 */

public class WDTGeocoderLocation implements WDTLocationInterface
{
    /**
     * Marker value for "no zip code known". Both constructors assign it, so getZipCode returns it
     * rather than null until a real zip is set.
     */
    public static final String NO_ZIPCODE = "noZipCode";
    public static final String GEOCODE_FORMAT_WITHZIP = "%s, %s (%s)";
    public static final String GEOCODE_FORMAT_NOZIP = "%s, %s";

    // region MemberVariables
    private String name;
    private WDTLatLng latLng;
    private String zipCode;

    // endregion

    // region Constructors
    public WDTGeocoderLocation(WDTLatLng inLatLng)
    {
        // The name starts as an empty string, not null, so getName callers get a string even for
        // an unnamed location.
        name = "";
        latLng = inLatLng;
        this.zipCode = NO_ZIPCODE;
    }

    public WDTGeocoderLocation(String inName, WDTLatLng inLatLng)
    {
        name = inName;
        latLng = inLatLng;
        this.zipCode = NO_ZIPCODE;
    }

    // endregion

    // region Methods
    //region WDTLocationInterface
    public String getName()
    {
        return name;
    }

    public void setName(String inName)
    {
        name = inName;
    }


    public double getLongitude()
    {
        // Both coordinate getters dereference latLng, so the WDTLatLng passed to a constructor or
        // setLatLng must not be null before they are called.
        return latLng.longitude;
    }


    public double getLatitude()
    {
        return latLng.latitude;
    }

    //endregion

    public WDTLatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(WDTLatLng inLatLng) {
        latLng = inLatLng;
    }

    public void setZipCode(String inZipCode) {
        this.zipCode = inZipCode;
    }

    public String getZipCode() {
        return this.zipCode;
    }

    // endregion
}
