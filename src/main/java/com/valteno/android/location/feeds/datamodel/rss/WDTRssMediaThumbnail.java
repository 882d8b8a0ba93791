/*
 * Pairs a thumbnail URL with its size. WDTRssItem picks among thumbnails by width, and clone gives
 * the copy its own size object.
 */
package com.valteno.android.location.feeds.datamodel.rss;

public class WDTRssMediaThumbnail implements Cloneable {
	
	public String mUrl;
	public WDTRssMediaSize mSize;
	
	@Override
	public WDTRssMediaThumbnail clone() {
		WDTRssMediaThumbnail newThumbnail = new WDTRssMediaThumbnail();
		
		newThumbnail.mUrl = this.mUrl;
		newThumbnail.mSize = this.mSize.clone();
		
		return newThumbnail;
	}
}
