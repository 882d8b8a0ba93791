/*
 * Turns a Cell Journalist feed read by an XmlPullParser into a list of WDTAtomEntry objects, and
 * accepts two layouts: an RSS layout (rss, channel, item) and an Atom-style layout (feed, entry).
 * parseFeed picks the layout from the root tag's name. Each container loop walks its child start
 * tags and hands known names to small helpers, which fill one fresh WDTCellJournalistItem; it
 * skips every other child. Each helper starts with require on its own start tag and leaves the
 * parser on its end tag, so the caller's loop resumes at the next sibling. A parse error inside
 * one item or entry is logged and that item becomes null, and the container loops leave it out.
 */
package com.valteno.android.location.xml;

import android.util.Log;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntry;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntryAuthor;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntryGeoRssPoint;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntryLink;
import com.valteno.android.location.feeds.datamodel.atom.WDTCellJournalistItem;
import com.valteno.android.location.feeds.media.WDTAtomFeedConstants;
import com.valteno.android.utils.WDTStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for Cell Journalist feeds.
 *
 */
public class WDTCellJournalistXmlParser extends WDTXmlParser {

    /**
     * All parsing state lives in the XmlPullParser passed to each call, so the listener given to
     * the base class is the only thing this constructor keeps.
     */
    public WDTCellJournalistXmlParser(WDTXmlParserListener inListener) {
        super(inListener);
    }

    //**********************************************************************************************
    // INHERITED
    //**********************************************************************************************

    @Override
    protected List<WDTAtomEntry> parseFeed(XmlPullParser inParser)
            throws XmlPullParserException, IOException {
        // Stays null when the root is neither rss nor feed, so a root such as "channel" yields
        // null rather than an empty list.
        List<WDTAtomEntry> resultEntries = null;
        String tag = inParser.getName();
        if ("rss".equals(tag)) {
            resultEntries = parseNewFeed(inParser);
        } else if ("feed".equals(tag)) {
            resultEntries = parseOldFeed(inParser);
        }
        return resultEntries;
    }

    //**********************************************************************************************
    // FEED PARSING
    //**********************************************************************************************

    protected List<WDTAtomEntry> parseNewFeed(XmlPullParser inParser)
            throws XmlPullParserException, IOException {
        // Stays null unless a channel child appears. If several channels appear, each call
        // overwrites the result, so only the last channel's items are returned.
        List<WDTAtomEntry> resultEntries = null;
        inParser.require(XmlPullParser.START_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "rss");
        // The END_TAG that ends this loop is the rss element's own end tag: each nested element is
        // consumed whole by parseChannel or skipTag, and text or other events fall through the
        // continue.
        while (inParser.next() != XmlPullParser.END_TAG) {
            if (inParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = inParser.getName();
            if ("channel".equals(tagName)) {
                resultEntries = parseChannel(inParser);
            } else {
                skipTag(inParser);
            }
        }
        return resultEntries;
    }

    protected List<WDTAtomEntry> parseOldFeed(XmlPullParser inParser)
            throws XmlPullParserException, IOException {
        // Unlike parseNewFeed, this list is created up front, so a feed with no entries returns an
        // empty list rather than null.
        List<WDTAtomEntry> resultEntries = new ArrayList<WDTAtomEntry>();
        inParser.require(XmlPullParser.START_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "feed");
        while (inParser.next() != XmlPullParser.END_TAG) {
            if (inParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = inParser.getName();
            if ("entry".equals(tagName)) {
                // parseEntry returns null when the entry failed to parse, and such entries are not
                // added.
                WDTAtomEntry entry = parseEntry(inParser);
                if (entry != null) {
                    resultEntries.add(entry);
                }
            }
            else {
                skipTag(inParser);
            }
        }
        return resultEntries;
    }

    //**********************************************************************************************
    // FEED PARSING
    //**********************************************************************************************

    private List<WDTAtomEntry> parseChannel(XmlPullParser inParser)
            throws XmlPullParserException, IOException {
        // Collects every parsed item in document order; items that came back null are dropped
        // below.
        List<WDTAtomEntry> resultEntries = new ArrayList<WDTAtomEntry>();

        inParser.require(XmlPullParser.START_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "channel");
        while (inParser.next() != XmlPullParser.END_TAG) {
            if (inParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = inParser.getName();
            if ("item".equals(tagName)) {
                WDTAtomEntry entry = parseItem(inParser);
                if (entry != null) {
                    resultEntries.add(entry);
                }
            }
            else {
                skipTag(inParser);
            }
        }
        return resultEntries;
    }

    //**********************************************************************************************
    // MODEL PARSING
    //**********************************************************************************************

    private WDTAtomEntry parseItem(XmlPullParser inParser)
            throws XmlPullParserException, IOException {
        // require throws XmlPullParserException if the parser is not on an item start tag; that
        // exception is thrown here, outside the try, so it reaches the caller.
        inParser.require(XmlPullParser.START_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "item");
        // One new item per call; any field whose tag is absent keeps the item's own default.
        WDTCellJournalistItem item = new WDTCellJournalistItem();

        try {
            while (inParser.next() != XmlPullParser.END_TAG) {
                if (inParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                // Dispatch matches on the local name only. Any namespace check is left to the
                // require and parseTag calls inside each helper.
                String tagName = inParser.getName();
                if ("author".equals(tagName)) {
                    parseAuthor(inParser, item);
                }
                else if ("description".equals(tagName)) {
                    parseDescription(inParser, item);
                }
                else if ("point".equals(tagName)) {
                    parsePoint(inParser, item);
                }
                else if ("location".equals(tagName)) {
                    parseLocation(inParser, item);
                }
		        else if ("description".equals(tagName)) {
		            parseMediaDescription(inParser, item);
		        }
		        else if ("thumbnail".equals(tagName)) {
		            // thumbnail and content both go through parseMediaLink, which requires the
		            // Media RSS namespace. So in this RSS layout "content" means a media link,
		            // while parseEntry treats "content" as text.
		            parseThumbnail(inParser, item);
		        }
		        else if ("content".equals(tagName)) {
		            parseMediaContent(inParser, item);
		        }
	            else if ("pubDate".equals(tagName)) {
		            // pubDate is read as RFC 822, while Atom published and updated values are read
		            // as RFC 3339 in the helpers below.
		            parsePubDate(inParser, item);
		        }
                else if ("title".equals(tagName)) {
                    parseTitle(inParser, item);
                }
                else {
                    skipTag(inParser);
                }
            }
        }
        catch (XmlPullParserException e) {
            // The failure is logged and the item is discarded, but execution still reaches the
            // skipToTagEnd and require below, so the parser is realigned before the caller
            // continues with the next sibling.
            Log.e("WDTXmlParser", e.toString());
            item = null;
        }
        catch (IOException e) {
            Log.e("WDTXmlParser", e.toString());
            item = null;
        }

        // Runs on both the normal and the error path, so the require that follows can confirm the
        // parser sits on this item's END_TAG. If it does not, require throws out of this method.
        skipToTagEnd(inParser);
        inParser.require(XmlPullParser.END_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "item");

        return item;
    }

    private WDTAtomEntry parseEntry(XmlPullParser inParser)
            throws XmlPullParserException, IOException {
        // require throws if the parser is not on an entry start tag.
        inParser.require(XmlPullParser.START_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "entry");
        WDTCellJournalistItem item = new WDTCellJournalistItem();

        // Extract non-atom feed location
        String latitudeStr = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT,
                "latitude");
        // Attributes can only be read while the parser is on the start tag, so location and rating
        // are taken here, before the child loop moves the parser on.
        String longitudeStr = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT,
                "longitude");
		// Both attributes must pass isValid. The parse calls sit outside the try below, and that
		// try catches only XmlPullParserException and IOException, so a NumberFormatException from
		// a value such as "abc" leaves parseEntry.
		if (WDTStringUtils.isValid(latitudeStr) && WDTStringUtils.isValid(longitudeStr)) {
			double latitude = Double.parseDouble(latitudeStr);
			double longitude = Double.parseDouble(longitudeStr);
			// A zero in either coordinate means no location is set: latitude "0.0" with longitude
			// "12.5" is skipped, while "45.1" with "-93.2" is kept.
			if (latitude != 0.0 && longitude != 0.0) {
				item.setLocation(latitude, longitude);
			}
		}

        // Extract non-atom feed rating
        String avgRatingStr = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT,
                "avgrating");
        // avgrating must be a whole number: "4" sets a rating of 4, "0" leaves the rating unset,
        // and "4.5" makes parseInt throw NumberFormatException.
        if (WDTStringUtils.isValid(avgRatingStr)) {
	        int avgRating = Integer.parseInt(avgRatingStr);
	        if (avgRating != 0) {
		        item.setAvgRating(avgRating);
	        }
        }

        try {
            while (inParser.next() != XmlPullParser.END_TAG) {
                if (inParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = inParser.getName();
                if ("author".equals(tagName)) {
                    parseAuthor(inParser, item);
                }
                else if ("content".equals(tagName)) {
                    // In this layout content is plain text stored on the item, not a media link.
                    parseContent(inParser, item);
                }
                else if ("description".equals(tagName)) {
                    parseDescription(inParser, item);
                }
                else if ("point".equals(tagName)) {
                    // The point element is read in the GeoRSS namespace inside parsePoint.
                    parsePoint(inParser, item);
                }
                else if ("id".equals(tagName)) {
                    parseId(inParser, item);
                }
                else if ("link".equals(tagName)) {
                    parseLink(inParser, item);
                }
                else if ("location".equals(tagName)) {
		            parseLocation(inParser, item);
		        }
                else if ("published".equals(tagName)) {
                    parsePublished(inParser, item);
                }
                else if ("title".equals(tagName)) {
                    parseTitle(inParser, item);
                }
                else if ("updated".equals(tagName)) {
                    parseUpdated(inParser, item);
                }
                else {
                    skipTag(inParser);
                }
            }
        }
        catch (XmlPullParserException e) {
            // Same policy as parseItem: log the error, null the entry, and still realign on the
            // entry's end tag below.
            Log.e("WDTXmlParser", e.toString());
            item = null;
        }
        catch (IOException e) {
            Log.e("WDTXmlParser", e.toString());
            item = null;
        }

        // Brings the parser to this entry's END_TAG on both paths so the caller's loop continues
        // at the next sibling.
        skipToTagEnd(inParser);
        inParser.require(XmlPullParser.END_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "entry");

        return item;
    }

    //**********************************************************************************************
    // STANDARD ATOM
    //**********************************************************************************************

    private void parseAuthor(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws XmlPullParserException, IOException {
        // Collects the name and uri children of one author element; all other children are
        // skipped.
        inParser.require(XmlPullParser.START_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "author");
        String name = null;
        String uri = null;

        while (inParser.next() != XmlPullParser.END_TAG) {
            if (inParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = inParser.getName();
            if ("name".equals(tagName)) {
                name = parseTag(inParser, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "name");
            } else if ("uri".equals(tagName)) {
                uri = parseTag(inParser, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "uri");
            } else {
                skipTag(inParser);
            }
        }

        // Aligns the parser on the author END_TAG before the require confirms it, so the caller's
        // loop sees the next sibling.
        skipToTagEnd(inParser);
        inParser.require(XmlPullParser.END_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "author");

        // Set author object if data present
        boolean nameValid = WDTStringUtils.isValid(name);
        boolean uriValid = WDTStringUtils.isValid(uri);
        // An author object is built only when at least one part passes isValid. For example, a
        // name "Ann" with no uri gives an author with only a name set.
        if (nameValid || uriValid) {
            WDTAtomEntryAuthor author = new WDTAtomEntryAuthor();
            if (nameValid) {
                author.setName(name);
            }

            if (uriValid) {
                author.setUrlString(uri);
            }

	        inItemContext.setAuthor(author);
        }
    }

    private void parseContent(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws XmlPullParserException, IOException {
        // Only content that passes isValid replaces the item's content.
        String content = parseTag(inParser, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "content");
	    if (WDTStringUtils.isValid(content)) {
		    inItemContext.setContent(content);
	    }
    }

    private void parseDescription(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws XmlPullParserException, IOException {
        String description = parseTag(inParser, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "description");
	    // The first valid description wins: a later description tag is ignored once the item
	    // already has a non-empty description. parseMediaDescription follows the same rule, so
	    // whichever comes first is kept.
	    if (WDTStringUtils.isValid(description)) {
			if (WDTStringUtils.isEmpty(inItemContext.getDescription())) {
				inItemContext.setDescription(description);
			}
	    }
    }

    private void parsePoint(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws XmlPullParserException, IOException {
        // Reads the point text in the GeoRSS namespace, in "latitude,longitude" order.
        String point = parseTag(inParser, "http://www.georss.org/georss", "point");
        if (WDTStringUtils.isValid(point)) {
            // Splitting on a comma means "45.5, -122.6" gives two parts, which are trimmed. A
            // space-separated pair such as "45.5 -122.6" gives one part and is ignored. A part
            // that is not a number makes parseFloat throw NumberFormatException.
            String[] coords = point.split(",");
            if (coords.length == 2) {
	            float latitude = Float.parseFloat(coords[0].trim());
	            float longitude = Float.parseFloat(coords[1].trim());
	            WDTAtomEntryGeoRssPoint geoRssPoint = new WDTAtomEntryGeoRssPoint();
	            geoRssPoint.mLatitude = latitude;
	            geoRssPoint.mLongitude = longitude;
	            inItemContext.setGeoRssPoint(geoRssPoint);
            }
        }
    }

    private void parseId(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws XmlPullParserException, IOException {
        String id = parseTag(inParser, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "id");
	    if (WDTStringUtils.isValid(id)) {
		    inItemContext.setIdentifier(id);
	    }
    }

    private void parseLink(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws IOException, XmlPullParserException {
        inParser.require(XmlPullParser.START_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "link");

        // All attributes are read before skipToTagEnd, because they are only readable while the
        // parser is on the link start tag.
        String href = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT, "href");
        String rel = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT, "rel");
        String type = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT, "type");

        String heightStr = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT, "height");
        String widthStr = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT, "width");
        String lengthStr = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT, "length");

        // A missing or invalid dimension becomes 0; a present value that is not an integer, such
        // as "12px", makes parseInt throw NumberFormatException.
        int height = WDTStringUtils.isValid(heightStr) ? Integer.parseInt(heightStr) : 0;
        int width = WDTStringUtils.isValid(widthStr) ? Integer.parseInt(widthStr) : 0;
        int length = WDTStringUtils.isValid(lengthStr) ? Integer.parseInt(lengthStr) : 0;

        skipToTagEnd(inParser);

        // Serialize link data and add to item mediaLinks map
        WDTAtomEntryLink link = new WDTAtomEntryLink();
        link.mHeight = height;
        link.mWidth = width;
        link.mLength = length;
        link.mRel = rel;
        link.mHref = href;
        link.mType = type;

        // Links are keyed by their type attribute, so a later link with the same type replaces an
        // earlier one: of two links with type "image/jpeg", only the last is kept.
        inItemContext.getMediaLinks().put(type, link);
    }

    private void parseLocation(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws IOException, XmlPullParserException {
	    // As in parseEntry, the coordinates are read from attributes before the parser leaves the
	    // start tag.
	    inParser.require(XmlPullParser.START_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "location");
	    String latitudeStr = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT,
	            "latitude");
	    String longitudeStr = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT,
	            "longitude");
	    skipToTagEnd(inParser);
	    inParser.require(XmlPullParser.END_TAG, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "location");
	    if (WDTStringUtils.isValid(latitudeStr) && WDTStringUtils.isValid(longitudeStr)) {
		    double latitude = Double.parseDouble(latitudeStr);
		    double longitude = Double.parseDouble(longitudeStr);
		    // A zero in either coordinate leaves the item's location unset, the same rule
		    // parseEntry applies to entry attributes.
		    if (latitude != 0.0 && longitude != 0.0) {
			    inItemContext.setLocation(latitude, longitude);
		    }
	    }
    }

    private void parsePublished(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws XmlPullParserException, IOException {
        String published = parseTag(inParser, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "published");
        // Only null is filtered out here, so an empty published string still goes to the RFC 3339
        // conversion.
        if (published != null) {
            inItemContext.setPublished(WDTDate.dateWithFormatRFC3339(published));
        }
    }

    private void parsePubDate(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws XmlPullParserException, IOException {
        String pubDate = parseTag(inParser, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "pubDate");
        // pubDate and published both call setPublished, so in an item whichever date tag comes
        // last sets the value.
        if (pubDate != null) {
            inItemContext.setPublished(WDTDate.dateWithFormatRFC822(pubDate));
        }
    }

    private void parseTitle(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws XmlPullParserException, IOException {
        String title = parseTag(inParser, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "title");
        // Only null is filtered out, unlike the isValid check used for content and description, so
        // an empty title string still replaces any earlier title.
        if (title != null) {
            inItemContext.setTitle(title);
        }
    }

    private void parseUpdated(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
            throws XmlPullParserException, IOException {
        String updated = parseTag(inParser, WDTAtomFeedConstants.NAMESPACE_DEFAULT, "updated");
        // Converted with the same RFC 3339 reader as published.
        if (updated != null) {
            inItemContext.setUpdated(WDTDate.dateWithFormatRFC3339(updated));
        }
    }

	//**********************************************************************************************
	// MEDIA ATOM
	//**********************************************************************************************

	private void parseMediaLink(XmlPullParser inParser, WDTCellJournalistItem inItemContext,
	                            String inMediaLinkName, String inDefaultKey)
			throws XmlPullParserException, IOException {

		// The element must sit in the Media RSS namespace under the given name, while its
		// attributes are read in the default namespace.
		inParser.require(XmlPullParser.START_TAG, "http://search.yahoo.com/mrss/", inMediaLinkName);

		String url = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT, "url");
		String medium = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT, "medium");
		String type = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT, "type");

		String widthStr = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT,
				"width");
		String heightStr = inParser.getAttributeValue(WDTAtomFeedConstants.NAMESPACE_DEFAULT,
				"height");

		// Attributes are already captured, so the parser can now be moved to the element's end tag
		// before the values are used.
		skipToTagEnd(inParser);

		// A missing width or height becomes 0; a value that is not an integer throws
		// NumberFormatException.
		int width = WDTStringUtils.isValid(widthStr) ? Integer.parseInt(widthStr) : 0;
		int height = WDTStringUtils.isValid(heightStr) ? Integer.parseInt(heightStr) : 0;

		// Serialize media link data and add to item mediaLinks map
		WDTAtomEntryLink mediaLink = new WDTAtomEntryLink();
		mediaLink.mHref = url;
		mediaLink.mWidth = width;
		mediaLink.mHeight = height;
		// Media links carry no length and no rel, unlike links built by parseLink.
		mediaLink.mLength = 0;
		mediaLink.mType = type;

		// The medium attribute overrides the caller's default key. A thumbnail with medium="video"
		// is stored as "video", a content element with no medium as "primaryimage", and a
		// thumbnail with no medium as "thumbnail".
		String mediaLinkKey = inDefaultKey;
		if ("image".equals(medium)) {
			mediaLinkKey = "primaryimage";
		} else if ("video".equals(medium)) {
			mediaLinkKey = "video";
		}

		// put replaces any link already stored under the same key, so the last media element with
		// a given key is the one kept.
		inItemContext.getMediaLinks().put(mediaLinkKey, mediaLink);
	}

	private void parseThumbnail(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
			throws XmlPullParserException, IOException {

		// A thumbnail without a medium attribute is stored under the key "thumbnail".
		parseMediaLink(inParser, inItemContext, "thumbnail", "thumbnail");
	}

	private void parseMediaContent(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
			throws XmlPullParserException, IOException {

		// Media content without a medium attribute is stored as the primary image.
		parseMediaLink(inParser, inItemContext, "content", "primaryimage");
	}


	private void parseMediaDescription(XmlPullParser inParser, WDTCellJournalistItem inItemContext)
			throws XmlPullParserException, IOException {
		// Reads the description in the Media RSS namespace and keeps it only when the item has no
		// description yet, the same first-wins rule as parseDescription.
		String description = parseTag(inParser, "http://search.yahoo.com/mrss/", "description");
		if (WDTStringUtils.isValid(description)) {
			if (WDTStringUtils.isEmpty(inItemContext.getDescription())) {
				inItemContext.setDescription(description);
			}
		}
	}

}
