/*
 * Holds a width and a height as floats. The no-argument constructor gives 0 by 0, and clone
 * returns a new object with the same two values, so callers can change a copy freely.
 */
package com.valteno.android.location.feeds.datamodel.rss;

public class WDTRssMediaSize implements Cloneable {

	public float mWidth;
	public float mHeight;
	
	public WDTRssMediaSize() {
		super();
		
		this.mWidth = 0;
		this.mHeight = 0;
	}
	
	public WDTRssMediaSize(float width, float height) {
		super();
		
		this.mWidth = width;
		this.mHeight = height;
	}
	
	@Override
	public WDTRssMediaSize clone() {
		WDTRssMediaSize newSize = new WDTRssMediaSize(this.mWidth, this.mHeight);
		
		return newSize;
	}
	
}
