package com.valteno.android.location.xml;

import android.os.Parcel;
import android.os.Parcelable;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.utils.WDTStringUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Parcelable model of one cell journalist feed item. Only the date, title, link, description,
 * thumbnail URL, media URL, media size and image URL travel through a parcel. Author, location,
 * media type and the video flag stay at their defaults on the receiving side.
 */
public class WDTCellJournalistXmlItem extends WDTXmlItem {
    private String title;
    private String link;
    private String description;
    private WDTDate date;
    private String author;

    private WDTLatLng location;

    /**
     * Starts as an empty string rather than null, so getMediaType returns "" until setMediaType is
     * called.
     */
    private String mediaType = "";
    private String mediaThumbnailUrl;
    private String mediaUrl;
    private int mediaSize = 0;
    private String mediaUrlForImage;

    /**
     * Changed only through setMediaGroupVideoUrlSet. It is not copied by the copy constructor and
     * is not parcelled.
     */
    private boolean mediaGroupVideoUrlSet = false;

    static SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    static SimpleDateFormat legacyDateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.US);

    /**
     * Shared by all instances and assigned only in initialize(). setDate, the parcel constructor
     * and writeToParcel all dereference it, so each throws NullPointerException if initialize()
     * has not run in this process.
     */
    private static WDTDateFormatter dateFormatter;

    /**
     * A cell journalist xml model.
     */
    public WDTCellJournalistXmlItem() {
        super();
    }

    /**
     * A cell journalist xml model.
     *
     * @param inItem  model to copy data from
     */
    public WDTCellJournalistXmlItem(WDTCellJournalistXmlItem inItem) {
        super();

        // Copies only title, link, description and the media URL and size fields. Date, author,
        // location, media type and the video flag keep their field defaults. The strings are
        // shared references, which is harmless because String is immutable.
        title = inItem.title;
        link = inItem.link;
        description = inItem.description;

        mediaThumbnailUrl = inItem.mediaThumbnailUrl;
        mediaUrl = inItem.mediaUrl;
        mediaSize = inItem.mediaSize;
        mediaUrlForImage = inItem.mediaUrlForImage;
    }

    /**
     * A cell journalist xml model.
     *
     * @param inParcel  parcel to supply data from
     */
    public WDTCellJournalistXmlItem(Parcel inParcel) {
        // Values are read in exactly the order writeToParcel writes them, with the date first.
        // Reordering either side shifts every later value into the wrong field. The date text is
        // parsed back through the shared formatter, so initialize() must have run in the receiving
        // process too.
        super();

        // Read string data
        setDate(inParcel.readString());

        title = inParcel.readString();
        link = inParcel.readString();
        description = inParcel.readString();

        mediaThumbnailUrl = inParcel.readString();
        mediaUrl = inParcel.readString();
        mediaSize = inParcel.readInt();
        mediaUrlForImage = inParcel.readString();
    }

    /**
     * Initializes static date formatter for use by all instances.  Call before using any
     * instances of this class.
     */
    public static void initialize() {
        // Calling this again replaces the formatter for every instance. The pattern matches
        // rfc822DateFormat: day name, day, month name, year, time and zone offset.
        dateFormatter = new WDTDateFormatter(
                "EEE, dd MMM yyyy HH:mm:ss Z",
                null);
    }

    /**
     * Get author of this cell journalist item.
     *
     * @return author of this item
     * @see #setAuthor(String)
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Set author of this cell journalist item.
     *
     * @param inValue  author of this item
     * @see #getAuthor()
     */
    public void setAuthor(String inValue) {
        author = inValue;
    }

    /**
     * Get date and time of this item.
     *
     * @return date of this item
     */
    public WDTDate getDate() {
        return date;
    }

    /**
     * Get description of this cell journalist item.
     *
     * @return description of this item
     * @see #setDescription(String)
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set description of this cell journalist item.
     *
     * @param inValue  description of this item
     * @see #getDescription()
     */
    public void setDescription(String inValue) {
        description = inValue;
    }

    /**
     * Get link to this item.
     *
     * @return link to this item
     * @see #setLink(String)
     */
    public String getLink() {
        return link;
    }

    /**
     * Set link to this item.
     *
     * @param inValue  link to this item
     * @see #getLink()
     */
    public void setLink(String inValue) {
        link = inValue;
    }

    /**
     * Get location of this item.
     *
     * @return geographical location of this item
     */
    public WDTLatLng getLocation() {
        return location;
    }

    /**
     * Get title of this cell journalist item.
     *
     * @return title of this item
     * @see #setTitle(String)
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set title of this cell journalist item.
     *
     * @param inValue  title of this item
     * @see #getTitle()
     */
    public void setTitle(String inValue) {
        title = inValue;
    }

    /**
     * Get media size of the media attached to this cell journalist item.
     *
     * @return media size corresponding to this item's media
     * @see #setMediaSize(int)
     */
    public int getMediaSize() {
        return mediaSize;
    }

    /**
     * Set media size of the media attached to this cell journalist item.
     *
     * @param inValue  media size of this item's associated media
     * @see #getMediaSize()
     */
    public void setMediaSize(int inValue) {
        mediaSize = inValue;
    }

    /**
     * Get media thumbnail url of the media attached to this cell journalist item.
     *
     * @return media thumbnail url of this item's associated media
     * @see #setMediaThumbnailUrl(String)
     */
    public String getMediaThumbnailUrl() {
        return mediaThumbnailUrl;
    }

    /**
     * Set media thumbnail url of the media attached to this cell journalist item.
     *
     * @param inValue  media thumbnail url of this item's associated media
     * @see #getMediaThumbnailUrl()
     */
    public void setMediaThumbnailUrl(String inValue) {
        mediaThumbnailUrl = inValue;
    }

    /**
     * Get media type of the media attached to this cell journalist item.
     *
     * @return media type of associated media
     * @see #setMediaType(String)
     */
    public String getMediaType() {
        return mediaType;
    }

    /**
     * Set media type of the media attached to this cell journalist item.
     *
     * @param inValue  media type of associated media
     * @see #getMediaType()
     */
    public void setMediaType(String inValue) {
        mediaType = inValue;
    }

    /**
     * Get url of the media attached to this cell journalist item.
     *
     * @return url of this item's associated media
     * @see #setMediaUrl(String)
     */
    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * Set url of the media attached to this cell journalist item.
     *
     * @param inValue  url of this item's associated media
     * @see #getMediaUrl()
     */
    public void setMediaUrl(String inValue) {
        mediaUrl = inValue;
    }

    /**
     * Get url of the image attached to this cell journalist item.
     *
     * @return url of this item's associated image
     * @see #setMediaUrlForImage(String)
     */
    public String getMediaUrlForImage() {
        return mediaUrlForImage;
    }

    /**
     * Set url of the image attached to this cell journalist item.
     *
     * @param inValue  url of this item's associated image
     * @see #getMediaUrlForImage()
     */
    public void setMediaUrlForImage(String inValue) {
        mediaUrlForImage = inValue;
    }

    /**
     * Sets flag indicating this item's mediaUrl has been set to a video url.
     *
     * @param inValue  whether this item's mediaUrl has been set to a video url
     * @see #isMediaGroupVideoUrlSet()
     */
    public void setMediaGroupVideoUrlSet(boolean inValue) {
        mediaGroupVideoUrlSet = inValue;
    }

    /**
     * Returns true if this item's mediaUrl has been set to a video url.
     *
     * @return whether this item's mediaUrl has been set to a video url
     * @see #setMediaGroupVideoUrlSet(boolean)
     */
    public boolean isMediaGroupVideoUrlSet() {
        return mediaGroupVideoUrlSet;
    }

    /**
     * Set date and time of this cell journalist item.
     *
     * @param inString  date and time of this item
     * @see #getDate()
     */
    public void setDate(String inString) {
        // Requires initialize() to have been called first. The text is expected in the pattern set
        // there, which is the same form writeToParcel produces.
        date = dateFormatter.dateFromString(inString);
    }

    /**
     * Set geographical location of this cell journalist item.
     *
     * @param inStrLongitude  longitude of this item
     * @param inStrLatitude  latitude of this item
     */
    public void setLocation(String inStrLongitude, String inStrLatitude) {
        // Both strings must pass isValid, otherwise any existing location is left unchanged.
        // Longitude comes first in this method's arguments, while WDTLatLng receives latitude
        // first. Non-numeric text throws NumberFormatException.
        if (WDTStringUtils.isValid(inStrLongitude) && WDTStringUtils.isValid(inStrLatitude)) {
            double lon = Double.valueOf(inStrLongitude);
            double lat = Double.valueOf(inStrLatitude);

            location = new WDTLatLng(lat, lon);
        }
    }

    //**********************************************************************************************
    // IMPLEMENTATION METHODS
    //**********************************************************************************************

    // Parcelable.Creator
    static public final Parcelable.Creator<WDTCellJournalistXmlItem> CREATOR
            = new Parcelable.Creator<WDTCellJournalistXmlItem>() {
        // Android rebuilds instances through the static field named CREATOR, so that field must
        // keep its name. Creation goes through the parcel constructor.
        public WDTCellJournalistXmlItem createFromParcel(Parcel inParcel) {
            return createFromParcelItem(inParcel);
        }

        public WDTCellJournalistXmlItem[] newArray(int inSize) {
            return createItemArray(inSize);
        }

        protected WDTCellJournalistXmlItem createFromParcelItem(Parcel inParcel) {
            return new WDTCellJournalistXmlItem(inParcel);
        }

        protected WDTCellJournalistXmlItem[] createItemArray(int inSize) {
            return new WDTCellJournalistXmlItem[inSize];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel inDest, int inFlags) {
        // Written first to line up with the first read in the parcel constructor. The date is
        // flattened to text by the shared formatter, so this also requires initialize().
        inDest.writeString(dateFormatter.stringFromDate(date));

        inDest.writeString(title);
        inDest.writeString(link);
        inDest.writeString(description);

        inDest.writeString(mediaThumbnailUrl);
        inDest.writeString(mediaUrl);
        inDest.writeInt(mediaSize);
        inDest.writeString(mediaUrlForImage);
    }
}
