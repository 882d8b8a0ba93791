/*
 * Wraps the list of hourly forecast entries held under hourly_summary.
 */
package com.valteno.android.location.feeds.datamodel.megafeed.islikely;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HourlySummaries {

    @SerializedName("hourly_summary")
    public List<HourlySummary> hourly_summary_list;
}
