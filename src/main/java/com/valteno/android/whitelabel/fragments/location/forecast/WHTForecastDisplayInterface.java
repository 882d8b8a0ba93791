package com.valteno.android.whitelabel.fragments.location.forecast;

import com.valteno.android.location.WDTLocation;

/**
 * Interface for displaying forecast data.
 */
public interface WHTForecastDisplayInterface {
	
	/**
	 * Receives the newly selected location, which may be null.
	 */
	void updateView(final WDTLocation inLocation); 
}
