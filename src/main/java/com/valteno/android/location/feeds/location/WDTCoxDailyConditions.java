/*
 * Parses one day's forecast from a JSON object into read-only fields such as date, day, high and
 * low temperatures, pop, text and image URL. The constructor does all the parsing, and the
 * accessors only return the stored values. Beyond copying keys, it derives an icon code from the
 * image URL's file name. It also builds a profile image URL from the met name when a usable one is
 * present. WDTCoxDailyForecastFeed creates one instance per array entry, passing a shared
 * formatter and its station identifier.
 */
package com.valteno.android.location.feeds.location;

import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTStringUtils;

public class WDTCoxDailyConditions {
	
    private WDTDate date;
    private String day;
    private String identifier;
    private String imageUrl;
    private String metName;
    private String metImageUrl;
    private String metShortBio;
    private String resourceUri;
    private String skyDescription;
    private String text;
    
    private Integer highTemperature;
    private Integer hoursTilExpiration;
    private Integer lowTemperature;
    private Integer pop;
    private String iconCode;
    
    /**
     * These are the JSON keys the constructor reads. The met name key also gets special handling
     * for the value N/A.
     */
    public static String KEY_DATE = "date";
    public static String KEY_DAY = "day";
    public static String KEY_HIGH_TEMP = "high_temp";
    public static String KEY_HOURS_TIL_EXPIRATION = "hours_til_expiration";
    public static String KEY_ID = "id";
    public static String KEY_IMAGEURL = "image_url";
	public static String KEY_LOW_TEMP = "low_temp";
	public static String KEY_MET_NAME = "met_name";
	public static String KEY_MET_SHORTBIO = "met_short_bio";
	public static String KEY_POP = "pop";
	public static String KEY_RESOURCE_URI = "resource_uri";
	public static String KEY_SKY_DESCRIPTION = "sky_description";
	public static String KEY_TEXT = "text";
	
	// Initializes the daily conditions from a JSON object which holds the forecast info
    public WDTCoxDailyConditions(JsonObject inJson, WDTDateFormatter inDateFormatter, String inStationIdentifier) {
        super();

        // A midnight time is appended to the date string before parsing, so the formatter receives
        // the date followed by " 12:00 AM". A missing date leaves date null, and the feed then
        // drops this entry.
        String dateString = WDTGsonUtils.stringForKey(inJson, KEY_DATE);
        if (dateString != null) {
        	this.date = inDateFormatter.dateFromString(String.format("%s 12:00 AM", dateString));
        }
        this.day = WDTGsonUtils.stringForKey(inJson, KEY_DAY);
        this.highTemperature = WDTGsonUtils.integerValueForKey(inJson, KEY_HIGH_TEMP);
        this.hoursTilExpiration = WDTGsonUtils.integerForKey(inJson, KEY_HOURS_TIL_EXPIRATION);
        this.identifier = WDTGsonUtils.stringForKey(inJson, KEY_ID);
        this.imageUrl = WDTGsonUtils.stringForKey(inJson, KEY_IMAGEURL);
        this.lowTemperature = WDTGsonUtils.integerForKey(inJson, KEY_LOW_TEMP);
        this.metShortBio = WDTGsonUtils.stringForKey(inJson, KEY_MET_SHORTBIO);
        this.pop = WDTGsonUtils.integerForKey(inJson, KEY_POP);
        this.resourceUri = WDTGsonUtils.stringForKey(inJson, KEY_RESOURCE_URI);
        this.skyDescription = WDTGsonUtils.stringForKey(inJson, KEY_SKY_DESCRIPTION);
        this.text = WDTGsonUtils.stringForKey(inJson, KEY_TEXT);

        // The icon code is the last slash-separated part of the image URL with "weather_icon" and
        // ".jpg" removed. For example, a URL ending in /weather_icon12.jpg gives "12".
        this.iconCode = WDTStringUtils.replaceAll(WDTStringUtils.lastPathComponent(this.imageUrl, "/"), "weather_icon", "");
        this.iconCode = WDTStringUtils.replaceAll(this.iconCode, ".jpg", "");
        
        this.metName = WDTGsonUtils.stringForKey(inJson, KEY_MET_NAME);
        // A met name of "N/A" is treated as absent, so metName() returns null and no profile image
        // URL is built.
        if ("N/A".equals(this.metName)) {
        	this.metName = null;
        }
        // Spaces are stripped to form the image file name, so "A B" becomes "AB". The URL is built
        // from the app's package name, the station identifier and that stripped name. When the
        // name is null or not valid, metImageUrl stays null.
        String metNameNoSpaces = WDTStringUtils.replaceAll((this.metName != null) ? this.metName : "", " ", "");
        if (WDTStringUtils.isValid(metNameNoSpaces)) {
        	this.metImageUrl = String.format("https://content.forecast.example/clients/Provider/%s/%s/Profiles/%s.png", 
        			WDTPlatformUtils.getPackageName(), inStationIdentifier, metNameNoSpaces);
        }
    }
    
    public WDTDate date() {
    	return this.date;
    }
    
    public String day() {
    	return this.day;
    }
    
    public String identifier() {
    	return this.identifier;
    }
    
    public String imageUrl() {
    	return this.imageUrl;
    }

    public String metShortBio() {
    	return this.metShortBio;
    }
    
    public String resourceUri() {
    	return this.resourceUri;
    }
    
    public String skyDescription() {
    	return this.skyDescription;
    }
    
    public String text() {
    	return this.text;
    }
    
    /**
     * The numeric getters expose the boxed Integer fields typed as Number.
     */
    public Number highTemperature() {
    	return this.highTemperature;
    }
    
    public Number hoursTilExpiration() {
    	return this.hoursTilExpiration;
    }
    
    public Number lowTemperature() {
    	return this.lowTemperature;
    }
    
    public Number pop() {
    	return this.pop;
    }
    
    public String iconCode() {
    	return this.iconCode;
    }
    
    public String metName() {
    	return this.metName;
    }
    
    public String metImageUrl() {
    	return this.metImageUrl;
    }
    
}
