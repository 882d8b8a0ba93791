/*
 * Holds one surface observation as untyped values and returns each one as text with every "{}"
 * removed. In the sample most attributes are blank, so many getters can be expected to return
 * empty strings; a field holding an empty map also reads as empty. Each field needs a value before
 * its getter is called, because toString is applied directly.
 */
package com.valteno.android.location.feeds.datamodel.megafeed.islikely;

public class SfcOb {

	/*
	<sfc_ob
		station="DNVV2" lat="38.849999" lon="-77.050003"
		ob_time="2016-07-30 13:02" day_of_week=""
		temp_F="78" dewp_F="" rh_pct="" app_temp_F=""
		wind_dir="" wind_spd_mph="" press_in="" wx=""
		wx_icon_code="" wx_icon_text="" cloud_cover=""
		cloud_cover_pct="" day_night="D" visibility_ft="" moon_phase="" sunrise="" sunset="">
	</sfc_ob>
	*/

	private Object station;
	/**
	 * Coordinates of the reporting station, which stationLat and stationLon return as unparsed
	 * text.
	 */
	private Object stationLat;
	private Object stationLon;
	/**
	 * The observation time is returned as unparsed text with no time zone attached.
	 */
	private Object obTime;
	private Object dayOfWeek;
	private Object tempF;
	private Object dewpF;
	private Object rhPct;
	private Object apparentTempF;
	private Object windDir;
	private Object windSpeedMph;
	private Object pressureIn;
	private Object wx;
	private Object wxIconCode;
	private Object wxIconText;
	private Object cloudCover;
	private Object cloudCoverPct;
	private Object dayNight;
	private Object visibilityFt;
	private Object moonPhase;
	private Object sunrise;
	private Object sunset;

	/**
	 * An empty value, whether an empty string or an empty map that prints as {}, comes back as "".
	 */
	public String station() {
		return station.toString().replace("{}","");
	}
	public String stationLat() {
		return stationLat.toString().replace("{}","");
	}
	public String stationLon() {
		return stationLon.toString().replace("{}","");
	}
	public String obTime() {
		return obTime.toString().replace("{}","");
	}
	public String dayOfWeek() {
		return dayOfWeek.toString().replace("{}","");
	}
	public String tempF() {
		return tempF.toString().replace("{}","");
	}
	public String dewpF() {
		return dewpF.toString().replace("{}","");
	}
	public String rhPct() {
		return rhPct.toString().replace("{}","");
	}
	public String apparentTempF() {
		return apparentTempF.toString().replace("{}","");
	}
	public String windDir() {
		return windDir.toString().replace("{}","");
	}
	public String windSpeedMph() {
		return windSpeedMph.toString().replace("{}","");
	}
	public String pressureIn() {
		return pressureIn.toString().replace("{}","");
	}
	public String wx() {
		return wx.toString().replace("{}","");
	}
	public String wxIconCode() {
		return wxIconCode.toString().replace("{}","");
	}
	public String wxIconText() {
		return wxIconText.toString().replace("{}","");
	}
	public String cloudCover() {
		return cloudCover.toString().replace("{}","");
	}
	public String cloudCoverPct() {
		return cloudCoverPct.toString().replace("{}","");
	}
	public String dayNight() {
		return dayNight.toString().replace("{}","");
	}
	public String visibilityFt() {
		return visibilityFt.toString().replace("{}","");
	}
	public String moonPhase() {
		return moonPhase.toString().replace("{}","");
	}
	/**
	 * Sunrise and sunset come back as text without parsing; the sample leaves both blank.
	 */
	public String sunrise() { return sunrise.toString().replace("{}","");}
	public String sunset() { return sunset.toString().replace("{}", "");}
}
