/*
 * Fetches an RSS feed from a fixed URL and parses it into WDTRssItem objects, including Media RSS
 * thumbnails and content and a custom animation extension. parseObject takes the response bytes,
 * decodes them to text and starts a FeedParseTask. The task attaches SAX listeners along the rss >
 * channel > item path, fills one shared scratch item while parsing off the main thread, and copies
 * it into the result list at each item end. Back on the main thread the list replaces mFeedItems
 * and observers are notified.
 */
package com.valteno.android.location.feeds.media;

import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.text.Html;
import android.util.Xml;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssItem;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssItemAnimation;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssItemEnclosure;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssMediaContent;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssMediaSize;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssMediaThumbnail;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Provides methods for performing RSS Feed requests and parsing the associated responses.
 *
 *
 */

public class WDTRssFeed extends WDTMediaFeed
{
	public static final String RSS_TAG = "rss";
	public static final String CHANNEL_TAG = "channel";
	public static final String ITEM_TAG = "item";
	public static final String TITLE_TAG = "title";
	public static final String LINK_TAG = "link";
	public static final String DESCRIPTION_TAG = "description";
	public static final String PUBDATE_TAG = "pubDate";
	public static final String GUID_TAG = "guid";
	public static final String ENCLOSURE_TAG = "enclosure";

	public static final String BITRATE_ATTRIBUTE = "bitrate";
	public static final String FILESIZE_ATTRIBUTE = "fileSize";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String URL_ATTRIBUTE = "url";
	public static final String WIDTH_ATTRIBUTE = "width";
	public static final String HEIGHT_ATTRIBUTE = "height";
	public static final String DURATION_ATTRIBUTE = "duration";
	public static final String MEDIUM_ATTRIBUTE = "medium";
	public static final String SCHEME_ATTRIBUTE = "scheme";

	public static final String MEDIA_TAG_URI = "http://search.yahoo.com/mrss/";
	public static final String MEDIA_GROUP_TAG = "group";
	public static final String MEDIA_CONTENT_TAG = "content";
	public static final String MEDIA_THUMBNAIL_TAG = "thumbnail";
	public static final String MEDIA_TITLE_TAG = "title";
	public static final String MEDIA_DESCRIPTION_TAG = "description";
	public static final String MEDIA_CATEGORY_TAG = "category";
	public static final String MEDIA_TEXT_TAG = "text";
	public static final String MEDIA_PLAYER_TAG = "player";

	public static final String ANIMATION_TAG_URI = "urn:x-valteno.com:rss-animation-extension-1.0";
	public static final String ANIMATION_TAG = "animation";
	public static final String ANIMATION_FRAME_TAG = "frame";
	public static final String CYCLES_ATTRIBUTE = "cycles";
	public static final String FRAME_DURATION_ATTRIBUTE = "frameDuration";
	public static final String PAUSE_DURATION_ATTRIBUTE = "pauseDuration";

	public static final String FEEDTYPE_RSS = "feedTypeRss";
	private String urlString;

	/**
	 * The URL is kept as given and returned unchanged by requestUrlString; requestParameters adds
	 * nothing because it returns null.
	 */
	public WDTRssFeed(String inUrlString)
	{
		urlString = inUrlString;
	}

	/* (non-Javadoc)
	 * @see com.valteno.android.location.feeds.media.WDTMediaFeed#requestUrlString()
	 */
	@Override
	protected String requestUrlString()
	{
		return urlString;
	}

	/* (non-Javadoc)
	 * @see com.valteno.android.location.feeds.media.WDTMediaFeed#requestParameters()
	 */
	@Override
	protected Map<String, String> requestParameters()
	{
		// No parameters
		return null;
	}

	/**
	 * Null data is ignored and inError is not consulted. Non-null data must be a byte array, or
	 * the cast throws. It is decoded with the platform default charset before parsing.
	 */
	@Override
	protected void parseObject(Object inData, String inError)
	{
		// General guard conditions
		if (inData == null) return;

		// Spawn parser
		byte[] byteData = (byte[])inData;
		WDTDispatchUtils.executeTask(new FeedParseTask(this), new String(byteData));
	}

	@Override
	public ArrayList<?> getFeedItemsCopy()
	{
		// ArrayList.clone is shallow, so callers get a new list that holds the same item objects.
		// Before any parse has been delivered they get an empty list instead of null.
		return mFeedItems != null ? (ArrayList) mFeedItems.clone() : new ArrayList<>();
	}

	@Override
	public String getFeedType()
	{
		return FEEDTYPE_RSS;
	}

	/**
	 * Static, and holding the feed only weakly, so a parse still running does not keep a discarded
	 * feed alive. doInBackground runs off the main thread and onPostExecute runs on it.
	 */
	private static class FeedParseTask extends AsyncTask<String,Integer,ArrayList<WDTRssItem>>
	{
		private WeakReference<WDTRssFeed> feedRef;

		FeedParseTask(WDTRssFeed inFeed)
		{
			feedRef = new WeakReference<WDTRssFeed>(inFeed);
		}

		@Override
		protected ArrayList<WDTRssItem> doInBackground(String... inUrlString)
		{
			// The varargs array is passed on whole; parseFeed reads only its first element.
			return parseFeed(inUrlString);
		}

		@Override
		protected void onPostExecute(ArrayList<WDTRssItem> inItems)
		{
			deliverItems(inItems);
		}

		/**
		 * Every listener below writes into the single item captured here. Only the item end
		 * listener copies it out, so fields from tags outside an item are never stored.
		 */
		protected ArrayList<WDTRssItem> parseFeed(String... inUrlString)
		{
			final ArrayList<WDTRssItem> items = new ArrayList<WDTRssItem>();
			final WDTRssItem item = new WDTRssItem();
			// Puts the scratch item into the same reset state that follows each finished item.
			item.resetAndInitializeFinalInstance();

			// These local constants shadow the class constants with the same values. Listeners
			// that use TYPE, MEDIUM, BITRATE and similar names still read the class constants.
			final String RSS_TAG = "rss";
			final String CHANNEL_TAG = "channel";
			final String ITEM_TAG = "item";
			final String TITLE_TAG = "title";
			final String LINK_TAG = "link";
			final String DESCRIPTION_TAG = "description";
			final String PUBDATE_TAG = "pubDate";
			final String GUID_TAG = "guid";
			final String ENCLOSURE_TAG = "enclosure";

			RootElement xmlRoot = new RootElement(RSS_TAG);
			Element channel = xmlRoot.getChild(CHANNEL_TAG);
			Element rssItem = channel.getChild(ITEM_TAG);

			rssItem.setEndElementListener(new EndElementListener(){							// ITEM
				public void end() {
					// Clone before reset matters: adding the item itself would leave every list
					// entry pointing at one object that is then cleared.
					items.add(item.clone());												// copy 'item' to 'items'
					item.resetAndInitializeFinalInstance();
				}
			});

			rssItem.getChild(TITLE_TAG).setEndTextElementListener(new EndTextElementListener(){	// TITLE (lower case)
				public void end(String inBody) {
					item.mTitle = inBody;
				}
			});

			// Matches a capitalised tag, since SAX element names are case-sensitive and feeds use
			// both spellings.
			rssItem.getChild("Title").setEndTextElementListener(new EndTextElementListener(){	// TITLE (upper case)
				public void end(String inBody) {
					item.mTitle = inBody;
				}
			});

			// The href attribute is stored when the tag opens, and a non-empty body then
			// overwrites it. For example, <link href="a">b</link> gives "b", and <link href="a"/>
			// gives "a".
			rssItem.getChild(LINK_TAG).setTextElementListener(new TextElementListener() {			// LINK 
				public void start(Attributes inAttributes) {
					String linkValue = inAttributes.getValue("href");
					if (linkValue != null) {
						item.mLink = linkValue;
					}
				}

				public void end(String inBody) {
					if (inBody != null && !inBody.equals("")) {
						item.mLink = inBody;
					}
				}
			});


			// stripHtml turns a null body into an empty string, so mDescription is never null
			// after a description tag.
			rssItem.getChild(DESCRIPTION_TAG).setEndTextElementListener(new EndTextElementListener(){	//DESCRIPTION (lower case)
				public void end(String inBody) {
					item.mDescription = stripHtml(inBody);
				}
			});

			rssItem.getChild("Description").setEndTextElementListener(new EndTextElementListener(){	// DESCRIPTION (upper case)
				public void end(String inBody) {
					item.mDescription = stripHtml(inBody);
				}
			});

			rssItem.getChild(PUBDATE_TAG).setEndTextElementListener(new EndTextElementListener(){	//PUBDATE (lower case)
				public void end(String inDate) {
					if (WDTStringUtils.isValid(inDate)) {
						// A date that is missing or cannot be parsed leaves the item's previous
						// date in place, which is the reset value for a new item.
						GregorianCalendar gregorianCalendar = (GregorianCalendar) WDTDateUtils.parseRFC822Date(inDate);
						if (gregorianCalendar != null) {
							item.mDate = new WDTDate(gregorianCalendar);
						}
					}
				}
			});

			rssItem.getChild(GUID_TAG).setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String inValue) {
					item.mGuid = inValue;
				}
			});

			rssItem.getChild(ENCLOSURE_TAG).setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					// Only attributes are read. A second enclosure in the same item replaces the
					// first.
					item.mEnclosure = new WDTRssItemEnclosure();
					item.mEnclosure.mType = attributes.getValue(TYPE_ATTRIBUTE);
					item.mEnclosure.mUrl = attributes.getValue(URL_ATTRIBUTE);
				}
			});

			//-----------------------------------------------------------------------------------//
			// media:_________________________________________________________________________ //

			rssItem.getChild("snapshots").getChild(MEDIA_TAG_URI, MEDIA_THUMBNAIL_TAG).setEndTextElementListener(new EndTextElementListener() {	// SNAPSHOTS > MEDIA:THUMBNAIL
				@Override
				public void end(String inBody) {
					// The thumbnail URL comes from the element body here, and the size stays at
					// its default because no attributes are read.
					WDTRssMediaThumbnail mediaThumbnail = new WDTRssMediaThumbnail();
					mediaThumbnail.mUrl = inBody;
					mediaThumbnail.mSize = new WDTRssMediaSize();
					item.mMediaThumbnails.add(mediaThumbnail);
				}
			});

			// A direct media:thumbnail is read from its attributes when the tag opens, and each
			// one is appended, so an item can collect several.
			rssItem.getChild(MEDIA_TAG_URI, MEDIA_THUMBNAIL_TAG).setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {

					String width = attributes.getValue(WIDTH_ATTRIBUTE);
					String height = attributes.getValue(HEIGHT_ATTRIBUTE);

					WDTRssMediaThumbnail mediaThumbnail = new WDTRssMediaThumbnail();
					mediaThumbnail.mUrl = attributes.getValue(URL_ATTRIBUTE);
					mediaThumbnail.mSize = new WDTRssMediaSize();
					try {
						// A missing or unparsable width or height zeroes both. For example,
						// width="120" height="x" gives 0 by 0, not 120 by 0.
						mediaThumbnail.mSize.mWidth = width != null ? Float.parseFloat(width) : 0.0f;
						mediaThumbnail.mSize.mHeight = height != null ? Float.parseFloat(height) : 0.0f;
					} catch (java.lang.NumberFormatException exception) {
						mediaThumbnail.mSize.mWidth = 0.0f;
						mediaThumbnail.mSize.mHeight = 0.0f;
					}
					item.mMediaThumbnails.add(mediaThumbnail);
				}
			});

			// The content element is taken either directly under the item or inside a media:group,
			// and both paths append to the same list in document order.
			rssItem.getChild(MEDIA_TAG_URI, MEDIA_CONTENT_TAG).setStartElementListener(new StartElementListener() {	// MEDIA: CONTENT (lower case)
				public void start(Attributes attributes) {
					WDTRssMediaContent mediaContent = parseMediaContent(attributes);
					item.mMediaContent.add(mediaContent);
				}
			});

			rssItem.getChild(MEDIA_TAG_URI, MEDIA_GROUP_TAG).getChild(MEDIA_TAG_URI, MEDIA_CONTENT_TAG).setStartElementListener(new StartElementListener() {	// MEDIA: GROUP > CONTENT (lower case)
				public void start(Attributes attributes) {
					WDTRssMediaContent mediaContent = parseMediaContent(attributes);
					item.mMediaContent.add(mediaContent);
				}
			});

			//-----------------------------------------------------------------------------------//
			// animation:______________________________________________________________________ //

			/*
			//<animation  width="240" height="180" 
			//            cycles="1" frameDuration="0.25" pauseDuration="0.5"
			//            >
			//  <frame url="example1.jpg" />
			//  <frame url="example2.jpg" />
			//  <frame url="example3.jpg" />
			//  <frame url="example4.jpg" />
			//</animation>
			 */

			// Start element
			final String ANIMATION_TAG_URI = "urn:x-valteno.com:rss-animation-extension-1.0";
			final String ANIMATION_TAG = "animation";
			final String WIDTH_ATTRIBUTE = "width";
			final String HEIGHT_ATTRIBUTE = "height";
			final String CYCLES_ATTRIBUTE = "cycles";
			final String FRAME_DURATION_ATTRIBUTE = "frameDuration";
			final String PAUSE_DURATION_ATTRIBUTE = "pauseDuration";

			// Child element(s)
			final String ANIMATION_FRAME_TAG = "frame";
			final String URL_ATTRIBUTE = "url";

			rssItem.getChild(ANIMATION_TAG_URI, ANIMATION_TAG).setStartElementListener(new StartElementListener() {	// ANIMATION

				@Override
				public void start(Attributes inAttributes) {
					// Parse values
					int width = 0;
					int height = 0;
					int cycles = 0;
					float frameDuration = 0f;
					float pauseDuration = 0f;
					// Integer.parseInt throws NumberFormatException on null and Float.parseFloat
					// throws NullPointerException, so one missing or bad attribute resets all five
					// values. For example, width="240" height="180" with no cycles attribute gives
					// width and height 0 as well.
					try {
						width = Integer.parseInt(inAttributes.getValue(WIDTH_ATTRIBUTE));
						height = Integer.parseInt(inAttributes.getValue(HEIGHT_ATTRIBUTE));

						cycles = Integer.parseInt(inAttributes.getValue(CYCLES_ATTRIBUTE));
						frameDuration = Float.parseFloat(inAttributes.getValue(FRAME_DURATION_ATTRIBUTE));
						pauseDuration = Float.parseFloat(inAttributes.getValue(PAUSE_DURATION_ATTRIBUTE));
					} catch (java.lang.NumberFormatException | java.lang.NullPointerException exception) {
						width = 0;
						height = 0;
						cycles = 0;
						frameDuration = 0f;
						pauseDuration = 0f;
					}

					// Create data objects
					WDTRssMediaSize frameImageSize = new WDTRssMediaSize(width, height);
					WDTRssItemAnimation animationTag = new WDTRssItemAnimation();
					animationTag.mSize = frameImageSize;
					animationTag.mCycles = cycles;
					animationTag.mFrameDuration = frameDuration;
					animationTag.mPauseDuration = pauseDuration;

					// Attach animation metadata tag to item
					item.mAnimation = animationTag;
				}

			});

			// This relies on the enclosing animation start listener having already set mAnimation
			// for this item, since a frame only matches as a child of animation.
			rssItem.getChild(ANIMATION_TAG_URI, ANIMATION_TAG).getChild(ANIMATION_TAG_URI, ANIMATION_FRAME_TAG).setStartElementListener(new StartElementListener() {	// FRAME
				@Override
				public void start(Attributes inAttributes) {
					String frameUrl = inAttributes.getValue(URL_ATTRIBUTE);

					item.mAnimation.mFrameUrls.add(frameUrl);
				}
			});

			// Parse XML
			try {
				// The first argument holds the whole response text decoded in parseObject.
				String stringBuffer =  new String(inUrlString[0]);
				Xml.parse(stringBuffer, xmlRoot.getContentHandler());
			} catch (SAXException e) {
				// On a SAX error the items completed before the error are still returned, and the
				// partly filled scratch item is dropped.
				e.printStackTrace();
			}

			return items;
		}

		protected void deliverItems(ArrayList<WDTRssItem> inItems)
		{
			// If the feed has been garbage collected, the parsed items are discarded.
			WDTRssFeed feed = feedRef.get();
			if (feed != null)
			{
				// The list is replaced wholesale rather than merged, and the same list is passed
				// to observers.
				feed.mFeedItems = inItems;
				feed.setChanged();
				feed.notifyObservers(inItems);
			}
		}

		// Strip HTML tags from incoming string
		private String stripHtml(String inHtmlString) {
			String htmlString = inHtmlString;

			// Check for null string
			if (htmlString != null) {
				// fromHtml drops markup and decodes entities. Escaped tags such as &lt;br/&gt;
				// come out as literal text "<br/>", which the patterns below turn into spaces.
				htmlString = Html.fromHtml(htmlString).toString();

				// The self-closing form is removed first. Otherwise the lazy pattern of the next
				// line would also match it, so the order here has no effect on the result, but
				// both forms are covered.
				htmlString = htmlString.replaceAll("<(img|input|br|hr|link|base|basefont|frame|iframe|meta" +
						"|area|col|param|div|span).*?/>", " ");
				htmlString = htmlString.replaceAll("<(img|input|br|hr|link|base|basefont|frame|iframe|meta" +
						"|area|col|param|div|span).*?>", " ");
				htmlString = htmlString.replaceAll("</(img|input|br|hr|link|base|basefont|frame|iframe|meta" +
						"|area|col|param|div|span)>", " ");

				// line feed \n, nbs &#160;, obj &#xfffc;
				htmlString = htmlString.replace((char)10,' ');
				htmlString = htmlString.replace((char)160,' ');
				htmlString = htmlString.replace((char)65532,' ');

				// This is a single pass over non-overlapping pairs: three spaces become two, and
				// four become two.
				htmlString = htmlString.replaceAll("  "," ");


				htmlString = htmlString.trim();		
			}
			else {
				htmlString = "";
			}

			return htmlString;
		}

		/**
		 * A missing bitrate or fileSize is read as "0". Both share one catch, so bitrate="high"
		 * with fileSize="1000" stores 0 for both, because the file size is never parsed.
		 */
		private WDTRssMediaContent parseMediaContent(Attributes inAttributes){
			WDTRssMediaContent mediaContent = new WDTRssMediaContent();
			mediaContent.mUrl = inAttributes.getValue(URL_ATTRIBUTE);
			mediaContent.mType = inAttributes.getValue(TYPE_ATTRIBUTE);
			mediaContent.mMedium = inAttributes.getValue(MEDIUM_ATTRIBUTE);
			try{
				String value = inAttributes.getValue(BITRATE_ATTRIBUTE);
				mediaContent.mBitrate = Long.parseLong(value != null?value:"0");
				value = inAttributes.getValue(FILESIZE_ATTRIBUTE);
				mediaContent.mFileSize = Long.parseLong(value != null?value:"0");
			} catch (java.lang.NumberFormatException exception) {
				mediaContent.mBitrate = 0;
				mediaContent.mFileSize = 0;
			}

			//milliseconds
			String value = inAttributes.getValue(DURATION_ATTRIBUTE);
			try {
				// Seconds are converted to milliseconds and the fraction is truncated. For
				// example, "12.5" gives 12500 and "0.0004" gives 0.
				mediaContent.mDuration = (long) (Double.parseDouble(value != null?value:"0") * 1000);
			} catch (java.lang.NumberFormatException exception) {
				mediaContent.mDuration = 0;
			}

			mediaContent.mSize = new WDTRssMediaSize();
			try{
				String width = inAttributes.getValue(WIDTH_ATTRIBUTE);
				String height = inAttributes.getValue(HEIGHT_ATTRIBUTE);
				// Width and height are parsed only when isValid accepts them. One unparsable value
				// zeroes both.
				mediaContent.mSize.mWidth = WDTStringUtils.isValid(width) ? Float.parseFloat(width) : 0f;
				mediaContent.mSize.mHeight = WDTStringUtils.isValid(height) ? Float.parseFloat(height) : 0f;
			} catch (java.lang.NumberFormatException exception) {
				mediaContent.mSize.mWidth = 0f;
				mediaContent.mSize.mHeight = 0f;
			}

			return mediaContent;
		}
	}
}
