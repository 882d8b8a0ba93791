/*
 * Describes an item's frame animation: the frame image URLs, frame and pause durations, cycle
 * count and size.
 */
package com.valteno.android.location.feeds.datamodel.rss;

import java.util.ArrayList;

public class WDTRssItemAnimation implements Cloneable {

	public WDTRssMediaSize mSize;
	public int mCycles;
	public float mFrameDuration;
	public float mPauseDuration;
	public ArrayList<String> mFrameUrls = new ArrayList<String>();

	@Override
	public WDTRssItemAnimation clone() {
		WDTRssItemAnimation animation = new WDTRssItemAnimation();

		animation.mSize = mSize.clone();
		animation.mCycles = mCycles;
		animation.mFrameDuration = mFrameDuration;
		animation.mPauseDuration = mPauseDuration;
		animation.mFrameUrls = (ArrayList<String>) mFrameUrls.clone();

		return animation;
	}
}
