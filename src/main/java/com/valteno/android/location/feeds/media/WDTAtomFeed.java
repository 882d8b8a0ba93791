/*
 * Fetches an Atom feed from a URL set by the caller and turns the response bytes into a list of
 * entries. parseObject decodes the bytes to a string and hands it to ParseAtomsTask, which runs
 * parseAtoms off the main thread through WDTDispatchUtils. When parsing ends, the task stores the
 * result in mFeedItems and notifies observers. parseAtoms registers android.sax listeners that
 * fill one shared working entry as elements close, then copy it into the result list at the end of
 * each entry before resetting it. Subclasses change the entry type by overriding createAtom.
 */
package com.valteno.android.location.feeds.media;

import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.valteno.android.location.WDTTileHelper;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntry;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntryGeoRssPoint;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntryLink;
import com.valteno.android.utils.WDTDispatchUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base class for Atom feeds.
 */
public class WDTAtomFeed extends WDTMediaFeed {
    /**
     * Value returned by getFeedType for this class; subclasses return their own.
     */
    public static final String FEEDTYPE_ATOM = "feedTypeAtom";

    /**
     * The whole request URL, returned as is by requestUrlString; it stays null until
     * setFeedUrlString is called.
     */
    private String feedUrlString;

    /**
     * Factory for the working entry in parseAtoms; an override changes the runtime type of every
     * record the parser produces, since each stored record is a clone of this one object.
     */
    public WDTAtomEntry createAtom() {
        return new WDTAtomEntry();
    }

    public void setFeedUrlString (String inFeedUrlString) {
        feedUrlString = inFeedUrlString;
    }

    @Override
    protected String requestUrlString() {
        return feedUrlString;
    }

    @Override
    protected Map<String, String> requestParameters() {
        // Returns null: no parameters are supplied apart from the URL itself.
        return null;
    }

    @Override
    protected void parseObject(Object inObject, String inError) {
        // A null response body skips parsing, so mFeedItems keeps its previous list and observers
        // are not notified.
        if (inObject != null) {
            // Parse the data in a background task
            final String data = new String((byte[]) inObject);
            // The bytes are decoded with the platform default charset, and the string travels as
            // the task's single argument, read back as inInput[0].
            WDTDispatchUtils.executeTask(new ParseAtomsTask(this), new String[]{data});
        }
    }

    /**
     * ArrayList.clone gives a shallow copy: callers may add or remove items without touching
     * mFeedItems, but the entries themselves are shared.
     */
    public List<?> getFeedItemsCopy() {
        // Return a copy of the preserved array or a new array
        return (mFeedItems != null) ?
                (ArrayList) mFeedItems.clone() :
                new ArrayList<>();
    }

    public String getFeedType() {
        return FEEDTYPE_ATOM;
    }

    /**
     * Builds a listener tree rooted at feed/entry in the Atom namespace, then runs one SAX pass.
     * Every callback writes into the single working entry, so the order matters: attributes are
     * read when entry opens, child text is read as each child closes, and the finished entry is
     * copied out when entry closes. Valid records come back in document order.
     */
    protected ArrayList<WDTAtomEntry> parseAtoms (String inData) {

        // Records to be parsed
        final ArrayList<WDTAtomEntry> records = new ArrayList<>();

        // Working record to be parsed
        final WDTAtomEntry entry = createAtom();

        // Build the Root element
        final RootElement root = new RootElement(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_FEED);

        // The root contains a list entries
        final Element rootElement = root.getChild(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_ENTRY);

        // An entry is valid after end element
        rootElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Invalid entries are dropped without notice. The clone is stored rather than the
                // entry, because the same object is refilled for the next entry.
                if (entry.isValid()) {
                    records.add((WDTAtomEntry) entry.clone());
                }
                // Reset runs for valid and invalid entries alike, so no field carries over into
                // the next entry.
                entry.reset();
            }
        });

        // Parse start attributes
        rootElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Example: avgrating="4" gives 4. A non-numeric value makes Integer.parseInt throw
                // NumberFormatException, which the SAXException handler below does not catch.
                final String attrAvgRating = attributes.getValue(WDTAtomFeedConstants.ATTR_AVGRATING);
                // A missing or empty rating becomes 0.
                final int avgRating = (attrAvgRating != null && attrAvgRating.equals("") == false) ? Integer.parseInt(attrAvgRating) : 0;
                entry.setAvgRating(avgRating);

                final String attrLatitude = attributes.getValue(WDTAtomFeedConstants.ATTR_LATITUDE);
                // Each coordinate is handled on its own: latitude="45.5" with no longitude or
                // altitude gives the position (45.5, INVALID_COORD, INVALID_COORD).
                final double latitude = (attrLatitude == null || attrLatitude.equals("") == true) ? WDTTileHelper.INVALID_COORD : Double.parseDouble(attrLatitude);
                final String attrLongitude = attributes.getValue(WDTAtomFeedConstants.ATTR_LONGITUDE);
                final double longitude = (attrLongitude == null || attrLongitude.equals("") == true) ? WDTTileHelper.INVALID_COORD : Double.parseDouble(attrLongitude);
                final String attrAltitude = attributes.getValue(WDTAtomFeedConstants.ATTR_ALTITUDE);
                final double altitude = (attrAltitude == null || attrAltitude.equals("") == true) ? WDTTileHelper.INVALID_COORD : Double.parseDouble(attrAltitude);
                entry.setPosition(latitude, longitude, altitude);
            }
        });

        // Title
        final Element title = rootElement.getChild(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_TITLE);
        title.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Text is trimmed, so whitespace and line breaks around the element body never
                // reach the entry.
                entry.setTitle(body.trim());
            }
        });

        // ID (GUID)
        final Element id = rootElement.getChild(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_ID);
        id.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                entry.setIdentifier(body.trim());
            }
        });

        // Author
        final Element author = rootElement.getChild(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_AUTHOR);

        // Name
        final Element authorName = author.getChild(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_NAME);
        // Matched only as name under entry/author, not as a direct child of entry.
        authorName.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                entry.getAuthor().setName(body.trim());
            }
        });

        // URI
        final Element authorUri = author.getChild(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_URI);
        authorUri.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                entry.getAuthor().setUrlString(body.trim());
            }
        });

        // Published (ignored)
        final Element pubDate = rootElement.getChild(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_PUBLISHED);
        pubDate.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
            }
        });

        // Updated (ignored)
        final Element updatedDate = rootElement.getChild(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_UPDATED);
        updatedDate.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
            }
        });

        // Link
        final Element link = rootElement.getChild(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_LINK);
        link.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // A missing rel, type or href attribute stays null on the link.
                final String rel = attributes.getValue(WDTAtomFeedConstants.ATTR_REL);
                final String type = attributes.getValue(WDTAtomFeedConstants.ATTR_TYPE);
                final String href = attributes.getValue(WDTAtomFeedConstants.ATTR_HREF);

                final String attrHeight = attributes.getValue(WDTAtomFeedConstants.ATTR_HEIGHT);
                // Height, width and length default to 0 when absent or empty, and follow the same
                // parseInt rule as the rating.
                final int height = (attrHeight != null && attrHeight.equals("") == false) ? Integer.parseInt(attrHeight) : 0;
                final String attrWidth = attributes.getValue(WDTAtomFeedConstants.ATTR_WIDTH);
                final int width = (attrWidth != null && attrWidth.equals("") == false) ? Integer.parseInt(attrWidth) : 0;
                final String attrLength = attributes.getValue(WDTAtomFeedConstants.ATTR_LENGTH);
                final int length = (attrLength != null  && attrLength.equals("") == false) ? Integer.parseInt(attrLength) : 0;

                final WDTAtomEntryLink mediaLink = new WDTAtomEntryLink();
                mediaLink.mHeight = height;
                mediaLink.mWidth = width;
                mediaLink.mLength = length;
                mediaLink.mRel = rel;
                mediaLink.mHref = href;
                mediaLink.mType = type;
                // Links are keyed by their type attribute, so a later link with the same type
                // replaces an earlier one within the same entry.
                entry.getMediaLinks().put(type, mediaLink);
            }
        });

        // Description
        final Element description = rootElement.getChild(WDTAtomFeedConstants.NAMESPACE_YAHOO, WDTAtomFeedConstants.TAG_MEDIA_DESCRIPTION);
        // Matched in the media namespace, unlike the Atom children above.
        description.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                entry.setDescription(body.trim());
            }
        });

        // Content
        final Element content = rootElement.getChild(WDTAtomFeedConstants.NAMESPACE_ATOM, WDTAtomFeedConstants.TAG_CONTENT);
        content.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                entry.setContent(body.trim());
            }
        });

        //  Georss point
        final Element georssPoint = rootElement.getChild(WDTAtomFeedConstants.NAMESPACE_GEORSS, WDTAtomFeedConstants.TAG_GEORSS_POINT);
        georssPoint.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Expects "lat,lng": "45.5, -122.6" splits into two parts and becomes (45.5f,
                // -122.6f). A space-separated "45.5 -122.6" splits into one part and sets no
                // point; a non-numeric part throws NumberFormatException.
                final String lat_lng = body.trim();
                final String[] components = lat_lng.split(",");
                if (components.length == 2) {
                    final float lat = Float.parseFloat(components[0].trim());
                    final float lng = Float.parseFloat(components[1].trim());

                    final WDTAtomEntryGeoRssPoint point = new WDTAtomEntryGeoRssPoint();
                    point.mLatitude = lat;
                    point.mLongitude = lng;
                    entry.setGeoRssPoint(point);
                }
            }
        });

        // Only SAXException is caught. It is printed, and the records completed before the error
        // are still returned.
        try {
            // Parse the xml
            Xml.parse(new String(inData), root.getContentHandler());
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return records;
    }

    /**
     * Holds the feed only through a WeakReference, so a pending parse does not keep the feed
     * alive; if the feed is collected first, both the parse and the delivery become no-ops.
     */
    private static class ParseAtomsTask extends AsyncTask {
        private WeakReference<WDTAtomFeed> feedRef;

        ParseAtomsTask(WDTAtomFeed inFeed) {
            feedRef = new WeakReference<>(inFeed);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs on a background thread; the cast relies on the argument array being the
            // String[] built in parseObject.
            return parseAtomsInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object inObject) {
            // AsyncTask runs onPostExecute on the main thread, so mFeedItems is replaced and
            // observers are notified there.
            deliverAtoms((ArrayList<WDTAtomEntry>) inObject);
        }

        protected ArrayList<WDTAtomEntry> parseAtomsInBackground(String... inInput) {
            final WDTAtomFeed feed = feedRef.get();
            if (feed == null) {
                // A cleared reference stays cleared, so deliverAtoms will also find no feed and
                // will do nothing with this null.
                return null;
            }
            return feed.parseAtoms(inInput[0]);
        }

        protected void deliverAtoms(ArrayList<WDTAtomEntry> inRecords) {
            // Once done parsing, save and deliver the data
            final WDTAtomFeed feed = feedRef.get();
            if (feed != null) {
                // The new list replaces mFeedItems outright; an empty parse result clears the
                // previous items.
                feed.mFeedItems = inRecords;
                feed.setChanged();
                feed.notifyObservers(inRecords);
            }
        }
    }
}
