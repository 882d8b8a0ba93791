/*
 * Holds one forecast hour as untyped values and exposes each one as text with every "{}" removed,
 * so an empty marker or an empty map reads as an empty string. Callers read values through the
 * named getters or by name through get. get turns the name into a SummaryField constant and
 * dispatches to the matching getter. The names that get accepts are exactly the getter names, such
 * as temp_F or wnd_spd_mph, not the camel-case field names.
 */
package com.valteno.android.location.feeds.datamodel.megafeed.islikely;

public class HourlySummary {

    /**
     * Every field must be non-null before its getter or get is used, because toString is called on
     * it directly.
     */
    private Object dayOfWeekLocal;
    private Object timeLocal;
    private Object tempF;
    private Object dewpF;
    private Object appTempF;
    private Object rhPct;
    /**
     * Pressure arrives in both inches and millibars, and the next-hour change does too. Nothing
     * here converts between them; each getter returns only its own field.
     */
    private Object presIn;
    private Object presMb;
    private Object pressChangeNextHourMb;
    private Object pressChangeNextHourIn;
    private Object uvIndex;
    private Object wx;
    private Object wxIconCode;
    /**
     * In the sample, a night hour is marked with N.
     */
    private Object dayNight;
    private Object pop;
    private Object skyCovPct;
    private Object wndDirDegs;
    private Object wndDir;
    private Object wndSpdMph;

    /*
        <hourly_summary day_of_week_local="Sun." time_local="01:00:00-04:00" temp_F="76" dewp_F="71"
                app_temp_F="76" rh_pct="87" pres_in="29.91" pres_mb="1012.8" press_change_next_hour_mb="-0.5"
                press_change_next_hour_in="-0.02" uv_index="{}" wx="TRM" wx_icon_code="26" day_night="N" pop="100"
                sky_cov_pct="0" wnd_dir_degs="180" wnd_dir="S" wnd_spd_mph="17" />
    */

    public String day_of_week_local() {
        return dayOfWeekLocal.toString().replace("{}","");
    }

    /**
     * Returns the local time with its offset as received, for example 01:00:00-04:00 in the
     * sample.
     */
    public String time_local() {
        return timeLocal.toString().replace("{}","");
    }

    public String temp_F() {
        return tempF.toString().replace("{}","");
    }

    public String dewp_F() {
        return dewpF.toString().replace("{}","");
    }

    public String app_temp_F() {
        return appTempF.toString().replace("{}","");
    }

    public String rh_pct() {
        return rhPct.toString().replace("{}","");
    }

    public String pres_in() {
        return presIn.toString().replace("{}","");
    }

    public String pres_mb() {
        return presMb.toString().replace("{}","");
    }

    public String press_change_next_hour_mb() {
        return pressChangeNextHourMb.toString().replace("{}","");
    }

    public String press_change_next_hour_in() {
        return pressChangeNextHourIn.toString().replace("{}","");
    }

    /**
     * Declared to return Object, but the value is always the String produced by replace.
     */
    public Object uv_index() {
        return uvIndex.toString().replace("{}","");
    }

    public String wx() {
        return wx.toString().replace("{}","");
    }

    public String wx_icon_code() {
        return wxIconCode.toString().replace("{}","");
    }

    public String day_night() {
        return dayNight.toString().replace("{}","");
    }

    public String pop() {
        // Returns the chance of precipitation as bare text, for example "100" in the sample, with
        // no percent sign.
        return pop.toString().replace("{}","");
    }

    public String sky_cov_pct() {
        return skyCovPct.toString().replace("{}","");
    }

    public String wnd_dir_degs() {
        return wndDirDegs.toString().replace("{}","");
    }

    public String wnd_dir() {
        return wndDir.toString().replace("{}","");
    }

    public String wnd_spd_mph() {
        return wndSpdMph.toString().replace("{}","");
    }

    /**
     * Returns the variable using the string present.
     */
    public String get(String paramId){

        // Enum.valueOf needs an exact, case-sensitive constant name. "temp_F" works, while "tempF"
        // or "TEMP_F" throw IllegalArgumentException, and a null paramId throws
        // NullPointerException.
        SummaryField paramIdSwitchedType = SummaryField.valueOf(paramId);
        // Each of the 19 constants has its own case, so every valid name replaces this null. It
        // would stay null only for a constant that has no matching case.
        String returnString = null;
        switch(paramIdSwitchedType){
            case day_of_week_local:
                returnString = day_of_week_local();
                break;
            case time_local:
                returnString = time_local();
                break;
            case temp_F:
                returnString = temp_F();
                break;
            case dewp_F:
                returnString = dewp_F();
                break;
            case app_temp_F:
                returnString = app_temp_F();
                break;
            case rh_pct:
                returnString = rh_pct();
                break;
            case pres_in:
                returnString = pres_in();
                break;
            case pres_mb:
                returnString = pres_mb();
                break;
            case press_change_next_hour_mb:
                returnString = press_change_next_hour_mb();
                break;
            case press_change_next_hour_in:
                returnString = press_change_next_hour_in();
                break;

            case uv_index:
                // The cast holds because uv_index() returns the String built by replace.
                returnString = (String) uv_index();
                break;
            case wx:
                returnString = wx();
                break;
            case wx_icon_code:
                returnString = wx_icon_code();
                break;
            case day_night:
                returnString = day_night();
                break;
            case pop:
                returnString = pop();
                break;
            case sky_cov_pct:
                returnString = sky_cov_pct();
                break;
            case wnd_dir_degs:
                returnString = wnd_dir_degs();
                break;
            case wnd_dir:
                returnString = wnd_dir();
                break;
            case wnd_spd_mph:
                returnString = wnd_spd_mph();
                break;
            default:
                break;

        }

        return returnString;

    }

    /**
     * The constant names mirror the getter names one to one and are the strings that get accepts.
     * Renaming a constant breaks callers that pass the old string.
     */
    private enum SummaryField {
        day_of_week_local,
        time_local,
        temp_F,
        dewp_F,
        app_temp_F,
        rh_pct,
        pres_in,
        pres_mb,
        press_change_next_hour_mb,
        press_change_next_hour_in,
        uv_index,
        wx,
        wx_icon_code,
        day_night,
        pop,
        sky_cov_pct,
        wnd_dir_degs,
        wnd_dir,
        wnd_spd_mph
    }
}
