/*
 * Fetches a daily forecast as a JSON array and keeps the entries for today and later as
 * WDTCoxDailyConditions. The station identifier and time zone should be set before a response is
 * parsed. parseObject passes them to every entry and uses the zone for the same-day test. After
 * each parse the stored list is replaced and observers are notified, even when the response yields
 * no entries.
 */
package com.valteno.android.location.feeds.location;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.location.feeds.WDTFeed;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class WDTCoxDailyForecastFeed extends WDTFeed {

	/**
	 * A date-only pattern for the formatter that parseObject builds for each response.
	 */
	private static String dateFormat = "yyyy-MM-dd";
	
    private String feedUrl;
    private TimeZone timeZone;
    private String stationIdentifier;

    public void setStationIdentifier(String inStationIdentifier) {
    	this.stationIdentifier = inStationIdentifier;
    }
    
    public void setTimeZone(TimeZone inTimeZone) {
        this.timeZone = inTimeZone;
    }
    
    private List<WDTCoxDailyConditions> dailyConditions;
    
    public List<WDTCoxDailyConditions> dailyConditions() {
        	return this.dailyConditions;
    }
    
    /**
     * Compares by date equality and keeps scanning, so if two entries share a date the last one is
     * returned. Returns null when none match or nothing has been parsed. Stored entries always
     * have a date, because parseObject drops undated ones.
     */
    public WDTCoxDailyConditions dailyConditionsFor(WDTDate inDate) {
    	WDTCoxDailyConditions result = null;
    	
    	if (this.dailyConditions != null && this.dailyConditions.size() > 0) {
    		for (WDTCoxDailyConditions conditions : this.dailyConditions) {
    			if (conditions.date().equals(inDate)) {
    				result = conditions;
    			}
    		}
    	}
    	
    	return result;
    }
    
    public void setFeedUrl(String inValue) {
        this.feedUrl = inValue;
    }
    
    @Override
    protected String requestUrlString() {
        return this.feedUrl;
    }
    
    @Override
    protected Map<String, String> requestParameters() {
        HashMap<String, String> params = new HashMap<String, String>();
        
        // Fixed query parameters added to every request: format set to json and pop set to y.
        params.put("format", "json");
        params.put("pop", "y");
        
        return params;
    }
    
    @Override
    protected void parseObject(Object inObject, String inError) {

	    // A fresh list is built on every call, so an unreadable response leaves dailyConditions
	    // empty rather than holding the previous entries.
	    List<WDTCoxDailyConditions> dailyConditionsList = new ArrayList<WDTCoxDailyConditions>();
	    
    	JsonArray dailyConditionsJson = WDTGsonUtils.jsonArrayFromData((byte[]) inObject);

    	if (dailyConditionsJson != null) {
    		
	    	WDTDateFormatter dateFormatter = new WDTDateFormatter(WDTCoxDailyForecastFeed.dateFormat, this.timeZone);
	    	
	    	for (int i = 0; i < dailyConditionsJson.size(); i++) {
	    		JsonObject entryJson = WDTGsonUtils.objectFromArrayAtIndex(dailyConditionsJson, i);
	    		
	    		if (entryJson != null) {
		    		WDTCoxDailyConditions conditions = new WDTCoxDailyConditions(entryJson, dateFormatter, this.stationIdentifier);
		    		
			    	WDTDate now = WDTDate.nowUTC();
			    	WDTDate conditionsDate = conditions.date();
			    	
			    	// Keeps an entry whose date is today in the feed's time zone, or is in the
			    	// future. Past days and undated entries are dropped.
			    	if (conditionsDate != null && (conditionsDate.sameDay(now, this.timeZone) || conditionsDate.isFuture())) {
			    		dailyConditionsList.add(conditions);
			    	}
	    		}
	    	}
    	}
	    this.dailyConditions = dailyConditionsList;

	    this.setChanged();
	    this.notifyObservers();
    }

}
