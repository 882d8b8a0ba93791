package com.valteno.android.location.feeds.datamodel.megafeed.islikely;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wrapper for the daily_summaries element. Each repeated daily_summary entry becomes one element
 * of daily_summary_list through the SerializedName mapping.
 */
public class DailySummaries {

   /*
        <daily_summaries>
                <daily_summary summary_date="2016-07-30" day_of_week="Sat." max_temp_F="{}" min_temp_F="64" wnd_spd_mph="15" min_wnd_spd_mph="5" max_wnd_spd_mph="22" wnd_gust_mph="33" wnd_dir="SSW" pop="57" max_uv="8" wx="T-STORMS" wx_icon_code="16" wx_icon_text="PC Clouds/Sun" text_description="Hazy sun with an occasional thunderstorm " sunrise_local="05:15:00-04:00" sunset_local="20:17:00-04:00" moon_phase="Last Quarter"/>
            </daily_summaries>
    */

    @SerializedName("daily_summary")
    public List<DailySummary> daily_summary_list;

}
