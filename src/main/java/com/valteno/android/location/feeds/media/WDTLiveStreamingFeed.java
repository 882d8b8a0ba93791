package com.valteno.android.location.feeds.media;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.feeds.WDTFeed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Encapsulate stream data for live streaming views.
 */
public class WDTLiveStreamingFeed extends WDTMediaFeed {
    public final static String FEEDTYPE_LIVE_STREAM = "feedTypeLiveStreaming";

    private ArrayList<String> feedUrls;
    private ArrayList<StreamInfo> streamInfos;

    public void setUrls(ArrayList<String> inUrls) {
        feedUrls = inUrls;
    }

    /**
     * Returns the URLs set through setUrls, not mFeedItems.
     */
    public ArrayList<String> getFeedItems() {
        return feedUrls;
    }

    /**
     * Makes no network request, and inForceRefresh is not used. It marks the feed done, stamps the
     * time and notifies observers with the stream URLs.
     */
    public void refresh(boolean inForceRefresh) {
        mStatus = WDTFeed.EnumFeedStatus.DONE;
        mError = null;
        mLastUpdated = WDTDate.now();

        // Notify observers
        setChanged();
        notifyObservers(feedUrls);
    }

    @Override
    protected String requestUrlString() {
        return null;
    }

    @Override
    protected HashMap<String, String> requestParameters() {
        return null;
    }

    @Override
    protected void parseObject(Object inObject, String inError) {
        // Nothing to do.
    }

    /**
     * Returns null rather than an empty list.
     */
    public ArrayList<?> getFeedItemsCopy() {
        return null;
    }

    public String getFeedType() {
        return FEEDTYPE_LIVE_STREAM;
    }

    public class StreamInfo {
        public String imageName;
        public String title;
        public String[] urls;
    }
}
