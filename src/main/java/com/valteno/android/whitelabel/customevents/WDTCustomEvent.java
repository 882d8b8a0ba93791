/*
 * Builds one custom map event from a server JSON object: its times, the alert type and that type's
 * owner, the event owner, display data, and a polygon outline with a bounding box. The constructor
 * reads the sections in a fixed order. At the first missing or unexpected section it throws a
 * plain Exception with a short message, so a caller gets either a fully parsed event or none.
 * Getters expose the parsed fields. equals and hashCode treat two events as the same by id, start,
 * expiry and event data type.
 */
package com.valteno.android.whitelabel.customevents;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.ArrayList;

public class WDTCustomEvent {
  private WDTDate created;
  private WDTDate expireTime;
  private WDTDate startTime;
  
  // alert type
  private String alertType;
  private String alertId;
  private String alertDescription;
  
  // alert owner
  private String alertOwner;
  private String alertOwnerId;
  
  // owner
  private String owner;
  private String ownerId;
  
  // event id
  private String eventId;
  
  // event data
  private String displayName;
  private String text;
  private String type;
  private String subject;
  private String colorString;

  private boolean hidden;
  
  // event geometry
  private WDTRegion bbox;
  private ArrayList<ArrayList<LatLng>> polygonCoords;
  
  

  /**
   * The required sections are alertType with its nested owner, owner, eventData and eventGeometry;
   * the time strings and plain string fields are read without a presence check here.
   */
  public WDTCustomEvent(JsonObject inJson) throws Exception {
    
    // set the created time
    this.created = WDTDate.dateWithFormatRFC3339(WDTGsonUtils.stringForKey(inJson,  "created"));
    
    // set the expire time
    this.expireTime = WDTDate.dateWithFormatRFC3339(WDTGsonUtils.stringForKey(inJson, "expireTime"));
    
    // set the start time
    this.startTime = WDTDate.dateWithFormatRFC3339(WDTGsonUtils.stringForKey(inJson, "startTime"));
    
    // set the event id
    this.eventId = WDTGsonUtils.stringForKey(inJson, "id");
    
    // alert type
    JsonObject json = WDTGsonUtils.objectForKey(inJson, "alertType");
    // alertJson is reused: first it holds the alertType object, then the owner object nested
    // inside it.
    JsonObject alertJson = json;
    if (alertJson == null) {
      throw(new Exception("alert type not set"));
    }
    this.alertType = WDTGsonUtils.stringForKey(alertJson, "type");
    this.alertId = WDTGsonUtils.stringForKey(alertJson, "id");
    this.alertDescription = WDTGsonUtils.stringForKey(alertJson, "description");
    
    // alert owner
    alertJson = WDTGsonUtils.objectForKey(alertJson, "owner");
    if (alertJson == null) {
      throw(new Exception("owner not set"));
    }
    this.alertOwner = WDTGsonUtils.stringForKey(alertJson, "owner");
    this.alertOwnerId = WDTGsonUtils.stringForKey(alertJson, "id");
    
    // owner
    json = WDTGsonUtils.objectForKey(inJson, "owner");
    if (json == null) {
      throw(new Exception("owner not set"));
    }
    this.owner = WDTGsonUtils.stringForKey(json, "owner");
    this.ownerId = WDTGsonUtils.stringForKey(json, "id");

    // event data
    json = WDTGsonUtils.objectForKey(inJson, "eventData");
    if (json == null) {
      throw(new Exception("event data not set"));
    }
    this.displayName = WDTGsonUtils.stringForKey(json, "display_name");
    this.text = WDTGsonUtils.stringForKey(json, "text");
    this.type = WDTGsonUtils.stringForKey(json, "type");
    this.subject = WDTGsonUtils.stringForKey(json, "subject");
    this.colorString = WDTGsonUtils.stringForKey(json, "color");

    // hidden comes from eventData, not from the top level.
    this.hidden = WDTGsonUtils.booleanValueForKey(json, "hidden");
    
    // geometry
    JsonObject geoJson = WDTGsonUtils.objectForKey(inJson,  "eventGeometry");
    if (geoJson == null) {
      throw (new Exception("event geometry not set"));
    }
    String geoType = WDTGsonUtils.stringForKey(geoJson, "geometryType");
    if (geoType == null) {
      throw (new Exception("geomoetry type not set"));
    }
    // POLYGON and CIRCLE share one path: both must carry a GeoJSON FeatureCollection whose first
    // feature has Polygon geometry, so a circle arrives as a polygon; any other geometryType
    // throws.
    if (geoType.equals("POLYGON") || geoType.equals("CIRCLE")) {
      geoJson = WDTGsonUtils.objectForKey(geoJson, "geoJSON");
      if (geoJson == null) {
        throw (new Exception("event geometry not set"));
      }
      geoType = WDTGsonUtils.stringForKey(geoJson, "type");
      if (geoType == null) {
        throw (new Exception("geojson type not set"));
      }
      if (geoType.equals("FeatureCollection") == false) {
        throw (new Exception("geojson type is not consistent"));
      }
      JsonArray jsonArray = WDTGsonUtils.arrayForKey(geoJson, "features");
      if (jsonArray == null) {
        throw (new Exception("features array not set"));
      }
      // Only the first feature is read; any later features are ignored.
      final JsonObject featureJson = WDTGsonUtils.objectFromArrayAtIndex(jsonArray, 0);
      if (featureJson == null) {
        throw (new Exception("feature at array index 0 not set"));
      }
      json = WDTGsonUtils.objectForKey(featureJson, "geometry");
      if (json == null) {
        throw (new Exception("geometry not set"));
      }
      geoType = WDTGsonUtils.stringForKey(json, "type");
      if (geoType == null) {
        throw (new Exception("geometry type not set"));
      }
      if (geoType.equals("Polygon") == false) {
        throw (new Exception("geometry type is not consistent"));
      }
      jsonArray = WDTGsonUtils.arrayForKey(json, "coordinates");
      if (jsonArray == null) {
        throw (new Exception("coordinates array not set"));
      }
      ArrayList<ArrayList<LatLng>> polys = new ArrayList<ArrayList<LatLng>>();
      // Each element of coordinates is one ring. GeoJSON positions are [longitude, latitude], so
      // index 1 becomes the latitude: [-97.5, 35.4] gives LatLng(35.4, -97.5). Rings that produce
      // no points are left out of polygonCoords.
      for (JsonElement jsonNode : jsonArray) {
        JsonArray coordinatesArray = jsonNode.getAsJsonArray();
        if (coordinatesArray != null) {
          ArrayList<LatLng> coordinates = new ArrayList<LatLng>();
          for (JsonElement element : coordinatesArray) {
            JsonArray coordinate = element.getAsJsonArray();
            if (coordinate != null) {
              LatLng latlng = new LatLng(coordinate.get(1).getAsDouble(), coordinate.get(0).getAsDouble());
              coordinates.add(latlng);
            }
          }
          if (coordinates.size() > 0) {
            polys.add(coordinates);
          }
        }
      }
      polygonCoords = polys;
      
      // properties
      json = WDTGsonUtils.objectForKey(featureJson, "properties");
      if (json == null) {
        throw (new Exception("properties dictionary not set"));
      }
      
      // The bounding box comes from the feature's properties.geometryMBR, which must be a Polygon,
      // not from the outline just parsed.
      json = WDTGsonUtils.objectForKey(json, "geometryMBR");
      if (json == null) {
        throw (new Exception("geometry MBR is not set"));
      }
      geoType = WDTGsonUtils.stringForKey(json, "type");
      if (geoType == null) {
        throw (new Exception("geometry mbr type is not set"));
      }
      if (geoType.equals("Polygon") == false) {
        throw (new Exception("geometry mbr "));
      }
      jsonArray = WDTGsonUtils.arrayForKey(json, "coordinates");
      // A region failure leaves bbox null while the parsed polygon is kept; this covers a missing
      // coordinates array and an MBR with more than one ring.
      try {
        bbox = new WDTRegion(jsonArray);
      } catch (Exception e) {
        // Ignore any region errors
      }
    } else {
      throw (new Exception("unsupported geometry type"));
    }
    
    
  }

  public WDTDate getCreated() {
    return created;
  }
  
  public WDTDate getExpireTime() {
    return expireTime;
  }
  
  public WDTDate getStartTime() {
    return startTime;
  }
  
  /**
   * The type from the alertType object, distinct from getType.
   */
  public String getAlertType() {
    return alertType;
  }

  public String getAlertId() {
    return alertId;
  }

  public String getAlertDescription() {
    return alertDescription;
  }
 
  public String getAlertOwner() {
    return alertOwner;
  }
  
  public String getAlertOwnerId() {
    return alertOwnerId;
  }

  public String getOwner() {
    return owner;
  }
  
  public String getOwnerId() {
    return ownerId;
  }
  
  public String getEventId() {
    return eventId;
  }
  
  public String getDisplayName() {
    return displayName;
  }
  
  public String getText() {
    return text;
  }
  
  /**
   * The type from eventData; this is the type that equals compares.
   */
  public String getType() {
    return type;
  }
  
  public String getSubject() {
    return subject;
  }

  public String getColorString() { return colorString; }

  public boolean isHidden() { return hidden; }

  /**
   * May be null when the MBR could not be turned into a region.
   */
  public WDTRegion getBbox() {
    return bbox;
  }
  
  /**
   * Returns the stored list itself, so changes made by a caller show in this event.
   */
  public ArrayList<ArrayList<LatLng>> getPolygonCoords() {
    return polygonCoords;
  }


  /**
   * Other fields such as text, owner or geometry play no part: two parses of one event with edited
   * text are equal if id, expiry, start and eventData type match. The exact class is required, so
   * a subclass instance never equals this type.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    WDTCustomEvent that = (WDTCustomEvent) o;

    if (eventId != null ? !eventId.equals(that.eventId) : that.eventId != null) return false;
    if (expireTime != null ? !expireTime.equals(that.expireTime) : that.expireTime != null) return false;
    if (startTime != null ? !startTime.equals(that.startTime) : that.startTime != null) return false;
    if (type != null ? !type.equals(that.type) : that.type != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields as equals with the usual 31 multiplier, so equal events always
    // get equal hash codes.
    int result = expireTime != null ? expireTime.hashCode() : 0;
    result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
    result = 31 * result + (eventId != null ? eventId.hashCode() : 0);
    result = 31 * result + (type != null ? type.hashCode() : 0);
    return result;
  }
}
