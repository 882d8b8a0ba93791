/*
 * Holds one feed entry: location and altitude, rating, text fields, published and updated dates,
 * an optional GeoRSS point, an author and a map of media links keyed by type. The no-argument
 * constructor calls reset, which leaves the author and the link map non-null so lookups work on a
 * fresh entry. The copy constructor copies the nested point and author and the map itself, while
 * the map's link objects, the dates and the location are shared by reference. isValid always
 * returns true here, and subclasses override it, for example by reading the description as JSON
 * through jsonFromDescription.
 */
package com.valteno.android.location.feeds.datamodel.atom;

import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.location.WDTTileHelper;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.util.HashMap;
import java.util.Map;

public class WDTAtomEntry {
    /**
     * JSON key that the subclass's isValid reads from the parsed description.
     */
    protected static final String KEY_HAS_PHOTO = "hasPhoto";
    protected WDTLatLng mLocation;
    protected double mAltitude;
    protected int mAvgRating;
    protected String mIdentifier;
    protected String mTitle;
    protected WDTDate mPublished;
    protected WDTDate mUpdated;
    protected String mContent;
    protected String mDescription;
    protected String mLink;
    protected WDTAtomEntryGeoRssPoint mGeoRssPoint;
    protected WDTAtomEntryAuthor mAuthor;

    /**
     * Keyed by link type, the same string getMediaLinkByType takes, such as "video".
     */
    protected Map<String, WDTAtomEntryLink> mMediaLinks;

    public WDTAtomEntry() {
        this.reset();
    }

    /**
     * A null point, author or link map in the source stays null in the copy rather than getting
     * the defaults reset would give.
     */
    public WDTAtomEntry(WDTAtomEntry inEntry) {
        mLocation = inEntry.mLocation;
        mAltitude = inEntry.mAltitude;
        mAvgRating = inEntry.mAvgRating;
        mIdentifier = inEntry.mIdentifier;
        mTitle = inEntry.mTitle;
        mPublished = inEntry.mPublished;
        mUpdated = inEntry.mUpdated;
        mContent = inEntry.mContent;
        mDescription = inEntry.mDescription;
        mLink = inEntry.mLink;
        if (inEntry.mGeoRssPoint != null) {
            mGeoRssPoint = new WDTAtomEntryGeoRssPoint(inEntry.mGeoRssPoint);
        }
        if (inEntry.mAuthor != null) {
            mAuthor = new WDTAtomEntryAuthor(inEntry.mAuthor);
        }
        if (inEntry.mMediaLinks != null) {
            // Only the map is new, so putting or removing links on the copy leaves the source
            // alone, but both still point at the same link objects.
            mMediaLinks = new HashMap<>(inEntry.mMediaLinks);
        }

    }

    /**
     * Builds the copy through the copy constructor instead of Object.clone, so subclasses override
     * this to keep their own type.
     */
    @Override
    public Object clone() {
        return new WDTAtomEntry(this);
    }

    //-- WDTAtomEntry
    public void reset() {
        mLocation = null;
        mAltitude = WDTTileHelper.INVALID_COORD;
        mAvgRating = 0;
        mIdentifier = null;
        mTitle = null;
        mPublished = null;
        mUpdated = null;
        mContent = null;
        mDescription = null;
        mLink = null;

        mGeoRssPoint = null;
        mAuthor = new WDTAtomEntryAuthor();
        mMediaLinks = new HashMap<>();
    }

    public boolean isValid() {
        boolean retried = true;

        return retried;
    }

    public boolean hasLocation() {
        // A zero latitude or zero longitude counts as no location, so a point on the equator or
        // the prime meridian reports false.
        return mLocation != null && mLocation.latitude != 0 && mLocation.longitude != 0;
    }

    /**
     * Returns the href of the link stored under inType, or null when inType is empty or has no
     * entry. For example, with a "video" link whose mHref is set, passing "video" returns that
     * href.
     */
    public String getMediaLinkByType(String inType) {
        String returnString = null;

        if (!WDTStringUtils.isEmpty(inType)) {
            WDTAtomEntryLink theLink = mMediaLinks.get(inType);
            returnString = (theLink != null) ? theLink.mHref : null;
        }

        return returnString;
    }

    /**
     * Returns the live map, so changes made by the caller change this entry.
     */
    public Map<String, WDTAtomEntryLink> getMediaLinks() {
        return mMediaLinks;
    }

    public int getAvgRating() {
        return mAvgRating;
    }

    public void setAvgRating(int inAvgRating) {
        mAvgRating = inAvgRating;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String inContent) {
        mContent = inContent;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String inDescription) {
        mDescription = inDescription;
    }

    public WDTAtomEntryGeoRssPoint getGeoRssPoint() {
        return mGeoRssPoint;
    }

    public void setGeoRssPoint(WDTAtomEntryGeoRssPoint inGeoRssPoint) {
        mGeoRssPoint = inGeoRssPoint;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String inId) {
        mIdentifier = inId;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String inLink) {
        mLink = inLink;
    }

    public WDTLatLng getLocation() {
        return mLocation;
    }

    /**
     * Same zero rule as hasLocation. If either value is zero the call does nothing and any earlier
     * location stays.
     */
    public void setLocation(double inLatitude, double inLongitude) {
        if (inLatitude != 0 && inLongitude != 0) {
            mLocation = new WDTLatLng(inLatitude, inLongitude);
        }
    }

    /**
     * Altitude is always stored. The coordinates are checked against INVALID_COORD rather than
     * zero, so a zero coordinate is stored here but hasLocation still reports false for it.
     */
    public void setPosition(double inLatitude, double inLongitude, double inAltitude) {
        mAltitude = inAltitude;
        if (inLatitude != WDTTileHelper.INVALID_COORD && inLongitude != WDTTileHelper.INVALID_COORD) {
            mLocation = new WDTLatLng(inLatitude, inLongitude);
        }
    }

    public WDTDate getPublished() {
        return mPublished;
    }

    public void setPublished(WDTDate inDate) {
        mPublished = inDate;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String inTitle) {
        mTitle = inTitle;
    }

    public WDTDate getUpdated() {
        return mUpdated;
    }

    public void setUpdated(WDTDate inDate) {
        mUpdated = inDate;
    }

    /**
     * Returns null when there is no description, and otherwise whatever
     * WDTGsonUtils.jsonObjectFromString gives for the text.
     */
    public JsonObject jsonFromDescription() {
        if (mDescription == null) {
            return null;
        }
        return WDTGsonUtils.jsonObjectFromString(mDescription);
    }

    public WDTAtomEntryAuthor getAuthor() {
        return mAuthor;
    }

    public void setAuthor(WDTAtomEntryAuthor inAuthor) {
        mAuthor = inAuthor;
    }
}
