package com.valteno.android.common.social;

import com.valteno.android.location.feeds.media.WDTMediaFeed;

import java.util.ArrayList;

/**
 * Base for social feeds. Items are held in mFeedItems, capped at 1000 by aggregatePosts.
 */
public abstract class WDTSocialFeed extends WDTMediaFeed {
    protected String  mSinceId;
    protected boolean mRateLimited;

    protected String getSinceId() {
        return mSinceId;
    }

    protected void setSinceId(String sinceId) {
        mSinceId = sinceId;
    }

    @Override
    public ArrayList<?> getFeedItemsCopy() {
        // Shallow copy: callers may change the list without affecting mFeedItems, but the post
        // objects are shared.
        return mFeedItems != null ?
                (ArrayList<WDTSocialPost>) mFeedItems.clone() :
                new ArrayList<WDTSocialPost>();
    }

    protected void aggregatePosts(ArrayList<WDTSocialPost> inLatestData) {
        // Aggregate the posts with previously loaded posts
        ArrayList finalPosts = getFeedItemsCopy();
        // New posts are appended after the posts already held.
        finalPosts.addAll(inLatestData);

        // Store 1000 max
        int arraySize = finalPosts.size();
        // Trimming removes from the front, so the oldest held posts go first. Example: 990 held
        // plus 20 new gives 1010, and the first 10 held posts are dropped.
        if (arraySize > 1000) {
            // Remove the latent number
            int overMaxCount = arraySize - 1000;
            for (int i = 0; i < overMaxCount; i++) {
                // Remove until numPosts reduced == 1000
                finalPosts.remove(0);
            }
        }

        // Replaced with a new list instead of being modified, so earlier copies stay unchanged.
        mFeedItems = finalPosts;
    }

    protected abstract ArrayList<WDTSocialPost> createSocialPosts(ArrayList<?> inRawPosts);
}
