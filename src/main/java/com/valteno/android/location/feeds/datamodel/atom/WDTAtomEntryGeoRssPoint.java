/*
 * Mutable latitude and longitude pair that starts at WDTTileHelper.INVALID_COORD to mark it unset,
 * and whose copy constructor duplicates both values.
 */
package com.valteno.android.location.feeds.datamodel.atom;

import com.valteno.android.location.WDTTileHelper;

public class WDTAtomEntryGeoRssPoint
{
	public WDTAtomEntryGeoRssPoint()
	{ 
		mLatitude = mLongitude = WDTTileHelper.INVALID_COORD;
	}
	
	public WDTAtomEntryGeoRssPoint(WDTAtomEntryGeoRssPoint inPoint)
	{
		mLatitude = inPoint.mLatitude;
		mLongitude = inPoint.mLongitude;
	}
	
	public double mLatitude;
	public double mLongitude;
}
