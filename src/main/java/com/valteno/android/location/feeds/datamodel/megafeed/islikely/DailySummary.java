/*
 * Holds one day's forecast summary as untyped values and returns each one as text. Every getter
 * calls toString and then removes every "{}", so an empty marker or an empty map reads as an empty
 * string instead of "{}". No value is parsed: temperatures, speeds, percentages and times come
 * back exactly as text. Each field needs a value before its getter runs, because nothing checks
 * for null.
 */
package com.valteno.android.location.feeds.datamodel.megafeed.islikely;

public class DailySummary {

    /*
        <daily_summaries>
                <daily_summary summary_date="2016-07-30" day_of_week="Sat." max_temp_F="{}" min_temp_F="64"
                    wnd_spd_mph="15" min_wnd_spd_mph="5" max_wnd_spd_mph="22" wnd_gust_mph="33" wnd_dir="SSW"
                    pop="57" max_uv="8" wx="T-STORMS" wx_icon_code="16" wx_icon_text="PC Clouds/Sun"
                    text_description="Hazy sun with an occasional thunderstorm "
                    sunrise_local="05:15:00-04:00" sunset_local="20:17:00-04:00" moon_phase="Last Quarter"/>
            </daily_summaries>
    */

    private Object summaryDate;
    private Object dayOfWeek;

    /**
     * In the sample, max_temp_F carries the {} marker, so max_temp_F() returns "" while
     * min_temp_F() returns "64".
     */
    private Object maxTempF;
    private Object minTempF;

    private Object wndSpdMph;
    private Object minWndSpdMph;
    private Object maxWndSpdMph;
    private Object wndGustMph;

    /**
     * Kept as the compass code, such as SSW; no mapping to a full name happens here.
     */
    private Object wndDir;
    /**
     * Read back as bare text such as "57", with no percent sign and no locale formatting.
     */
    private Object pop;
    private Object maxUv;

    private Object wx;
    private Object wxIconCode;
    private Object wxIconText;

    private Object textDescription;
    /**
     * Sunrise and sunset stay as local time text with an offset, for example 05:15:00-04:00, and
     * are never parsed into dates.
     */
    private Object sunriseLocal;
    private Object sunsetLocal;
    private Object moonPhase;


    /**
     * Because replace removes the marker anywhere in the text, a value made only of {} gives ""
     * and any other value is returned with its characters otherwise intact.
     */
    public String summary_date(){
        return summaryDate.toString().replace("{}","");
    }
    public String day_of_week(){
        return dayOfWeek.toString().replace("{}","");
    }
    public String max_temp_F(){
        return maxTempF.toString().replace("{}","");
    }
    public String min_temp_F(){
        return minTempF.toString().replace("{}","");
    }
    public String wnd_spd_mph(){
        return wndSpdMph.toString().replace("{}","");
    }
    public String min_wnd_spd_mph(){
        return minWndSpdMph.toString().replace("{}","");
    }
    public String max_wnd_spd_mph(){
        return maxWndSpdMph.toString().replace("{}","");
    }
    public String wnd_gust_mph(){
        return wndGustMph.toString().replace("{}","");
    }
    public String wnd_dir(){
        return wndDir.toString().replace("{}","");
    }
    public String pop(){
        return pop.toString().replace("{}","");
    }
    public String max_uv(){
        return maxUv.toString().replace("{}","");
    }
    public String wx(){
        return wx.toString().replace("{}","");
    }
    public String wx_icon_code(){
        return wxIconCode.toString().replace("{}","");
    }
    public String wx_icon_text(){
        return wxIconText.toString().replace("{}", "");
    }
    public String text_description(){
        return textDescription.toString().replace("{}","");
    }
    public String sunrise_local(){
        return sunriseLocal.toString().replace("{}","");
    }
    public String sunset_local(){
        return sunsetLocal.toString().replace("{}","");
    }
    public String moon_phase(){
        return moonPhase.toString().replace("{}","");
    }
}
