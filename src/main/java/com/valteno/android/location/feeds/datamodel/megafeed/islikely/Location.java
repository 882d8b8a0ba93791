/*
 * Groups one location's attributes with its daily, hourly and surface-observation sections.
 */
package com.valteno.android.location.feeds.datamodel.megafeed.islikely;

import com.google.gson.annotations.SerializedName;

public class Location {


		@SerializedName("@attributes")
		public Attributes attributes;

		public DailySummaries daily_summaries;
		public HourlySummaries hourly_summaries;
		public SfcOb sfc_ob;

}
