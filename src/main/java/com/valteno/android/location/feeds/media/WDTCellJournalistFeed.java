/*
 * Media feed that builds its request URL from partition, type and channel settings, parses
 * responses through WDTCellJournalistXmlParser, and uploads media files as multipart form posts.
 * The parser reports back through onFeedParsed, which splits the records into valid items, kept in
 * mFeedItems, and items with a location, kept in locatableItems, then notifies observers.
 * buildUploadBody reads the vendor, partition, channel and location fields when an upload starts,
 * so they are set through their setters beforehand. uploadFile does nothing until
 * setAllowUploads(true). The inherited Atom parser is overridden to fill both lists the same way.
 */
package com.valteno.android.location.feeds.media;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.WDTTileHelper;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntry;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntryGeoRssPoint;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntryLink;
import com.valteno.android.location.feeds.datamodel.atom.WDTCellJournalistItem;
import com.valteno.android.location.xml.WDTCellJournalistXmlParser;
import com.valteno.android.location.xml.WDTXmlParser;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.networking.WDTUrlCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Encapsulates all media data that is ingested from a cell journalist feeds
 */
public class WDTCellJournalistFeed extends WDTAtomFeed implements WDTXmlParser.WDTXmlParserListener {
    /**
     * Returned by getFeedType in place of the Atom feed type.
     */
    public static final String FEEDTYPE_CELL_JOURNALIST = "feedTypeCellJournalist";
    public static final String LINKTYPE_HTML = "text/html";
    public static final String LINKTYPE_ORIGINAL = "original";
    public static final String LINKTYPE_PRIMARYIMAGE = "primaryimage";
    public static final String LINKTYPE_THUMBNAIL = "thumbnail";
    public static final String LINKTYPE_VIDEO = "video";

    /**
     * Receives null after a successful upload, or the localized message of the IOException on
     * failure.
     */
    public interface UploadCallback {
        void onUploadCompleted(String inErrorString);
    }

    private String vendorId;
    private String partitionId;
    private String channelName;
    private String channelId;
    private String type;

    /**
     * False by default, so uploadFile does nothing until setAllowUploads(true) is called.
     */
    private boolean allowUploads;
    /**
     * Entries that report a location, whether or not they are valid; filled by onFeedParsed or
     * parseAtoms, and null until either runs.
     */
    private List<WDTCellJournalistItem> locatableItems;
    /**
     * The most recent upload call, kept so cancelUpload can stop it; each new upload replaces it.
     */
    private Call uploadCall;
    private WDTLatLng location;

    /**
     * Makes every working entry, and so every clone stored by parseAtoms, a WDTCellJournalistItem;
     * the cast applied when locatable entries are collected depends on this.
     */
    public WDTAtomEntry createAtom() {
        return new WDTCellJournalistItem();
    }

    @Override
    protected String requestUrlString () {
        String result = null;

        // An empty partition id gives a null URL. Example: partition "42", type "photo" and no
        // channel name give the base address followed by ?PartitionId=42&type=photo. A channel
        // name adds &channel-name=... after the type.
        if(partitionId.isEmpty() == false) {
            // Partition id
            result = String.format("https://api.celljournalist.com/Syndication/MediaRSSStandard?PartitionId=%s", partitionId);

            // Type
            if (type != null) {
                result = result.concat(String.format("&type=%s", type));
            }

            // Channel name
            if (channelName != null) {
                result = result.concat(String.format("&channel-name=%s", channelName));
            }
        }

        return result;
    }

    /**
     * Shallow copy through ArrayList.clone: the list is new, but the items are shared.
     */
    public List<?> getFeedItemsCopy() {
        // Return a copy of the preserved array or a new array
        return (mFeedItems != null) ?
                (List) ((ArrayList) mFeedItems).clone() :
                new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy; it is null before the first parse.
     */
    public List<WDTCellJournalistItem> getLocatableFeedItems() {
        return locatableItems;
    }

    /**
     * Copy made with the ArrayList copy constructor, shallow like getFeedItemsCopy.
     */
    public List<?> getLocatableFeedItemsCopy() {
        // Return a copy of the preserved array or a new array
        return (locatableItems != null) ?
                new ArrayList<>(locatableItems) :
                new ArrayList<>();
    }

    public String getFeedType() {
        return FEEDTYPE_CELL_JOURNALIST;
    }

    public void setVendorId(String inVendorId) {
        vendorId = inVendorId;
    }

    public void setPartitionId(String inPartitionId) {
        partitionId = inPartitionId;
    }

    public void setChannelName(String inChannelName) {
        channelName = inChannelName;
    }

    public void setChannelId(String inChannelId) {
        channelId = inChannelId;
    }

    public void setType(String inType) {
        type = inType;
    }

    public void setLocation(WDTLatLng inLocation) {
        location = inLocation;
    }

    public void setAllowUploads(boolean inAllowUploads) {
        allowUploads = inAllowUploads;
    }

    /**
     * Cancels only the latest call made by uploadFile; before any upload, the call passed here is
     * null.
     */
    public void cancelUpload() {
        WDTHttpHelper.cancelCall(uploadCall);
    }

    @Override
    protected boolean useLiveData() {
        return true;
    }

    @Override
    protected String cannedDataAssetPath() {
        return "text/cj.rss";
    }

    /**
     * Does nothing, and never calls inCallback, unless uploads are allowed. The request is
     * enqueued on the shared HTTP client from WDTLocationManager, so this method returns before
     * the upload finishes and the result arrives later through the callback.
     */
    public void uploadFile(String inTitle, String inEmail, String inDescription, String inMimeType, byte[] inData, final UploadCallback inCallback) {
        if (allowUploads) {
            final RequestBody multiPartBody = buildUploadBody(inTitle, inEmail, inDescription, inMimeType, inData);
            final Request request = new Request.Builder()
                    .url("https://api.celljournalist.com/Media/VendorUpload/")
                    .post(multiPartBody)
                    .build();

            final WDTUrlCallback callback = new WDTUrlCallback(true) {
                @Override
                public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                    // A null callback is allowed; the result is then discarded.
                    if (inCallback != null) {
                        inCallback.onUploadCompleted(null);
                    }
                }

                @Override
                public void onFailure(Call inCall, Response inResponse, IOException inError) {
                    if (inCallback != null) {
                        inCallback.onUploadCompleted(inError.getLocalizedMessage());
                    }
                }
            };

            uploadCall = WDTLocationManager.getInstance().httpClient().newCall(request);
            uploadCall.enqueue(callback);
        }
    }

    /**
     * Form fields go in this order: vendorId, partitionId, an optional channelId, the fixed tag
     * weather, title, email, description, the file bytes, then longitude and latitude when a
     * location is set.
     */
    private RequestBody buildUploadBody(String inTitle, String inEmail, String inDescription, String inMimeType, byte [] inData) {
        final MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("vendorId", vendorId)
                .addFormDataPart("partitionId", partitionId);

        if (channelId != null) {
            builder.addFormDataPart("channelId", channelId);
        }

        // The file is added as a bare part with no field name; its content type comes from
        // MediaType.parse(inMimeType).
        builder.addFormDataPart("tags", "weather")
                .addFormDataPart("title", inTitle)
                .addFormDataPart("email", inEmail)
                .addFormDataPart("description", inDescription)
                .addPart(RequestBody.create(MediaType.parse(inMimeType), inData));

        if (location != null) {
            // Double.toString gives plain decimal text; for example, a longitude of -122.6 becomes
            // "-122.6".
            final String longString = Double.toString(location.longitude);
            final String latString = Double.toString(location.latitude);
            builder.addFormDataPart("longitude", longString);
            builder.addFormDataPart("latitude", latString);
        }

        return builder.build();
    }

    @Override
    protected void parseObject(Object inObject, String inError) {
        // A fresh parser is made for each response, with this feed passed as its listener, whose
        // callback is onFeedParsed.
        final WDTCellJournalistXmlParser parser = new WDTCellJournalistXmlParser(this);
        parser.parse((byte[]) inObject);
    }

    /**
     * An item may land in both lists: a valid entry with a location goes into records and
     * locatableRecords, while an invalid one with a location goes only into locatableRecords. With
     * null records both fields keep their previous lists, and observers are still notified if
     * either list was set before.
     */
    @Override
    public void onFeedParsed(List<?> inRecords) {
        if(inRecords != null) {
            // Split valid records array and location enabled array
            final ArrayList<WDTCellJournalistItem> records = new ArrayList<>();
            final ArrayList<WDTCellJournalistItem> locatableRecords = new ArrayList<>();

            final List<WDTCellJournalistItem> items = (List<WDTCellJournalistItem>) inRecords;
            for (WDTCellJournalistItem item : items) {
                if(item.isValid()) {
                    records.add(item);
                }
                if(item.hasLocation()) {
                    locatableRecords.add(item);
                }
            }

            // Both lists are replaced by this parse's results, even when those are empty.
            mFeedItems = records;
            locatableItems = locatableRecords;
        }

        // Notify observers if there is any data
        if (mFeedItems != null || locatableItems != null) {
            setChanged();
            // Observers receive only the valid items; locatable items are read through
            // getLocatableFeedItems.
            notifyObservers(mFeedItems);
        }
    }

    /**
     * Uses the same listener tree as WDTAtomFeed.parseAtoms, except that each finished entry is
     * also checked for a location, and the locatable clones are saved to locatableItems after
     * parsing. It does not set mFeedItems; the caller gets the valid records from the return
     * value.
     */
    @Override
    protected ArrayList<WDTAtomEntry> parseAtoms (String inData) {

        // Records to be parsed
        final ArrayList<WDTAtomEntry> records = new ArrayList<>();

        // Locatable records
        final ArrayList<WDTCellJournalistItem> locatables = new ArrayList<>();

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
                // Validity and location are tested separately, so one entry can be cloned into
                // both lists, with each list getting its own clone.
                if (entry.isValid()) {
                    records.add((WDTAtomEntry) entry.clone());
                }
                if (entry.hasLocation()) {
                    locatables.add((WDTCellJournalistItem) entry.clone());
                }
                // Reset comes after both checks, so neither check reads a cleared entry.
                entry.reset();
            }
        });

        // Parse start attributes
        rootElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                final String attrAvgRating = attributes.getValue(WDTAtomFeedConstants.ATTR_AVGRATING);
                // A missing or empty rating becomes 0; for example, avgrating="3" gives 3.
                final int avgRating = (attrAvgRating != null && attrAvgRating.equals("") == false) ? Integer.parseInt(attrAvgRating) : 0;
                entry.setAvgRating(avgRating);

                final String attrLatitude = attributes.getValue(WDTAtomFeedConstants.ATTR_LATITUDE);
                // A missing or empty coordinate becomes WDTTileHelper.INVALID_COORD, each one
                // independently of the others.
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
                final String rel = attributes.getValue(WDTAtomFeedConstants.ATTR_REL);
                final String type = attributes.getValue(WDTAtomFeedConstants.ATTR_TYPE);
                final String href = attributes.getValue(WDTAtomFeedConstants.ATTR_HREF);

                final String attrHeight = attributes.getValue(WDTAtomFeedConstants.ATTR_HEIGHT);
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
                // Keyed by the link's type attribute; a second link with the same type in one
                // entry replaces the first.
                entry.getMediaLinks().put(type, mediaLink);
            }
        });

        // Description
        final Element description = rootElement.getChild(WDTAtomFeedConstants.NAMESPACE_YAHOO, WDTAtomFeedConstants.TAG_MEDIA_DESCRIPTION);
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
                final String lat_lng = body.trim();
                // Needs exactly two comma-separated parts: "45.5,-122.6" becomes (45.5f, -122.6f),
                // and any other count sets no point.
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

        // Only SAXException is caught; the records and locatable entries gathered before it are
        // still kept.
        try {
            // Parse the xml
            Xml.parse(new String(inData), root.getContentHandler());
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // Save locatable records
        locatableItems = locatables;

        // locatableItems is assigned above even when the SAX parse failed, so a failed parse
        // replaces it with the partial list.
        return records;
    }
}
