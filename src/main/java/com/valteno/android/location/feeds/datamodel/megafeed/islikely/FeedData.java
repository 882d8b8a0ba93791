package com.valteno.android.location.feeds.datamodel.megafeed.islikely;

/**
 * Root of the parsed webservice document; location holds the per-location data.
 */
public class FeedData {

	/*
	<webservice version="1.2">
		<location>

	      </location>
		</webservice>
    */

	public Location location;
	public String language;
    public String units;

}
