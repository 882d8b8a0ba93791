/*
 * Static location utilities with no shared state. They cover degree/minute arithmetic, shifts
 * between the -180..180 and 0..360 longitude ranges, and a city name built from an Address and a
 * string resource. Degrees-minutes-seconds text is made in three steps: Location.convert, then
 * formatDmsSeconds to add the symbols and cut the seconds, then a hemisphere suffix in place of
 * the sign. viewInRadarScope starts another app's map activity and falls back to its store page.
 */
package com.valteno.android.core.location;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTResourceUtils;

import java.util.Locale;

/**
 * WDTLocationHelper
 *
 * A helper class to convert locations and contains commonly used location functions.
 */
@SuppressWarnings("unused")
public class WDTLocationHelper {
    /**
     * Scales by 1000, adds .5 and floors, so halves round upward. For example 12.3456 gives
     * 12346.1, which floors to 12346, so the result is 12.346. For -1.2345 it gives -1234.0, so
     * the result is -1.234.
     */
    private static double roundToThousandths(double inDegrees) {
        return ((double) ((int)Math.floor((inDegrees * 1000) + .5))) / 1000.0;
    }

    public static double convertDegreeToMinute(double inDegrees) {
        // The degrees are rounded to thousandths before scaling. For example 1.2345 rounds to
        // 1.235 and gives about 74.1 minutes.
        return roundToThousandths(inDegrees) * 60;
    }

    public static double convertMinuteToDegree(double inMinutes) {
        return inMinutes / 60.0;
    }

    /**
     * Converts a negative longitude to its equivalent in the 0 to 360 range.
     *
     * @param inLongitude double
     * @return double
     */
    public static double convertFromNegativeLongitude(double inLongitude) {
        // For example -75 becomes 285, and 0 and positive values are returned unchanged.
        return inLongitude < 0 ? 360 + inLongitude : inLongitude;
    }

    /**
     * Converts a longitude of 180 or more to its negative equivalent in the -180 to 180 range.
     *
     * @param inLongitude double
     * @return double
     */
    public static double convertToNegativeLongitude(double inLongitude) {
        // For example 285 becomes -75. Exactly 180 maps to -180, and values below 180 are returned
        // unchanged.
        return inLongitude >= 180 ? inLongitude - 360 : inLongitude;
    }

    public static String locationNameFromAddress(Address inAddress) {
        String cityName = inAddress.getLocality();
        String stateAbbreviation = null;

        if (inAddress.getAdminArea() != null) {
            // The resource name is the admin area with spaces turned to underscores and lowercased
            // in the US locale. For example "New York" looks up "new_york".
            String lookup = inAddress.getAdminArea().replace(' ', '_').toLowerCase(Locale.US);
            stateAbbreviation = WDTResourceUtils.getStringByName(lookup);
        }

        // Joins the city and the abbreviation with one space. With no abbreviation the city stands
        // alone, and a null city gives null whatever the abbreviation.
        if (cityName != null && stateAbbreviation != null) {
            cityName = String.format("%s %s", cityName, stateAbbreviation);
        } else if (cityName != null && stateAbbreviation == null) {
            cityName = cityName;
        } else {
            cityName = null;
        }

        return cityName;
    }

    public static String getLatitudeAsDMS(WDTLatLng location, int decimalPlace) {
        // Location.convert with FORMAT_SECONDS yields colon-separated degrees, minutes and decimal
        // seconds, with a leading '-' for southern or western values. That sign is what the
        // hemisphere step reads.
        String temp = Location.convert(location.latitude, Location.FORMAT_SECONDS);
        String result = formatDmsSeconds(temp, decimalPlace);
        return toLatitudeHemisphere(result);
    }

    public static String getLongitudeAsDMS(WDTLatLng location, int decimalPlace) {
        String temp = Location.convert(location.longitude, Location.FORMAT_SECONDS);
        String result = formatDmsSeconds(temp, decimalPlace);
        return toLongitudeHemisphere(result);
    }

    @NonNull
    private static String formatDmsSeconds(final String in, int decimalPlace) {
        // Turns the first colon into a degree sign and the second into an apostrophe. For example
        // "40:26:46.302" becomes "40°26'46.302".
        String temp = in.replaceFirst(":", "\u00B0").replaceFirst(":", "'");
        int finalDecimalPlace = temp.indexOf(".");

        // Whole seconds have no decimal point and need no truncation
        if (finalDecimalPlace >= 0) {
            if (decimalPlace > 0) {
                // The cut index is the point position plus one plus the digit count. With 2 digits
                // "46.302" keeps "46.30". With 0 or fewer the cut is at the point itself, which
                // drops the point and the fraction. Digits are truncated, not rounded.
                finalDecimalPlace = finalDecimalPlace + 1 + decimalPlace;
            }

            // If fewer fraction digits exist than requested, the text is kept whole.
            if (finalDecimalPlace < temp.length()) {
                temp = temp.substring(0, finalDecimalPlace);
            }
        }
        temp = temp + "\"";
        return temp;
    }

    private static String toLatitudeHemisphere(String in) {
        String result;

        // The minus sign is dropped and replaced by the hemisphere letter. For example
        // "-33°51'10\"" becomes "33°51'10\" S".
        if (in.startsWith("-")) {
            result = in.substring(1, in.length()).concat(" S");
        } else {
            result = in.concat(" N");
        }
        return result;
    }

    private static String toLongitudeHemisphere(String in) {
        String result;
        if (in.startsWith("-")) {
            result = in.substring(1, in.length()).concat(" W");
        } else {
            result = in.concat(" E");
        }
        return result;
    }

    public static void viewInRadarScope(Activity inActivity, WDTLatLng inLocation) {
        if (inActivity != null && inLocation != null) {
            Bundle bundle = new Bundle();
            bundle.putDouble("viewInMapLon", inLocation.longitude);
            bundle.putDouble("viewInMapLat", inLocation.latitude);

            Intent intent = new Intent();
            // Targets an explicit activity in another package, so there is no chooser. The
            // coordinates travel as two double extras in the bundle.
            intent.setClassName("com.basevelocity.radarscope", "com.basevelocity.radarscope.map.RsMapActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);

            try {
                inActivity.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                // If that activity is not installed, startActivity throws
                // ActivityNotFoundException, and the app's store page is opened instead.
                WDTIntentUtils.openProductPageInGooglePlay(inActivity, "com.basevelocity.radarscope");
            }
        }
    }

}
