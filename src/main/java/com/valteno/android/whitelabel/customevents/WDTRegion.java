/*
 * Holds a latitude-longitude bounding box computed from one GeoJSON ring of [longitude, latitude]
 * points.
 */
package com.valteno.android.whitelabel.customevents;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.valteno.android.utils.WDTGsonUtils;

public class WDTRegion {
  private LatLng northeast;
  private LatLng southwest;
  
  public WDTRegion(JsonArray inCoords) throws Exception {
    // Exactly one ring is accepted; zero or several rings throw the same "too many coords"
    // exception.
    if (inCoords.size() == 1) {
      
      final JsonArray jsonCoord = inCoords.get(0).getAsJsonArray();
      if (jsonCoord == null) {
        throw (new Exception("array not found"));
      }
      
      final int size = jsonCoord.size();
      // The first point seeds all four extremes, then the loop scans every point, the first
      // included. E.g. [10, 50], [12, 48], [11, 51] give northeast (51, 12) and southwest (48,
      // 10).
      final JsonArray latLon = jsonCoord.get(0).getAsJsonArray();
      double maxlat = latLon.get(1).getAsDouble();
      double maxlon = latLon.get(0).getAsDouble();
      double minlat = maxlat;
      double minlon = maxlon;
      for (int i=0; i < size; i++) {
        // Entries for which the helper returns null are skipped, and an empty ring already fails
        // when its first point is read above.
        final JsonArray coords = WDTGsonUtils.arrayFromArrayAtIndex(jsonCoord, i);
        if (coords != null) {
          double lon = coords.get(0).getAsDouble();
          double lat = coords.get(1).getAsDouble();
          if (lat > maxlat) {
            maxlat = lat;
          }
          if (lon < minlon) {
            minlon = lon;
          }
          if (lat < minlat) {
            minlat = lat;
          }
          if (lon > maxlon) {
            maxlon = lon;
          }
        }
      }
      northeast = new LatLng(maxlat, maxlon);
      southwest = new LatLng(minlat, minlon);
      
    } else {
      throw (new Exception("too many coords"));
    }
  }

  public LatLng getNortheast() {
    return northeast;
  }

  public LatLng getSouthwest() {
    return southwest;
  }
}
