/*
 * Base for media feeds that keep parsed items in mFeedItems, which subclasses fill;
 * getFeedItemsCount reads 0 while no list is set.
 */
package com.valteno.android.location.feeds.media;

import com.valteno.android.location.feeds.WDTFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract RSS feed class.
 */
public abstract class WDTMediaFeed extends WDTFeed {

    /**
     * Null until a subclass stores a parse result.
     */
    protected ArrayList<?> mFeedItems;

    public List<?> getFeedItems() {
        return mFeedItems;
    }

    public int getFeedItemsCount() {
        return (mFeedItems != null) ? mFeedItems.size() : 0;
    }

    public abstract List<?> getFeedItemsCopy();
    public abstract String getFeedType();
}
