/*
 * Holds a Twitter screen name and an optional list name and builds a tweet list adapter from them.
 * The Twitter SDK timeline builders fetch and parse the tweets, so the base feed's request and
 * parsing hooks here return null or do nothing.
 */
package com.valteno.android.common.social;

import android.content.Context;

import com.twitter.sdk.android.tweetui.Timeline;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container for a Twitter feed
 * <p/>
 */
public class WDTTwitterFeed extends WDTSocialFeed {
    public static final String FEEDTYPE_TWITTER = "feedTypeTwitter";
    /**
     * Set together with listName by setMediaUser.
     */
    private String userName;
    private String listName;

    @Override
    public String getFeedType() {
        return FEEDTYPE_TWITTER;
    }

    public String getUserName() {
        return userName;
    }

    public String getListName() {
        return listName;
    }

    @Override
    protected void parseObject(Object inData, String inError) {
        // Not used yet, the Builders handle the parsing
    }

    @Override
    protected ArrayList<WDTSocialPost> createSocialPosts(ArrayList<?> inRawPosts) {
        // No posts are built here; tweets reach the screen through the adapter from
        // getTimelineAdapter.
        return null;
    }

    @Override
    protected String requestUrlString() {
        return null;
    }

    @Override
    protected HashMap<String, String> requestParameters() {
        return null;
    }

    /**
     * Both values are replaced, so passing a null list name switches the adapter to the user's own
     * timeline.
     */
    public void setMediaUser(String inMediaUserName, String inMediaUserListName) {
        userName = inMediaUserName;
        listName = inMediaUserListName;
    }

    /**
     * Returns null when the context or the user name is null.
     */
    public TweetTimelineListAdapter getTimelineAdapter(Context inContext) {
        TweetTimelineListAdapter adapter = null;

        if (inContext != null && userName != null) {
            Timeline timeline = null;

            // For example, user "a" with list "b" gives the list timeline for slug "b" owned by
            // "a"; with a null list it gives the user timeline of "a".
            if (listName != null) {
                // Configured List
                timeline = new TwitterListTimeline.Builder()
                        .slugWithOwnerScreenName(listName, userName)
                        .build();
            } else {
                // Default if no List is configured
                timeline = new UserTimeline.Builder().screenName(userName).build();
            }

            adapter = new TweetTimelineListAdapter.Builder(inContext)
                    .setTimeline(timeline)
                    .build();
        }

        return adapter;
    }
}
