/*
 * Builds one media feed object per entry of a JSON accounts array and serves the feeds and their
 * entries' titles, image names and flags to callers by index. The constructor picks a builder per
 * entry by its "accountType" string and stores the results in a list that stays parallel to the
 * JSON array, so index i in one matches index i in the other. Later narrowing by setSelectedIndex
 * and refreshes by account type rely on that pairing.
 */
package com.valteno.android.whitelabel.fragments.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.common.social.WDTFacebookFeed;
import com.valteno.android.common.social.WDTTwitterFeed;
import com.valteno.android.location.feeds.WDTMediaAlertListFeed;
import com.valteno.android.location.feeds.WDTMediaAppStoreListFeed;
import com.valteno.android.location.feeds.media.WDTCellJournalistFeed;
import com.valteno.android.location.feeds.media.WDTLiveStreamingFeed;
import com.valteno.android.location.feeds.media.WDTMediaFeed;
import com.valteno.android.location.feeds.media.WDTRssFeed;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.util.ArrayList;

public class WHTMediaProvider
{
	public final static String ACCOUNT_TWITTER = "twitter";
	public final static String ACCOUNT_FACEBOOK = "facebook";
	public final static String ACCOUNT_CJ = "cj";
	public final static String ACCOUNT_RSS = "rss";
	public final static String ACCOUNT_VIDEO = "video";
	public final static String ACCOUNT_APP_STORE = "appStore";
	public final static String ACCOUNT_LIVE_VIDEO = "liveVideo";
	public final static String ACCOUNT_MEDIA_ALERTS = "mediaAlerts";

	/**
	 * Raw account entries; the per-index getters read title, image name and flags from here rather
	 * than from the feed objects.
	 */
	private JsonArray accountsArray;
	/**
	 * Parallel to accountsArray, holding one element per entry, which may be null when no feed
	 * could be built for that entry.
	 */
	private ArrayList<WDTMediaFeed> feeds;
	/**
	 * Stays -1 until setSelectedIndex records which entry the provider was narrowed to.
	 */
	private int selectedIndex = -1;

	public WHTMediaProvider(final JsonArray inFeedsArray)
	{
		accountsArray = inFeedsArray;

		// Presized to the entry count because exactly one element is added per entry, null or not.
		final ArrayList<WDTMediaFeed> newFeeds = new ArrayList<>(accountsArray.size());
		for (final JsonElement jo : inFeedsArray)
		{
			final JsonObject feedDictionary = WDTGsonUtils.getAsJsonObject(jo);

			final String accountType = WDTGsonUtils.stringForKey(feedDictionary, "accountType");
			// Null results are still added so that feeds.get(i) keeps lining up with the JSON
			// entry at i.
			final WDTMediaFeed newFeed = createFeed(accountType, feedDictionary);
			newFeeds.add(newFeed);
		}

		feeds = newFeeds;
	}

	/**
	 * Maps the account type string to a builder; "rss" and "video" share the RSS builder, and an
	 * unmatched type falls through and returns null.
	 */
	private WDTMediaFeed createFeed(final String accountType, final JsonObject feedDictionary)
	{
		WDTMediaFeed newFeed = null;
		if (accountType.equals(ACCOUNT_TWITTER))
		{
			newFeed = createTwitterFeed(feedDictionary);
		}
		else if (accountType.equals(ACCOUNT_FACEBOOK))
		{
			newFeed = createFacebookFeed(feedDictionary);
		}
		else if (accountType.equals(ACCOUNT_CJ))
		{
			newFeed = createFeedForCellJournalist(feedDictionary);
		}
		else if (accountType.equals(ACCOUNT_MEDIA_ALERTS))
		{
			newFeed = createMediaAlertFeed(feedDictionary);
		}
		else if (accountType.equals(ACCOUNT_RSS) || accountType.equals(ACCOUNT_VIDEO))
		{
			newFeed = createFeedForRss(feedDictionary);
		}
		else if (accountType.equals(ACCOUNT_APP_STORE))
		{
			newFeed = createAppStoreFeed(feedDictionary);
		}
		else if (accountType.equals(ACCOUNT_LIVE_VIDEO))
		{
			newFeed = createLiveVideoFeed(feedDictionary);
		}
		return newFeed;
	}

	private WDTMediaFeed createTwitterFeed(final JsonObject feedDictionary)
	{
		final WDTTwitterFeed twitterFeed = new WDTTwitterFeed();

		final String username = WDTGsonUtils.stringForKey(feedDictionary, "username");
		final String list = WDTGsonUtils.stringForKey(feedDictionary, "listName");
		twitterFeed.setMediaUser(username, list);

		return twitterFeed;
	}

	private WDTMediaFeed createFacebookFeed(final JsonObject feedDictionary)
	{
		final WDTFacebookFeed facebookFeed = new WDTFacebookFeed();

		final String wallId = WDTGsonUtils.stringForKey(feedDictionary, "wallId");
		facebookFeed.setWallId(wallId);

		return facebookFeed;
	}

	/**
	 * Public and static so a cell journalist feed can be built from a single entry without a
	 * provider; each setter takes one same-named key from the entry.
	 */
	public static WDTMediaFeed createFeedForCellJournalist(final JsonObject inFeedDictionary)
	{
		final WDTCellJournalistFeed cjFeed = new WDTCellJournalistFeed();

		final String vendorId = WDTGsonUtils.stringForKey(inFeedDictionary, "vendorId");
		final String partitionId = WDTGsonUtils.stringForKey(inFeedDictionary, "partitionId");
		final String channelName = WDTGsonUtils.stringForKey(inFeedDictionary, "channelName");
		final String channelId = WDTGsonUtils.stringForKey(inFeedDictionary, "channelId");
		final String type = WDTGsonUtils.stringForKey(inFeedDictionary, "type");
		final boolean allowUploads = WDTGsonUtils.booleanValueForKey(inFeedDictionary, "allowUploads");

		cjFeed.setVendorId(vendorId);
		cjFeed.setPartitionId(partitionId);
		cjFeed.setChannelName(channelName);
		cjFeed.setChannelId(channelId);
		cjFeed.setType(type);
		cjFeed.setAllowUploads(allowUploads);

		return cjFeed;
	}

	/**
	 * Needs no settings from the entry, so the dictionary is ignored.
	 */
	private WDTMediaFeed createMediaAlertFeed(final JsonObject feedDictionary)
	{
		return new WDTMediaAlertListFeed();
	}

	private WDTMediaFeed createAppStoreFeed(final JsonObject feedDictionary)
	{
		final JsonArray appList = WDTGsonUtils.arrayForKey(feedDictionary, "appList");
		final WDTMediaAppStoreListFeed feed = new WDTMediaAppStoreListFeed();
		feed.setList(appList);
		return feed;
	}

	private WDTMediaFeed createLiveVideoFeed(final JsonObject feedDictionary)
	{
		final ArrayList<String> urls = WDTGsonUtils.arrayListForKey(feedDictionary, "urls");
		final WDTLiveStreamingFeed feed = new WDTLiveStreamingFeed();
		feed.setUrls(urls);
		return feed;
	}

	/**
	 * Builds a feed only when the "url" value passes WDTStringUtils.isValid; otherwise it returns
	 * null, which the constructor stores as a null feed at that index.
	 */
	public static WDTMediaFeed createFeedForRss(final JsonObject inFeedDictionary)
	{
		final String url = WDTGsonUtils.stringForKey(inFeedDictionary, "url");
		WDTMediaFeed rssFeed = null;

		if (WDTStringUtils.isValid(url))
		{
			rssFeed = new WDTRssFeed(url);
		}

		return rssFeed;
	}

	public int feedsCount()
	{
		// Guards a null list by reporting zero feeds.
		return feeds != null ? feeds.size() : 0;
	}

	public WDTMediaFeed feedForIndex(final int inIndex)
	{
		return feeds.get(inIndex);
	}

	public String accountTypeForIndex(final int inIndex)
	{
		final JsonObject feedDictionary = WDTGsonUtils.objectFromArrayAtIndex(accountsArray, inIndex);
		final String accountType = WDTGsonUtils.stringForKey(feedDictionary, "accountType");
		return accountType;
	}

	public String titleForIndex(final int inIndex)
	{
		final JsonObject feedDictionary = WDTGsonUtils.objectFromArrayAtIndex(accountsArray, inIndex);
		final String title = WDTGsonUtils.stringForKey(feedDictionary, "title");
		return title;
	}

	public String imageNameForIndex(final int inIndex)
	{
		final JsonObject feedDictionary = WDTGsonUtils.objectFromArrayAtIndex(accountsArray, inIndex);
		final String imageName = WDTGsonUtils.stringForKey(feedDictionary, "imageName");
		return imageName;
	}

	/**
	 * Reads the "allowUploads" key, the same key the cell journalist builder uses for
	 * setAllowUploads.
	 */
	public boolean allowUpdatesForIndex(final int inIndex)
	{
		final JsonObject feedDictionary = WDTGsonUtils.objectFromArrayAtIndex(accountsArray, inIndex);
		final boolean allowUpdates = WDTGsonUtils.booleanValueForKey(feedDictionary, "allowUploads");
		return allowUpdates;
	}

	/**
	 * Narrows both parallel lists to the chosen entry, so afterwards the only valid index is 0.
	 * For example, with four feeds, calling this with 2 leaves feedsCount() at 1, and
	 * titleForIndex(0) returns what titleForIndex(2) returned before.
	 */
	public void setSelectedIndex(final int inSelectedIndex)
	{
		selectedIndex = inSelectedIndex;

		// The entry and feed must be read before either list is replaced or cleared, since the old
		// index is gone afterwards.
		final JsonObject obj = WDTGsonUtils.objectFromArrayAtIndex(accountsArray, inSelectedIndex);
		final WDTMediaFeed feed = feeds.get(inSelectedIndex);

		final JsonArray newAccounts = new JsonArray();
		newAccounts.add(obj);
		accountsArray = newAccounts;

		feeds.clear();
		feeds.add(feed);
	}

	/**
	 * Calls refresh(true) on every non-null feed whose entry has the given type, so several
	 * accounts of one type all refresh; an empty or missing type does nothing.
	 */
	public void refreshFeedForAccountType(final String inAccountType)
	{
		if (!WDTStringUtils.isEmpty(inAccountType))
		{
			for (int i = 0; i < feeds.size(); ++i)
			{
				if (inAccountType.equals(accountTypeForIndex(i)))
				{
					final WDTMediaFeed feed = feeds.get(i);
					if (feed != null)
					{
						feed.refresh(true);
					}
				}
			}
		}
	}
}
