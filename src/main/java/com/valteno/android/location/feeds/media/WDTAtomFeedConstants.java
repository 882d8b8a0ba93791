/*
 * String keys for the namespaces, element names and attribute names that the feed parsers match,
 * plus two media kind values. Several names repeat across namespaces, so a tag is identified by
 * its name together with the namespace it is paired with.
 */
package com.valteno.android.location.feeds.media;

/**
 * Constants used in ATOM and YAHOO feeds.
 */
public class WDTAtomFeedConstants {
    public static final String NAMESPACE_ATOM = "http://www.w3.org/2005/Atom";
    /**
     * Null, unlike the other namespace constants, which are URI strings.
     */
    public static final String NAMESPACE_DEFAULT = null;
    public static final String NAMESPACE_GEORSS = "http://www.georss.org/georss";
    public static final String NAMESPACE_YAHOO = "http://search.yahoo.com/mrss/";

    public static final String TAG_ENTRY = "entry";
    public static final String TAG_RSS = "rss";
    public static final String TAG_CHANNEL = "channel";
    public static final String TAG_ITEM = "item";
    public static final String TAG_LOCATION = "location";
    public static final String TAG_TITLE = "title";
    public static final String TAG_DESCRIPTION = "description";
    public static final String TAG_LINK = "link";
    public static final String TAG_PUB_DATE = "pubDate";
    public static final String TAG_MEDIA_GROUP = "group";
    /**
     * Same text as TAG_CONTENT; the two differ only in the namespace each is used with.
     */
    public static final String TAG_MEDIA_CONTENT = "content";
    public static final String TAG_MEDIA_THUMBNAIL = "thumbnail";
    /**
     * Same text as TAG_DESCRIPTION; WDTAtomFeed matches it in NAMESPACE_YAHOO.
     */
    public static final String TAG_MEDIA_DESCRIPTION = "description";
    public final static String TAG_URI = "uri";
    public final static String TAG_ID = "id";
    public final static String TAG_AUTHOR = "author";
    public final static String TAG_NAME = "name";
    public final static String TAG_PUBLISHED = "published";
    public final static String TAG_UPDATED = "updated";
    public final static String TAG_CONTENT = "content";
    public final static String TAG_GEORSS_POINT = "point";

    /**
     * Root element name; WDTAtomFeed expects feed in NAMESPACE_ATOM, with entry children in the
     * same namespace.
     */
    public final static String TAG_FEED = "feed";

    /**
     * Attribute names read from the opening entry tag, not from child elements.
     */
    public final static String ATTR_AVGRATING = "avgrating";
    public final static String ATTR_LATITUDE = "latitude";
    public final static String ATTR_LONGITUDE = "longitude";
    public final static String ATTR_ALTITUDE = "altitude";
    public static final String ATTR_URL = "url";
    public static final String ATTR_REL = "rel";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_HREF = "href";
    public static final String ATTR_HEIGHT = "height";
    public static final String ATTR_WIDTH = "width";
    public static final String ATTR_LENGTH = "length";
    public static final String ATTR_MEDIUM = "medium";

    /**
     * Same text as ATTR_HREF.
     */
    public static final String TAG_HREF = "href";

    public static final String MEDIUM_IMAGE = "image";
    public static final String MEDIUM_VIDEO = "video";
}
