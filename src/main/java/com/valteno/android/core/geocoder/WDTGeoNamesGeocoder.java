/*
 * Geocodes through the GeoNames web service with OkHttp. doLookup picks a postal-code,
 * airport-code or place-name query from the shape of the input. doReverseLookup asks for the
 * nearest postal code to a position. Both pass the request to WDTGeocoder's doLookup, and
 * parseResponse reads the JSON result array into WDTGeocoderLocation objects through
 * parseLocation. mGpsPosition carries state between the two steps: a reverse lookup stores the
 * queried position for the first parsed result, and a forward lookup resets it to the
 * Double.MAX_VALUE marker.
 */
package com.valteno.android.core.geocoder;

import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.location.WDTGeocoderLocation;
import com.valteno.android.utils.WDTStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDTGeoNamesGeocoder extends WDTGeocoder {

    /**
     * Bounds used to tell a real latitude in mGpsPosition from the Double.MAX_VALUE marker, which
     * lies outside them.
     */
    private static double maxLatitude = 90.0;
    private static double minLatitude = -90.0;

    private final String username = "YOUR_GEONAMES_USERNAME";
    private final String token = "YOUR_GEONAMES_TOKEN";

    public WDTGeoNamesGeocoder() {
        this.mGpsPosition = new WDTLatLng(Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public void doLookup(OkHttpClient inHttpClient, final String inLocationName, final WDTGeocoderCallback inCallback) {

        mGpsPosition = new WDTLatLng(Double.MAX_VALUE, Double.MAX_VALUE);
        String urlString = null;
        try {
            // inLocationName must not be null. Trimming comes before both the encoding and the
            // checks, so " 12345 " still counts as numeric.
            String inLocationNameTrimmed = inLocationName.trim();

            // The encoded text goes into one of three queries of up to 20 rows. The postal-code
            // and name searches are limited to a fixed list of countries and to populated places,
            // and the airport search matches the exact code with the airport feature code.
            String inLocationNameEncoded = URLEncoder.encode(inLocationNameTrimmed, "UTF-8");

            //Numeric postal code?
            if (WDTGeocoder.isNumeric(inLocationNameTrimmed)) {
                urlString = String.format("https://ws.geonames.net/postalCodeSearchJSON?maxRows=20&country=US&country=CA&country=PR&country=VI&country=GU&country=AW&country=BM&featureClass=P&placename=%s&username=%s&token=%s", inLocationNameEncoded, username, token);
            }

            //Search for airport code
            else if (WDTGeocoder.isUpperAlphaCode(inLocationNameTrimmed)) {
                urlString = String.format("https://ws.geonames.net/searchJSON?maxRows=20&name_equals=%s&featureCode=AIRP&username=%s&token=%s&style=FULL", inLocationNameEncoded, username, token);
            }

            //Perform name search
            else {
                urlString = String.format("https://ws.geonames.net/searchJSON?maxRows=20&q=%s&country=US&country=CA&country=PR&country=VI&country=GU&country=AW&country=BM&featureClass=P&username=%s&token=%s&style=FULL", inLocationNameEncoded, username, token);
            }
        } catch (UnsupportedEncodingException ignore) {
        }

        Request request = new Request.Builder()
                .url(urlString)
                .build();

        super.doLookup(inHttpClient, request, inCallback);
    }

    public void doReverseLookup(OkHttpClient inHttpClient, final WDTLatLng inPosition, final WDTGeocoderCallback inCallback) {

        mGpsPosition = inPosition;
        // Locale.US keeps a decimal point in %f whatever the device locale is, and maxRows=1 asks
        // only for the nearest postal code.
        String urlString = String.format(Locale.US, "https://ws.geonames.net/findNearbyPostalCodesJSON?maxRows=1&lat=%f&lng=%f&username=%s&token=%s", inPosition.latitude, inPosition.longitude, username, token);

        Request request = new Request.Builder()
                .url(urlString)
                .build();

        super.doLookup(inHttpClient, request, inCallback);
    }

    @Override
    protected List<WDTGeocoderLocation> parseResponse(Object inResponse) {

        // A null response gives an empty list. A response with neither array, or with malformed
        // JSON, gives null, so callers have to handle both cases.
        if (inResponse == null)
            return new ArrayList<>();

        String response = (String) inResponse;

        boolean filterByPopulation;
        JSONObject responseObject = null;
        JSONArray resultsArray = null;
        List<WDTGeocoderLocation> results = null;

        // A JSON error returns null, the same as a response with no result array; no partial list
        // is returned.
        try {
            responseObject = new JSONObject(response);
            if (responseObject != null) {
                // "geonames" is tried first, so a response that carries both arrays uses it.
                resultsArray = responseObject.optJSONArray("geonames");
                if (resultsArray == null) {
                    resultsArray = responseObject.optJSONArray("postalCodes");
                }

                if (resultsArray == null)
                    return null;
            }
            if (resultsArray != null) { //"geoname" => search json query, "postalcodes" => postalcode json query
                int len = resultsArray.length();
                results = new ArrayList<>(len);
                // The population filter applies only when there are several results, so a single
                // match with zero population is still kept.
                filterByPopulation = len > 1;

                WDTGeocoderLocation location;
                JSONObject currentObject;
                for (int i = 0; i < len; ++i) {
                    currentObject = resultsArray.getJSONObject(i);
                    // Entries for which parseLocation gives null are skipped. The i == 0 test
                    // below uses the response index, so if the first entry is dropped, no result
                    // takes mGpsPosition.
                    if ((location = parseLocation(currentObject, filterByPopulation)) != null) {

                        double latitude = mGpsPosition.latitude;
                        // Only the first result takes mGpsPosition, and only when it holds a
                        // position (not the Double.MAX_VALUE marker).
                        if (i == 0 && latitude <= maxLatitude && latitude >= minLatitude) {
                            location.setLatLng(mGpsPosition);
                        }

                        results.add(location);
                    }
                }
            }
        } catch (JSONException ignore) {
            return null;
        }

        return results;
    }

    /**
     * Builds one location or returns null. Coordinates come from "lat" and "lng", and the name is
     * the first non-empty one of toponymName, name and placeName.
     */
    private WDTGeocoderLocation parseLocation(JSONObject locationObject, boolean inFilterByPopulation) {
        WDTGeocoderLocation result;

        double lat = Double.valueOf(locationObject.optString("lat"));
        double lng = Double.valueOf(locationObject.optString("lng"));
        result = new WDTGeocoderLocation(new WDTLatLng(lat, lng));

        try {
            String name = locationObject.optString("toponymName");
            if (WDTStringUtils.isEmpty(name)) {
                name = locationObject.optString("name");
            }
            if (WDTStringUtils.isEmpty(name)) {
                name = locationObject.optString("placeName");
            }
            if (WDTStringUtils.isEmpty(name))
                return null;

            //Check population?
            //NOTE: Airports (key=fcodeName; val=airport) are exempt from the population check
            if (inFilterByPopulation && !locationObject.optString("fcodeName").equals("airport")) {
                // A missing population passes; only a value below 1 drops the entry.
                String population = locationObject.optString("population");
                if (!WDTStringUtils.isEmpty(population)) {
                    if (Integer.valueOf(population) < 1)
                        return null;
                }
            }

            String countryCode = locationObject.optString("countryCode");
            // US entries are labelled with the state code from adminCode1, such as "Austin, TX".
            // Other entries use countryName, then countryForCode, then the bare country code.
            if (countryCode.equals("US")) {
                String province = locationObject.optString("adminCode1");
                result.setName(String.format("%s, %s", name, province));
            } else {
                String country = locationObject.optString("countryName");
                if (WDTStringUtils.isEmpty(country))
                    country = countryForCode(countryCode);

                if (!WDTStringUtils.isEmpty(country)) {
                    result.setName(String.format("%s, %s", name, country));
                } else {
                    result.setName(String.format("%s, %s", name, countryCode));
                }
            }

            String zipCode = locationObject.optString("postalCode");
            // Without a postalCode field, the zip comes from alternateNames entries whose lang is
            // "post"; when several match, the last one wins.
            if (WDTStringUtils.isEmpty(zipCode)) {
                JSONArray alternateNames = locationObject.optJSONArray("alternateNames");
                if (alternateNames != null) {
                    JSONObject altObj;
                    for (int i = 0; i < alternateNames.length(); ++i) {
                        altObj = alternateNames.getJSONObject(i);
                        if (altObj.getString("lang").equals("post")) {
                            result.setZipCode(altObj.getString("name"));
                        }
                    }
                }
            } else {
                result.setZipCode(locationObject.getString("postalCode"));
            }

        } catch (JSONException ignore) {
        }

        // A JSON error inside the block above keeps the fields set so far. The result is returned
        // only when it has a non-empty name and coordinates that differ from Float.MAX_VALUE.
        if (result.getName().length() > 0 && result.getLatitude() != Float.MAX_VALUE && result.getLongitude() != Float.MAX_VALUE) {
            return result;
        }

        return null;
    }
}
