/*
 * Holds a place's coordinates, names and time zone, read once in the constructor from the map
 * returned by WDTMap.mapByRemovingMissingData and afterwards only returned by getters. The time
 * zone helper is built from the timezone name during construction, and timeZone() returns the
 * java.util.TimeZone that the helper produces.
 */
package com.valteno.android.location.feeds.datamodel.megafeed;

import com.valteno.android.core.dates.WDTTimeZone;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.extras.WDTMap;

import java.util.HashMap;
import java.util.TimeZone;

public class WDTLocationProperties {

	/**
	 * Stays null unless both lat and lon are present, so a single coordinate on its own is
	 * dropped.
	 */
	private WDTLatLng location;
	
	private String city;
	private String timeZoneName;
    private String region;
    private String country;
    private String zip; // Zip code of the location.
    
    private WDTTimeZone timeZone; // A helper class that creates timeZone from the human name.
    
    public WDTLocationProperties(HashMap<String, Object> inMap) {
		WDTMap md = WDTMap.mapByRemovingMissingData(inMap);
		
		Double latitude = md.doubleForKey("lat");
		Double longitude = md.doubleForKey("lon");
		
		if ((latitude != null) && (longitude != null)) {
			location = new WDTLatLng(latitude, longitude);
		}
		
		city = md.stringForKey("city");
		timeZoneName = md.stringForKey("timezone");
        region = md.stringForKey("region");
        country = md.stringForKey("country");
        zip = md.stringForKey("zipcode");
		
        // Created even when timeZoneName is null, so timeZone() never finds this field null.
        timeZone = new WDTTimeZone(timeZoneName);
    }

    public WDTLatLng location() {
		return location;
	}
	
	public String city() {
		return city;
	}
	
	public String timeZoneName() {
		return timeZoneName;
	}
	
	public String region() {
		return region;
	}
	
	public String country() {
		return country;
	}
	
	public String zip() {
		return zip;
	}
	
	public TimeZone timeZone() {
		return timeZone.getTimeZone();
	}

}
