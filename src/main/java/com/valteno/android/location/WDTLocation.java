package com.valteno.android.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.extras.WDTWeakObserver;
import com.valteno.android.core.location.WDTLocationInterface;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.location.feeds.location.WDTCustomAlertsFeed;
import com.valteno.android.location.feeds.location.WDTLightningFeed;
import com.valteno.android.location.feeds.location.WDTLocationAlertFeed;
import com.valteno.android.location.feeds.location.WDTMegaFeed;
import com.valteno.android.location.feeds.location.WDTStormReportFeed;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTJavaUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;

/**
 * A location with lazily created, observable weather feeds.
 */
public class WDTLocation extends Observable
                         implements Parcelable, WDTLocationInterface, Serializable {

    /**
     * Sentinel zip code set by the coordinate constructors. The JSON constructor takes its zip
     * code as given.
     */
    public static final String NO_ZIPCODE = "noZipCode";

    public static final String JSON_IDENTIFIER = "id";
    public static final String JSON_NAME = "name";
    public static final String JSON_TILE = "tileName";
    public static final String JSON_LATITUDE = "latitude";
    public static final String JSON_LONGITUDE = "longitude";
    public static final String JSON_ASSET_ID = "assetId";
    public static final String JSON_ZIPCODE = "zip";

    public static final String GEOCODE_FORMAT_NOZIP = "%s, %s";
    public static final String GEOCODE_FORMAT_WITHZIP = "%s, %s (%s)";

    private double latitude;
    private double longitude;

    private String name;
    private String tile;
    private String identifier;
    private String assetId;
    private String zipCode;

    private boolean isCurrent;

    private HashSet<String> activeAlertTypes = new HashSet<String>();

    private WDTMegaFeed forecastFeed;
    private WDTLocationAlertFeed alertFeed;
    private WDTLightningFeed lightningFeed;
    private WDTStormReportFeed stormReportFeed;
    private WDTCustomAlertsFeed customAlertsFeed;

    private WDTWeakObserver forecastObserver;
    private WDTWeakObserver alertObserver;
    private WDTWeakObserver lightningObserver;
    private WDTWeakObserver stormReportObserver;
    private WDTWeakObserver customAlertsObserver;

    /**
     * Create location with only latitude and longitude
     * @param inLat latitude for location marker
     * @param inLon longitude for location marker
     */
    public WDTLocation(final double inLat, final double inLon) {
        name = "";
        latitude = inLat;
        longitude = inLon;
        tile = WDTTileHelper.getTileForLocation(new WDTLatLng(inLat,inLon));
        identifier = "";
        assetId = null;
        isCurrent = false;
        zipCode = NO_ZIPCODE;
    }

    /**
     * Create location with Location.
     * @param inLocation location for location marker
     */
    public WDTLocation(final Location inLocation) {
        name = "";
        latitude = inLocation.getLatitude();
        longitude = inLocation.getLongitude();
        tile = WDTTileHelper.getTileForLocation(new WDTLatLng(latitude,longitude));
        identifier = "";
        assetId = null;
        isCurrent = false;
        zipCode = NO_ZIPCODE;
    }

    /**
     * Populate from a parcel
     * @param in Parcel containing information for location
     */
    private WDTLocation(final Parcel in){
        // The read order must match writeToParcel exactly, because a Parcel has no field names. A
        // change to one method must be made in the other.
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        tile = in.readString();
        identifier = in.readString();
        zipCode = in.readString();
        assetId = in.readString();
        // isCurrent travels as an int, 1 for true and 0 for false.
        isCurrent = in.readInt() == 1;
    }

    /**
     * Initialize object from JSON {@code inObj}
     * @param inObj object containing keys for identifier, name, assetId, tile, zip, latitude, and longitude
     */
    public WDTLocation(final JsonObject inObj) {

        name = WDTGsonUtils.stringForKey(inObj, JSON_NAME);
        identifier = WDTGsonUtils.stringForKey(inObj, JSON_IDENTIFIER);
        assetId = WDTGsonUtils.stringForKey(inObj, JSON_ASSET_ID);
        tile = WDTGsonUtils.stringForKey(inObj, JSON_TILE);
        zipCode = WDTGsonUtils.stringForKey(inObj, JSON_ZIPCODE);

        latitude = WDTGsonUtils.doubleValueForKey(inObj, JSON_LATITUDE);
        longitude = WDTGsonUtils.doubleValueForKey(inObj, JSON_LONGITUDE);

        // If latitude/longitude are missing, get from tile instead
        if(latitude == 0 && longitude == 0 && tile != null) {
            latitude = WDTTileHelper.getLatitudeForTile(tile);
            longitude = WDTTileHelper.getLongitudeForTile(tile);
        }

        // The identifier is not checked here, so a JSON identifier of "Moving Location" still
        // gives a static location, unlike setIdentifier.
        isCurrent = false; // when initializing from a map, location is never current
    }

    /**
     * Create location with latitude and longitude from {@code inLatLng}
     * @param inLatLng contains latitude and longitude for location marker
     */
    public WDTLocation(final WDTLatLng inLatLng) {
        name = "";
        latitude = inLatLng.latitude;
        longitude = inLatLng.longitude;
        tile = WDTTileHelper.getTileForLocation(inLatLng);
        identifier = "";
        assetId = null;
        isCurrent = false;
        zipCode = NO_ZIPCODE;
    }

    /**
     * Create unique copy of {@code inLocation}
     * @param inLocation location to copy settings from
     */
    public WDTLocation(final WDTLocation inLocation) {
        // With a null source every field keeps its default: null strings, 0,0 coordinates and not
        // current.
        if(inLocation != null) {
            name = inLocation.name;
            latitude = inLocation.latitude;
            longitude = inLocation.longitude;
            tile = inLocation.tile;
            identifier = inLocation.identifier;
            assetId = inLocation.assetId;
            isCurrent = inLocation.isCurrent;
            zipCode = inLocation.zipCode;
            // Feed objects are shared by reference with the source, but no observer is registered
            // for this copy, so feed updates notify only the source's observers. activeAlertTypes
            // is not copied.
            forecastFeed = inLocation.forecastFeed;
            alertFeed = inLocation.alertFeed;
            lightningFeed = inLocation.lightningFeed;
            stormReportFeed = inLocation.stormReportFeed;
            customAlertsFeed = inLocation.customAlertsFeed;
        }
    }

    /**
     * Create location an initial name, latitude and longitude
     * @param inName name for location
     * @param inLat latitude for location marker
     * @param inLon longitude for location marker
     */
    public WDTLocation(final String inName, final double inLat, final double inLon) {
        name = inName;
        latitude = inLat;
        longitude = inLon;
        tile = WDTTileHelper.getTileForLocation(new WDTLatLng(inLat, inLon));
        identifier = "";
        assetId = null;
        isCurrent = false;
        zipCode = NO_ZIPCODE;
    }

    /**
     * Create location with a name and a Location
     * @param inLocationName name for location
     * @param inLocation latitude and longitude
     */
    public WDTLocation(final String inLocationName, final Location inLocation) {
        name = inLocationName;
        latitude = inLocation.getLatitude();
        longitude = inLocation.getLongitude();
        // Uses the Location overload of the tile lookup; the other constructors pass a WDTLatLng.
        tile = WDTTileHelper.getTileForLocation(inLocation);
        identifier = "";
        assetId = null;
        isCurrent = false;
        zipCode = NO_ZIPCODE;
    }

    /**
     * Create location with a name and a {@link WDTLatLng}
     * @param inLocationName name for location
     * @param inLatLng latitude and longitude
     */
    public WDTLocation(final String inLocationName, final WDTLatLng inLatLng) {
        name = inLocationName;
        latitude = inLatLng.latitude;
        longitude = inLatLng.longitude;
        tile = WDTTileHelper.getTileForLocation(inLatLng);
        identifier = "";
        assetId = null;
        isCurrent = false;
        zipCode = NO_ZIPCODE;
    }

    /**
     * Generate location with [longitude, latitude] from {@code inArray}.
     * @param inArray array containing two entries: [longitude, latitude]
     */
    @SuppressWarnings("unused")
    public WDTLocation(final ArrayList<String> inArray) {

        // Entries are in [longitude, latitude] order, so ["-97.5", "35.4"] gives latitude 35.4. A
        // list with fewer than two entries, or a non-numeric entry, throws.
        double lon = Double.parseDouble(inArray.get(0)) ;
        double lat = Double.parseDouble(inArray.get(1));

        name = "";
        latitude = lat;
        longitude = lon;
        tile = WDTTileHelper.getTileForLocation(new WDTLatLng(lat, lon));
        identifier = "";
        assetId = null;
        isCurrent = false;
        zipCode = NO_ZIPCODE;
    }


    /**
     * Check if {@code inLocation} has valid latitude, longitude, and name.
     * @param inLocation location object to validate
     * @return {@code true} if location is valid
     */
    public static boolean isValidLocation(final WDTLocation inLocation) {

        boolean hasValidLocation = false;

        if(inLocation != null) {

            final double latAbsVal = Math.abs(inLocation.latitude);
            final double lonAbsValue = Math.abs(inLocation.longitude);

            // NaN coordinates fail every comparison and are rejected. An empty name passes; only a
            // null name fails.
            if(inLocation != null && inLocation.name != null &&
                    (0.0 <= latAbsVal && latAbsVal <= 90.0) &&
                    (0.0 <= lonAbsValue && lonAbsValue <= 180.0)) {
                hasValidLocation = true;
            }
        }

        return hasValidLocation;
    }

    /**
     * Create a map with location settings. {@code inLocation} will be serialized by the
     * {@code WDTLocationSerializer}, and the resulting JSON string will be deserialized and
     * placed in a new map.
     * @param inLocation location whose settings will be added to the map
     * @return map with location settings
     */
    public static HashMap<String, Object> mapForLocation(final WDTLocation inLocation) {
        // The map holds only what the serializer writes, with values as parsed back from JSON.
        final JsonObject json = WDTLocationSerializer.serialize(inLocation);
        return WDTGsonUtils.mapFromJson(json);
    }

    /**
     * Iterate location's alert feed items and add unexpired alert type as strings to
     * active alert type hashset.
     */
    private void refreshActiveAlertTypes() {

        if(alertFeed != null) {
            // The set is rebuilt from scratch on each call. With no alert feed it is left
            // unchanged rather than cleared.
            activeAlertTypes.clear();

            final List<WDTAlert> alerts = alertFeed.getFeedItems();

            if(alerts != null && alerts.size() > 0) {

                String alertType;

                for(final WDTAlert alert : alerts) {

                    // An alert whose expiration equals the current instant is already inactive,
                    // because after() is strict. Duplicate types collapse into one entry.
                    if(alert.expirationDate().after(WDTDate.now())) {
                        alertType = alert.type();
                        activeAlertTypes.add(alertType);
                    }
                }
            }
        }
    }

    public HashSet<String> getActiveAlertTypes() {
        // Returns the live set, so callers see it change on each alert update.
        return activeAlertTypes;
    }

    /**
     * Get location's latitude.
     *
     * @return latitude
     */
    @Override
    public double getLatitude() {
        return latitude;
    }

    /**
     * Get location's longitude.
     *
     * @return longitude
     */
    @Override
    public double getLongitude() {
        return longitude;
    }

    /**
     * Get latitude and longitude position.
     *
     * @return latitude and longitude
     */
    @Override
    public WDTLatLng getLatLng() {
        // A new object on each call, so changing it does not move this location.
        return new WDTLatLng(this.getLatitude(), this.getLongitude());
    }

    /**
     * Set location position
     * @param inPosition new latitude and longitude for location
     */
    @Override
    public void setLatLng(final WDTLatLng inPosition) {

        this.latitude = inPosition.latitude;
        this.longitude = inPosition.longitude;

        final String newTile = WDTTileHelper.getTileForLocation(inPosition);
        // Coordinates always change, but feeds are moved only when the tile changes, so a move
        // inside the same tile leaves every feed at its old position.
        if(tile == null || !tile.equals(newTile)) {
            tile = WDTTileHelper.getTileForLocation(inPosition);

            if(forecastFeed != null) {
                forecastFeed.setLocation(inPosition);
            }

            if(alertFeed != null) {
                alertFeed.setTile(tile);
                alertFeed.setLocation(inPosition);
            }

            if(stormReportFeed != null) {
                stormReportFeed.setLocation(inPosition);
            }

            if(lightningFeed != null) {
                lightningFeed.setLocation(inPosition);
            }

            if(customAlertsFeed != null) {
                customAlertsFeed.setLocation(inPosition);
            }
        }
    }

    /**
     * Set location name.
     * @param inName name to use when displaying location
     */
    @Override
    public void setName(final String inName) {
        name = inName;
    }

    /**
     * Get location name.
     *
     * @return name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * If the location name contains a state abbreviation, return a speakable version.
     * @return speakable location name, else the name itself | null if the name is null
     */
    public String getSpeakableName() {
        String nameSpeak = null;

        if(name != null) {
            final String[] nameComponents = name.split(",");

            // Checking name for the format: [city, state]
            if(nameComponents.length == 2) {
                // Spaces are removed so " TX" is two characters long.
                final String stateCode = nameComponents[1].replace(" ", "");
                if(stateCode.length() == 2) {
                    final String stateName = WDTResourceUtils.getStringByName("state_" + stateCode);

                    // An empty lookup, or one that gives the code itself, did not succeed.
                    if(WDTStringUtils.isValid(stateName) && !stateCode.equals(stateName)) {
                        nameSpeak = String.format("%s %s", nameComponents[0], stateName);
                    }
                }
            }
            if(nameSpeak == null) {
                nameSpeak = name;
            }
        }

        return nameSpeak;
    }

    /**
     * Get tile for this location.
     * @return tile
     */
    public String getTile() {
        return tile;
    }

    /**
     * Set location server identifier
     * @param inIdentifier server identifier for location
     */
    public void setIdentifier(final String inIdentifier) {
        // isCurrent follows the identifier. Any value other than "Moving Location" clears it.
        identifier = inIdentifier;
        isCurrent = "Moving Location".equals(identifier);
    }

    /**
     * Get server identifier for this location.
     * @return identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Set location asset identifier
     * @param inAssetId identifier for location asset
     */
    public void setAssetId(final String inAssetId) { assetId = inAssetId; }

    /**
     * Get asset identifier for this location.
     * @return asset id
     */
    public String getAssetId(){ return assetId; }

    /**
     * Set location zip code
     * @param inZipCode new zip code for location
     */
    public void setZipCode(final String inZipCode) {
        zipCode = inZipCode;
    }

    /**
     * Get zip code for this location.
     * @return zip code
     */
    public String getZipCode() {
        return zipCode;
    }

    /**
     * Add as current location
     */
    public void setIsCurrent() {
        isCurrent = true;
        // Sets the same identifier that setIdentifier tests for, so the two flags stay in step.
        identifier = "Moving Location";
    }

    /**
     * Return true if location is for current position.
     * @return true if current
     */
    public boolean isCurrentLocation() {
        return isCurrent;
    }


    /**
     * Return true if location is a static location.
     * @return true if not current
     */
    public boolean isStaticLocation() {
        return !isCurrent;
    }

    /**
     * Is location configured as an asset.
     * @return true if location configured as an asset.
     */
    public boolean isAsset() {
        return WDTStringUtils.isValid(assetId);
    }

    /**
     * Return forecast megaFeed assigned to location. Starts refreshing feed if it has not
     * been initialized.
     * @return feed loaded with location megaFeed items
     */
    public WDTMegaFeed getForecastFeed() {
        // Only the first call creates the feed and forces a refresh. Later calls return it without
        // refreshing.
        if(forecastFeed == null) {
            ensureForecastFeed();
            forecastFeed.refresh(true);
        }
        return forecastFeed;
    }

    /**
     * Return lightning strike feed for location. Starts refreshing if feed not yet initialized.
     * @return feed loaded with lightning strike items
     */
    public WDTLightningFeed getLightningFeed() {
        if(lightningFeed == null) {
            ensureLightningFeed();
            lightningFeed.refresh(true);
        }
        return lightningFeed;
    }

    /**
     * Return custom alerts feed for location. Starts refreshing if feed not yet initialized.
     * @return feed loaded with custom alert items
     */
    public WDTCustomAlertsFeed getCustomAlertsFeed() {
        if(customAlertsFeed == null) {
            ensureCustomAlertsFeed();
            customAlertsFeed.refresh(true);
        }
        return customAlertsFeed;
    }

    /**
     * Return feed for storm reports. Starts refreshing if feed not yet initialized.
     * @return feed loaded with storm report items
     */
    public WDTStormReportFeed getStormReportFeed() {
        if(stormReportFeed == null) {
            ensureStormReportFeed();
            stormReportFeed.refresh(true);
        }
        return stormReportFeed;
    }

    /**
     * Return location alert feed. Starts refreshing if feed not yet initialized.
     * @return feed loaded with alert items
     */
    public WDTLocationAlertFeed getAlertFeed() {
        if(alertFeed == null) {
            ensureAlertFeed();
            alertFeed.refresh(true);
        }
        return alertFeed;
    }

    /**
     * Return alert feed items.
     * @return alert objects for location
     */
    public List<WDTAlert> getAlerts() {
        if(alertFeed != null) {
            return alertFeed.getFeedItems();
        }
        return null;
    }

    /**
     * Refresh all initialized location feeds
     */
    public void refreshFeeds() {
        // Feeds that were never requested are not created here, and a non-forced refresh is used.
        if(forecastFeed != null) {
            forecastFeed.refresh(false);
        }
        if(alertFeed != null) {
            alertFeed.refresh(false);
        }
        if(lightningFeed != null) {
            lightningFeed.refresh(false);
        }
        if(stormReportFeed != null) {
            stormReportFeed.refresh(false);
        }
        if(customAlertsFeed != null) {
            customAlertsFeed.refresh(false);
        }
    }

    /***************************************************************
     * Feed creation/initialization
     *
     ***************************************************************/

    /**
     * Create megaFeed and start observing, if not already created.
     */
    private void ensureForecastFeed(){
        if(forecastFeed == null){
            forecastFeed = new WDTMegaFeed(getLatLng());
            // Ten minutes: 10 × 60,000 = 600,000 ms. The alert, lightning and custom alert feeds
            // use one minute, and storm reports use five.
            forecastFeed.setRefreshInterval(WDTDate.MILLIS_PER_MINUTE * 10L);
            // The observer is stored in a field so it stays reachable for as long as this location
            // does.
            forecastObserver = new WDTWeakObserver(this);
            forecastObserver.observe(forecastFeed, new WDTWeakObserver.WDTObserverCallback() {
                @Override
                public void onValueChanged(Observable observable, Object data) {
                    // Observable ignores notifyObservers unless setChanged was called first.
                    WDTLocation.this.setChanged();
                    // The EnumFeed value tells observers which feed changed.
                    notifyObservers(EnumFeed.MEGAFEED);
                }
            });
        }
    }

    /**
     * Create alert feed and start observing, if not already created.
     */
    private void ensureAlertFeed(){
        if(alertFeed == null){
            alertFeed = new WDTLocationAlertFeed(getLatLng());
            alertFeed.setRefreshInterval(WDTDate.MILLIS_PER_MINUTE);
            alertFeed.setTile(getTile());
            alertObserver = new WDTWeakObserver(this);
            alertObserver.observe(alertFeed, new WDTWeakObserver.WDTObserverCallback() {
                @Override
                public void onValueChanged(Observable observable, Object data) {
                    // The alert types are rebuilt before observers are notified, so they read the
                    // updated set.
                    refreshActiveAlertTypes();
                    WDTLocation.this.setChanged();
                    notifyObservers(EnumFeed.ALERT);
                }
            });
        }
    }

    /**
     * Create lightning feed and start observing, if not already created.
     */
    private void ensureLightningFeed(){
        if(lightningFeed == null){
            lightningFeed = new WDTLightningFeed(getLatLng());
            lightningFeed.setRefreshInterval(WDTDate.MILLIS_PER_MINUTE);
            // The identifier is read once, when the feed is created. A later setIdentifier does
            // not reach this feed.
            lightningFeed.setLocationId(identifier);
            lightningObserver = new WDTWeakObserver(this);
            lightningObserver.observe(lightningFeed, new WDTWeakObserver.WDTObserverCallback() {
                @Override
                public void onValueChanged(Observable observable, Object data) {
                    WDTLocation.this.setChanged();
                    notifyObservers(EnumFeed.LIGHTNING);
                }
            });
        }
    }

    /**
     * Create storm report feed and start observing, if not already created.
     */
    private void ensureStormReportFeed(){
        if(stormReportFeed == null){
            stormReportFeed = new WDTStormReportFeed(getLatLng());
            stormReportFeed.setRefreshInterval(WDTDate.MILLIS_PER_MINUTE * 5L);
            stormReportObserver = new WDTWeakObserver(this);
            stormReportObserver.observe(stormReportFeed, new WDTWeakObserver.WDTObserverCallback() {
                @Override
                public void onValueChanged(Observable observable, Object data) {
                    WDTLocation.this.setChanged();
                    notifyObservers(EnumFeed.STORM_REPORT);
                }
            });
        }
    }

    /**
     * Create custom alerts feed and start observing, if not already created.
     */
    private void ensureCustomAlertsFeed(){
        if(customAlertsFeed == null){
            customAlertsFeed = new WDTCustomAlertsFeed((getLatLng()));
            customAlertsFeed.setRefreshInterval(WDTDate.MILLIS_PER_MINUTE);
            // The identifier is read once, when the feed is created. A later setIdentifier does
            // not reach this feed.
            customAlertsFeed.setLocationId(identifier);
            customAlertsObserver = new WDTWeakObserver(this);
            customAlertsObserver.observe(customAlertsFeed, new WDTWeakObserver.WDTObserverCallback() {
                @Override
                public void onValueChanged(Observable observable, Object data) {
                    WDTLocation.this.setChanged();
                    notifyObservers(EnumFeed.CUSTOM_ALERTS);
                    WDTLocation.this.setChanged();
                    notifyObservers(EnumFeed.HEAVY_RAIN);
                    WDTLocation.this.setChanged();
                    notifyObservers(EnumFeed.TROPICAL_THREAT);
                }
            });
        }
    }


    /***************************************************************
     * Parcelable implementation
     *
     ***************************************************************/

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<WDTLocation> CREATOR
            = new Parcelable.Creator<WDTLocation>() {
        // Android requires a public static field named CREATOR to rebuild Parcelable objects.
        public WDTLocation createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        public WDTLocation[] newArray(int size) {
            return createArray(size);
        }

        public WDTLocation parseParcel(Parcel in){return new WDTLocation(in);}

        public WDTLocation[] createArray(int size){return new WDTLocation[size];}
    };

    /**
     * Return zero, no objects need to be described.
     * @return zero, no objects need to be described.
     */
    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Write important variables to parcel
     * @param out parcel to write contents to
     * @param flags no bitmask flags currently supported
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here is the read order used by the Parcel constructor.
        out.writeString(name);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(tile);
        out.writeString(identifier);
        out.writeString(zipCode);
        out.writeString(assetId);
        out.writeInt(isCurrent ? 1 : 0);
    }

    @Override
    public boolean equals(final Object inObject) {

        // Two locations are equal when both are current, or when both identifiers are valid and
        // equal. Static locations without a server identifier (the coordinate constructors set
        // "") are equal when name and coordinates are.
        return WDTJavaUtils.genericEquals(this, inObject, WDTLocation.class, new WDTJavaUtils.WDTEqualsCallback() {

            @Override
            public boolean equalsObject(Object inObject) {

                final WDTLocation otherLocation = (WDTLocation)inObject;
                final boolean isEqualCurrent = isCurrent && otherLocation.isCurrent;
                final boolean identifiersValid = WDTStringUtils.isValid(identifier) && WDTStringUtils.isValid(otherLocation.identifier);
                boolean isEqualIdentifier = identifiersValid && identifier.equals(otherLocation.identifier);
                boolean isEqualUnsynced = !WDTStringUtils.isValid(identifier) && !WDTStringUtils.isValid(otherLocation.identifier) &&
                        !isCurrent && !otherLocation.isCurrent &&
                        latitude == otherLocation.latitude && longitude == otherLocation.longitude &&
                        (name == null ? otherLocation.name == null : name.equals(otherLocation.name));

                return isEqualCurrent || isEqualIdentifier || isEqualUnsynced;
            }
        });
    }

    @Override
    public int hashCode() {
        // Consistent with equals: current locations share one value, synced locations hash by
        // identifier, and unsynced locations hash by name.
        if(isCurrent) {
            return "Moving Location".hashCode();
        }
        if(WDTStringUtils.isValid(identifier)) {
            return identifier.hashCode();
        }
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        final String cur = isCurrent ? "yes" : "no";
        // %.02f rounds to two decimals, so 35.4676 prints as 35.47.
        return String.format(
                "WDTLocation, name = %s, location = %.02f,%.02f, identifier = %s, assetId = %s, currentLocation - %s",
                name, latitude, longitude, identifier, assetId, cur
        );
    }

    /**
     * Passed as notification data so observers can tell which feed changed.
     */
    public enum EnumFeed {
        MEGAFEED,
        ALERT,
        LIGHTNING,
        STORM_REPORT,
        CUSTOM_ALERTS,
        HEAVY_RAIN,
        TROPICAL_THREAT
    }
}
