/*
 * Groups parsed feed data by date string: one daily summary per date and a list of hourly
 * summaries per date. The raw FeedData and two date lists are kept alongside. All fields are
 * public and filled from outside, and the two lookups only read the maps.
 */
package com.valteno.android.location.feeds.datamodel.megafeed.islikely;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FeedDataProcessed {

    public HashMap<String, DailySummary> mDailyDataOrganizedByDate;
    public HashMap<String, List<HourlySummary>> mHourlyDataOrganizedByDate;
    public FeedData mFeedData;

	public ArrayList<String> mDates;
	public ArrayList<Date> mTrueDates;

    /**
     * Gets the daily summary for this date string.
     */
    public DailySummary getDailyDataFor(String inDtStr){
            // Returns null when the map is unset or has no entry for the date.
            if( mDailyDataOrganizedByDate != null
                && mDailyDataOrganizedByDate.get(inDtStr) != null ){
                return mDailyDataOrganizedByDate.get(inDtStr);
            } else {
                return null;
            }
    }

    /**
     * The hourly map must be set. A missing date yields null, and a stored list that is not an
     * ArrayList fails the cast with ClassCastException.
     */
    public ArrayList<HourlySummary> getHourlyDataFor(String inDtStr){
        List<HourlySummary> outStr = mHourlyDataOrganizedByDate.get(inDtStr);

        return (ArrayList<HourlySummary>) outStr;
    }


}
