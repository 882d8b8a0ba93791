/*
 * Contract for a named location whose coordinates can be read as separate latitude and longitude
 * or as one WDTLatLng.
 */
package com.valteno.android.core.location;

import com.valteno.android.core.extras.WDTLatLng;

public interface WDTLocationInterface {
    public String getName();
    public void setName(String inName);
    public double getLongitude();
    public double getLatitude();
    public WDTLatLng getLatLng();
    public void setLatLng(WDTLatLng inLatLng);
}
