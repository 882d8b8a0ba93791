package com.valteno.android.location.xml;

import android.util.Log;
import android.util.Xml;

import com.google.gson.JsonObject;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.networking.WDTUrlCallback;
import com.valteno.android.utils.WDTStringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Stack;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base for feed parsers. Subclasses implement parseFeed, and results reach the listener: a list on
 * success, or null when the download fails or parsing throws.
 */
public abstract class WDTXmlParser {

	private WDTXmlParserListener listener;

	public WDTXmlParser(WDTXmlParserListener inListener) {
		listener = inListener;
	}

	public void downloadAndParse(String inUrlString) {
		if (null != listener) {
			downloadFeed(inUrlString);
		}
	}

	public void parse(byte[] inData) {
		// With no listener or null data nothing is parsed and no callback is made.
		if (null != listener && null != inData) {
			InputStream stream = new ByteArrayInputStream(inData);
			if (null != stream) {
				parseStream(stream);
			}
		}
	}

	/***********************************************************
	 * Private Methods
	 ***********************************************************/
	/*
	 * downloads the xml feed at the given url
	 * inFeedUrl
	 * 		the url of the feed to download
	 */
	private void downloadFeed(String inFeedUrl) {
		Request request = new Request.Builder().url(inFeedUrl).build();
		WDTUrlCallback callback = new WDTUrlCallback(true) {

			@Override
			public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
				// This goes through parse(), so a null body produces no listener callback at all.
				parse(inData);
			}

			@Override
			public void onFailure(Call inCall, Response inResponse, IOException inException) {
				if (listener != null) {
					listener.onFeedParsed(null);
				}
			}
		};

		// The call is asynchronous; the listener is invoked later from the callback, never from
		// within this method.
		WDTLocationManager.getInstance().httpClient().newCall(request).enqueue(callback);
	}

	/*
	 * parse the feed stream and get the array of parsed items
	 * inInputStream
	 * 		the feed stream
	 */
	private void parseStream(InputStream inInputStream) {
		XmlPullParser parser;
		List<?> objectList = null;

		try {
			parser = Xml.newPullParser();
			// With namespaces on, require() in parseTag can match namespace and tag name
			// separately.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(inInputStream, null);
			// Moves to the root START_TAG, so parseFeed always starts on a start tag. It throws if
			// the first non-whitespace content is not a tag.
			parser.nextTag();
			objectList = parseFeed(parser);
		} catch (XmlPullParserException e) {
			Log.e("WDTXmlParser", e.toString());
		} catch (IOException e) {
			Log.e("WDTXmlParser", e.toString());
		} catch (Exception e) {
			Log.e("WDTXmlParser", e.toString());
		} finally {
			try {
				inInputStream.close();
			} catch (IOException e) {
			}
			// This runs in finally, so each parse reports exactly once. The result is null if
			// anything threw, including exceptions from the subclass parseFeed.
			if (null != listener) {
				listener.onFeedParsed(objectList);
			}
		}
	}

	public interface WDTXmlParserListener {
		public void onFeedParsed(List<?> objectList);
	}

	/***********************************************************
	 * Protected Methods
	 ***********************************************************/
	/*
	 * reads the xml feed
	 * inParser
	 * 		the parser to read with
	 * return
	 * 		an array of data from the feed
	 */
	protected abstract List<?> parseFeed(XmlPullParser inParser) throws XmlPullParserException, IOException;

	/*
	 * skips all the tags until the given tag ends
	 * inParser
	 * 		the parser to read with
	 */
	protected void skipToTagEnd(XmlPullParser inParser) throws XmlPullParserException, IOException {
		// This stops at the first END_TAG of any element. It only reaches the current tag's end
		// when that tag has no child elements; use skipTag for nested content.
		if (inParser.getEventType() != XmlPullParser.END_TAG) {
			while (inParser.next() != XmlPullParser.END_TAG) {
				// DO NOTHING
			}
		}
	}

	/*
	 * skips the parse up to the end of the current tag
	 */
	protected void skipTag(XmlPullParser inParser) throws XmlPullParserException, IOException {
		if (inParser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}

		// Depth counts open elements from the current one. For <a><b/></a>: b start gives 2, b end
		// gives 1, a end gives 0. The parser is left on a's END_TAG.
		int depth = 1;
		while (depth != 0) {
			switch (inParser.next()) {
				case XmlPullParser.END_TAG: {
					depth--;
				}
				break;
				case XmlPullParser.START_TAG: {
					depth++;
				}
				break;

				// Do nothing for rest
				case XmlPullParser.START_DOCUMENT:
				case XmlPullParser.END_DOCUMENT:
				case XmlPullParser.TEXT:
				default: {
				}
				break;
			}
		}
	}

	/*
	 * reads the text in the current tag
	 * inParser
	 * 		the parser to collect text with
	 * return
	 * 		the text found in the tag
	 */
	protected String readText(XmlPullParser inParser) throws XmlPullParserException, IOException {
		String result = "";

		// An empty tag returns "" with the parser already on its END_TAG. Text is followed by
		// nextTag to reach the END_TAG, which throws if an element follows the text.
		if (inParser.next() == XmlPullParser.TEXT) {
			result = inParser.getText().trim();
			inParser.nextTag();
		}

		return result;
	}

	/*
	 * parses a the text from a simple tag
	 * inParser
	 * 		the parser to read with
	 * inNameSpace
	 * 		the name space of the given tag
	 * inTag
	 * 		the name of the tag
	 * return
	 * 		the text associated within the given tag
	 */
	protected String parseTag(XmlPullParser inParser, String inNameSpace, String inTag) throws XmlPullParserException,
			IOException {
		// A null namespace or tag name matches any value. On return the parser sits on this tag's
		// END_TAG.
		inParser.require(XmlPullParser.START_TAG, inNameSpace, inTag);
		String text = readText(inParser).trim();
		inParser.require(XmlPullParser.END_TAG, inNameSpace, inTag);
		return text;
	}

	public static JsonObject parseXmlToJson(byte[] inData) {
		JsonObject rootObject = null;
		JsonObject parentObject = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new ByteArrayInputStream(inData), null);

			int eventType = parser.getEventType();
			Stack<JsonObject> stack = new Stack<>();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// 0 = Start Document
				if (eventType == XmlPullParser.START_DOCUMENT) {
					rootObject = new JsonObject();
					stack.push(rootObject);
					Log.d("WDTXml", "Start document");
					// 2 = Start Tag
				} else if (eventType == XmlPullParser.START_TAG) {
					// Each start tag gets a fresh object holding its attributes by name.
					JsonObject obj = new JsonObject();
					parentObject = obj;
					stack.push(obj);
					Log.d("WDTXml", "Start tag " + parser.getName());
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String key = parser.getAttributeName(i);
						String value = parser.getAttributeValue(i);
						parentObject.addProperty(key, value);
						Log.d("WDTXml", "Key: " + key + " Value: " + value);
					}
					// 3 = End Tag
				} else if (eventType == XmlPullParser.END_TAG) {
					parentObject = stack.pop();
					if (!stack.isEmpty()) {
						stack.peek().add(parser.getName(), parentObject);
					}
					// 4 = Text
				} else if (eventType == XmlPullParser.TEXT) {
					String text = parser.getText().trim();
					// Whitespace-only text is skipped. Other text is stored under "text" on
					// parentObject, which after an END_TAG is the object just popped.
					if (WDTStringUtils.isValid(text)) {
						parentObject.addProperty("text", text);
						Log.d("WDTXml", "Text " + parser.getText());
					}
				}
				try {
					eventType = parser.next();
				} catch (IOException e) {
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			rootObject = null;
		}
		return rootObject;
	}
}
