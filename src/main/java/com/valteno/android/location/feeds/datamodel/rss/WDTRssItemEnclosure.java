/*
 * Holds an RSS enclosure's MIME type and URL; clone makes a new object that shares both strings.
 */
package com.valteno.android.location.feeds.datamodel.rss;

public class WDTRssItemEnclosure implements Cloneable {

	public String mType;
	public String mUrl;

	@Override
	public WDTRssItemEnclosure clone() {
		WDTRssItemEnclosure enclosure = new WDTRssItemEnclosure();

		enclosure.mType = this.mType;
		enclosure.mUrl = this.mUrl;
	
		return enclosure;
	}
}
