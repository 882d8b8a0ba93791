/*
 * Describes one media content entry: medium, URL, MIME type, pixel size, file size, bitrate and
 * duration. WDTRssItem filters these entries by mType or mMedium and ranks them by mSize.mWidth.
 */
package com.valteno.android.location.feeds.datamodel.rss;

public class WDTRssMediaContent implements Cloneable {
	
	public String mMedium;
	public String mUrl;
	public String mType;
	public WDTRssMediaSize mSize;
	public long mFileSize;
	public long mBitrate;
	public long mDuration;
	
	@Override
	public WDTRssMediaContent clone() {
		WDTRssMediaContent newContent = new WDTRssMediaContent();
		
		newContent.mMedium = this.mMedium;
		newContent.mUrl = this.mUrl;
		newContent.mType = this.mType;
		newContent.mSize = this.mSize.clone();
		newContent.mFileSize  = this.mFileSize;
		newContent.mBitrate = this.mBitrate;
		newContent.mDuration = this.mDuration;
		
		return newContent;
	}
}
