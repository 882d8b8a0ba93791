/*
 * Converts between latitude/longitude and 13-character tile names made of "LLG", a five-digit
 * longitude cell number and a five-digit latitude cell number, each cell one unit of the minute
 * values WDTLocationHelper produces. getTileForLatLon floors those minute values into cell
 * numbers; the reverse methods check the length and prefix, parse the digit fields and convert
 * back, giving the cell centre or, from boundsForTile, its four corners.
 */
package com.valteno.android.location;

import android.location.Location;

import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.location.WDTLocationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
  *   Utility helper methods for dealing with LLG tiles.
  *
 **/
public class WDTTileHelper {
	
	public static final String NAME_CURRENTLOCATION_TILE = "currentLocationTile";

	public static double INVALID_COORD = -999.0d;
	private static String formatTilePart(int inVal){
		// Zero-pads to five digits, so 42 becomes "00042"; a value above 99999 would make the name
		// longer than the 13 characters the parsers accept.
		String retVal = String.format(Locale.US, "%05d", inVal);
		return retVal;
	}
	
	//Returns the LLG tile for the location passed in
	public static String getTileForLocation(final Location inLocation) {
		return getTileForLatLon(inLocation.getLatitude(), inLocation.getLongitude());
	}

    public static String getTileForLocation(final WDTLatLng inLocation) {
        return getTileForLatLon(inLocation.latitude, inLocation.longitude);
    }

	public static String getTileForLatLon(double inLatitude, double inLongitude) {
		double lngMin = WDTLocationHelper.convertDegreeToMinute(WDTLocationHelper.convertFromNegativeLongitude(inLongitude));
		double latMin = WDTLocationHelper.convertDegreeToMinute(inLatitude);
		
		//Floor the lat/lng.
		int lngTile = (int) Math.floor(lngMin);
		// Flooring picks the cell that contains the point: a latitude minute value of 2460.7 gives
		// cell 2460, written as "02460" in characters 8 to 12.
		int latTile = (int) Math.floor(latMin);

		final String tileName = String.format("%s%s%s", "LLG", formatTilePart(lngTile), formatTilePart(latTile));
		return tileName;
	}

	public static double getLatitudeForTile(final String inTileName) {
		
		// INVALID_COORD is returned for a name that is not 13 characters long or lacks the "LLG"
		// prefix; a non-numeric digit field makes Double.valueOf throw NumberFormatException
		// instead.
		double retVal = INVALID_COORD;
		//Check the length
		if(inTileName.length() != 13)
			return retVal;
	
		//Check the header
		String header = inTileName.substring(0, 3);
		if(!header.equals("LLG"))
			return retVal;
		
		//Get the latitude min.
		String latString = inTileName.substring(8, 13);
		double latMin = Double.valueOf(latString);
		
		// Adding half a cell gives the centre rather than the lower edge: cell 2460 is converted
		// from 2460.5.
		latMin = latMin + 0.5d; //Center on the tile

		retVal = WDTLocationHelper.convertMinuteToDegree(latMin);
		
		return retVal;
	}

	public static double getLongitudeForTile(final String inTileName) {
		double lonDif = INVALID_COORD;
		//Check the length
		if(inTileName.length() != 13)
			return lonDif;
	
		//Check the header
		String header = inTileName.substring(0, 3);
		if(!header.equals("LLG"))
			return lonDif;
		
		//Get the lon min.
		String lonString = inTileName.substring(3, 8);
		double lonMin = Double.valueOf(lonString);
		
		lonMin = lonMin + 0.5d; //Center on the tile
		
		// The longitude field is characters 3 to 7; after centring, convertToNegativeLongitude
		// reverses the convertFromNegativeLongitude applied when the name was built.
		lonDif = WDTLocationHelper.convertToNegativeLongitude(WDTLocationHelper.convertMinuteToDegree(lonMin));
		
		return lonDif;
	}

    public static WDTLatLng getLatLngForTile(final String inTileName) {

        final double latitude = getLatitudeForTile(inTileName);
        // An invalid name yields the point (-999.0, -999.0) rather than null.
        final double longitude = getLongitudeForTile(inTileName);

        return new WDTLatLng(latitude, longitude);
    }

	public static List<WDTLatLng> boundsForTile(final String inTile) {
		
		// Returns null, not an empty list, for names that fail the length or prefix check.
		List<WDTLatLng> bounds = null;
		
		if(inTile.length() != 13) {
			return bounds;
		}
		
		String header = inTile.substring(0,3);
		if(!header.equals("LLG")) {
			return bounds;
		}

        final String latString = inTile.substring(8, 13);
        final String lonString = inTile.substring(3, 8);
		
		//Convert to latitude/longitude.
		double tmpMin = Double.valueOf(latString);
		double southLat = WDTLocationHelper.convertMinuteToDegree(tmpMin);
		// Cell n spans minute values n to n+1, so these are the lower and upper latitude edges of
		// the cell.
		double northLat = WDTLocationHelper.convertMinuteToDegree(tmpMin+1);
		
		tmpMin = Double.valueOf(lonString);
		double westLon = WDTLocationHelper.convertToNegativeLongitude(WDTLocationHelper.convertMinuteToDegree(tmpMin));
		double eastLon = WDTLocationHelper.convertToNegativeLongitude(WDTLocationHelper.convertMinuteToDegree(tmpMin+1));
		
		WDTLatLng  neCorner, seCorner, swCorner, nwCorner;
		//Each corner of the rectangle.
		// NW    NE
		// SW    SE

        neCorner = new WDTLatLng(northLat, eastLon);
        seCorner = new WDTLatLng(southLat, eastLon);
        swCorner = new WDTLatLng(southLat, westLon);
        nwCorner = new WDTLatLng(northLat, westLon);


        bounds = new ArrayList<WDTLatLng>(4);
		// Corners go clockwise from the north-east: NE, SE, SW, NW.
		bounds.add(neCorner);
		bounds.add(seCorner);
		bounds.add(swCorner);
		bounds.add(nwCorner);
		
		return bounds;
	}


	
}
