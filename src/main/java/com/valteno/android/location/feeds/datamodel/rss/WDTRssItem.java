/*
 * Holds one RSS feed item and chooses which of its media to show. The item carries text fields, an
 * enclosure, media content entries, thumbnails and an optional animation. Among entries of one
 * MIME type, getContentWithTypeAndSize keeps the one whose width is closest to a target. The video
 * pickers try a fixed order of types through it and fall back to getFirstContentWithMediumVideo.
 * getMediaViewerContent combines the chosen video, a thumbnail picked by the same width rule and
 * the title into a WDTMediaViewerContent. clone gives the copy new lists and cloned nested
 * objects, while strings and the date are shared.
 */
package com.valteno.android.location.feeds.datamodel.rss;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.feeds.media.WDTMediaViewerContent;
import com.valteno.android.location.feeds.media.WDTMediaViewerContentProvider;

import java.util.ArrayList;

public class WDTRssItem implements WDTMediaViewerContentProvider {

	public WDTDate mDate;
	
	public String mTitle;
	public String mDescription;
	public String mLink;
	
	public String mGuid;
	
	public WDTRssItemEnclosure mEnclosure;

	public String mMediaTitle;
	public String mMediaText;
	public String mMediaDesciption;
	
	public ArrayList<WDTRssMediaContent> mMediaContent;
	public ArrayList<WDTRssMediaThumbnail> mMediaThumbnails;
	
	public WDTRssItemAnimation mAnimation;
	
	/**
	 * Puts the item back to an empty state for reuse. Scalar fields go to null, and both media
	 * lists become new empty lists, so the lookup methods can iterate them after this call without
	 * a null check.
	 */
	public void resetAndInitializeFinalInstance()
	{
		mDate = null;
		
		mTitle = null;
		mDescription = null;
		mLink = null;
		
		mGuid = null;
		mMediaTitle = null;
		mMediaText = null;
		mMediaDesciption = null;
		
		mEnclosure = null;
		
		mMediaContent = new ArrayList<WDTRssMediaContent>();
		mMediaThumbnails = new ArrayList<WDTRssMediaThumbnail>();
		
		mAnimation = null;
	}
	
	@Override
	public WDTRssItem clone() {
		WDTRssItem newItem = new WDTRssItem();
		
		newItem.mDate = this.mDate;
		
		newItem.mTitle = this.mTitle;
		newItem.mDescription = this.mDescription;
		newItem.mLink = this.mLink;
		
		newItem.mGuid = this.mGuid;
		
		newItem.mEnclosure = (this.mEnclosure != null) ? this.mEnclosure.clone() : null;
		
		newItem.mMediaTitle = this.mMediaTitle;
		newItem.mMediaText = this.mMediaText;
		newItem.mMediaDesciption = this.mMediaDesciption;
		
		if (this.mMediaContent != null) {
			newItem.mMediaContent = new ArrayList<WDTRssMediaContent>();
			
			for (WDTRssMediaContent content : this.mMediaContent) {
				newItem.mMediaContent.add(content.clone());
			}
		}
		
		if (this.mMediaThumbnails != null) {
			newItem.mMediaThumbnails = new ArrayList<WDTRssMediaThumbnail>();
			
			for (WDTRssMediaThumbnail thumbnail : this.mMediaThumbnails) {
				newItem.mMediaThumbnails.add(thumbnail.clone());
			}
		}
		
		if (this.mAnimation != null) {
			newItem.mAnimation = this.mAnimation.clone();
		}
		
		return newItem;
	}
	
	/**
	 * Tries MP4 first, then HLS, at the target width, then any entry whose medium is video. A null
	 * target becomes 360 by 360. For example, with MP4 entries 320 and 480 wide, the 320 one wins,
	 * because its difference is 40 against 120.
	 */
	public WDTRssMediaContent getVideoContent(WDTRssMediaSize inTargetSize) {
		WDTRssMediaContent targetContent = null;

		if (inTargetSize == null) {
			inTargetSize = new WDTRssMediaSize(360, 360);
		}

		// Retrieve the right size of mp4
		targetContent = this.getContentWithTypeAndSize("video/mp4", inTargetSize);

		// No mp4, maybe there's HLS
		if (targetContent == null) {
			targetContent = this.getContentWithTypeAndSize("application/x-mpegURL", inTargetSize);
		}

		// No mp4 and no HLS. Just get some content, but it should at least have video medium (can be considered image)
		if (targetContent == null) {
			targetContent = this.getFirstContentWithMediumVideo();
		}

		return targetContent;
	}
	
	public WDTRssMediaContent getFirstContentWithMediumVideo() {
		WDTRssMediaContent targetContent = null;
		
		for (WDTRssMediaContent content : this.mMediaContent) {
			
			if (content.mMedium != null && content.mMedium.equals("video")) {
				targetContent = content;
				break;
			}
		}
		
		return targetContent;
	}
	
	/**
	 * Keeps the first entry of inType unless a later one's width is strictly closer to inSize's
	 * width, so ties keep the earlier entry. Height is not compared. Returns null when no entry
	 * has that type.
	 */
	public WDTRssMediaContent getContentWithTypeAndSize(String inType, WDTRssMediaSize inSize) {
		WDTRssMediaContent targetContent = null;
		
		for (WDTRssMediaContent content : this.mMediaContent) {
			
			if (content.mType != null && content.mType.equals(inType)) {
				
				if (targetContent == null) {
					targetContent = content;
				} else {
					float widthDiffOfCurrent = Math.abs(inSize.mWidth - content.mSize.mWidth);
					float widthDiffOfOld = Math.abs(inSize.mWidth - targetContent.mSize.mWidth);
					if (widthDiffOfCurrent < widthDiffOfOld) {
						targetContent = content;
					}
				}
			}
		}
		
		return targetContent;
	}

	/**
	 * Uses the same closest-width rule as getContentWithTypeAndSize, but over every thumbnail with
	 * no type filter. Returns the winner's URL, or null when the list is empty.
	 */
	public String getThumbnailUrlForSize(WDTRssMediaSize inTargetSize) {
		WDTRssMediaThumbnail targetThumbnail = null;
		
		for (WDTRssMediaThumbnail thumbnail : this.mMediaThumbnails) {
	
			if (targetThumbnail == null) {
				targetThumbnail = thumbnail;
			} else {
				float widthDiffOfCurrent = Math.abs(inTargetSize.mWidth - thumbnail.mSize.mWidth);
				float widthDiffOfOld = Math.abs(inTargetSize.mWidth - targetThumbnail.mSize.mWidth);
				if (widthDiffOfCurrent < widthDiffOfOld) {
					targetThumbnail = thumbnail;
				}
			}

		}
		
		return (targetThumbnail != null) ? targetThumbnail.mUrl : null;
	}

	/**
	 * A null or empty list gives null without calling get; any other index is passed straight to
	 * the list.
	 */
	public WDTRssMediaThumbnail getThumbnailAtIndex(int index) {
		return this.mMediaThumbnails != null && this.mMediaThumbnails.size() != 0 ? this.mMediaThumbnails.get(index) : null;
	}

	@Override
	public WDTMediaViewerContent getMediaViewerContent() {
		WDTMediaViewerContent mvc = new WDTMediaViewerContent();

		WDTRssMediaContent video = getContentWithTypeAndSize("video/mp4", new WDTRssMediaSize(360, 360));

		if (video == null) {
			video = getContentWithTypeAndSize("video/mp4-h264bp-aac", new WDTRssMediaSize(360, 360));
		}

		if (video == null) {
			video = getContentWithTypeAndSize("application/x-mpegURL", new WDTRssMediaSize(360, 360));
		}

		if (video == null) {
			video = getFirstContentWithMediumVideo();
		}

		mvc.setVideoUrl(video != null ? video.mUrl : null);
		mvc.setImageUrl(getThumbnailUrlForSize(new WDTRssMediaSize(360, 360)));
		mvc.setTitle(this.mTitle);
		mvc.setType(WDTMediaViewerContent.EnumType.VIDEO, video != null ? video.mType : null);

		return mvc;
	}
}
