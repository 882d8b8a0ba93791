/*
 * Public-field record for one entry link: rel, type, href and the height, width and length
 * numbers, with strings null and numbers 0 by default.
 */
package com.valteno.android.location.feeds.datamodel.atom;

public class WDTAtomEntryLink
{
	public String mRel;
	public String mType;
	public String mHref;
	public int mHeight;
	public int mWidth;
	public int mLength;

	public WDTAtomEntryLink() {
		mRel = mType = mHref = null;
		mHeight = mWidth = mLength = 0;
	}
	
	/**
	 * Copies every field from inLink, which must not be null.
	 */
	public WDTAtomEntryLink(WDTAtomEntryLink inLink) {
	    mRel = inLink.mRel;
	    mType = inLink.mType;
	    mHref = inLink.mHref;
	    mHeight = inLink.mHeight;
	    mWidth = inLink.mWidth;
	    mLength = inLink.mLength;
	}
}
