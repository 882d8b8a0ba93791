/*
 * Holds the data for one item the media viewer shows: URLs for a still image or a video and its
 * thumbnail, a title, a kind from EnumType with its MIME type, optional animation frame info, and
 * public author and date fields. The members are plain getter and setter pairs with no checks, and
 * the kind and MIME type can only be set together through setType.
 */
package com.valteno.android.location.feeds.media;

import com.valteno.android.core.dates.WDTDate;

/**
 * Provides access to an item that can be displayed by WDTMediaViewer.
 */
public class WDTMediaViewerContent
{
	public enum EnumType
	{
		IMAGE,			// Still Image
		VIDEO,
		ANIMATED_IMAGE
	}

	private String imageUrl;
	private String videoUrl;
	private String videoThumbnail;
	private String title;
	private String mimeType;
	private EnumType type;

	private WDTMediaAnimatedImagesInfo animatedImagesInfo;

	public String author;
	public WDTDate date;

	public WDTMediaViewerContent()
	{}

	// ImageUrl
	public String getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl(String inImageUrl)
	{
		this.imageUrl = inImageUrl;
	}

	// VideoUrl
	public String getVideoUrl()
	{
		return videoUrl;
	}

	public void setVideoUrl(String inVideoUrl)
	{
		this.videoUrl = inVideoUrl;
	}

	// VideoThumbnail
	public String getVideoThumbnail()
	{
		return videoThumbnail;
	}

	public void setVideoThumbnail(String inVideoThumbnail)
	{
		this.videoThumbnail = inVideoThumbnail;
	}

	// Title
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String inTitle)
	{
		this.title = inTitle;
	}

	// Type
	public EnumType getType()
	{
		return type;
	}

	// VideoType
	public String videoType()
	{
		return mimeType;
	}

	public boolean isLiveStream()
	{
		// True only for an exact, case-sensitive match with the HLS playlist MIME type; a null
		// MIME type gives false.
		return ("application/x-mpegURL".equals(mimeType));
	}

	/**
	 * The second argument is stored as the MIME type that videoType returns and isLiveStream
	 * tests.
	 */
	public void setType(EnumType inType, String inVideoType)
	{
		this.type = inType;
		this.mimeType = inVideoType;
	}

	// AnimatedImagesInfo
	public WDTMediaAnimatedImagesInfo getAnimatedImagesInfo()
	{
		return animatedImagesInfo;
	}

	public void setAnimatedImagesInfo(WDTMediaAnimatedImagesInfo inAnimatedImagesInfo)
	{
		animatedImagesInfo = inAnimatedImagesInfo;
	}
}
