package com.valsalor.dvsdk.utils;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the measurement server's tracking data out of a VAST document.
 */
public class VastFileReader {
    public static final String DV_TAG = "DV_TAG";
    private static final List<String> EVENTS = Arrays.asList("start", "pause", "mute", "firstQuartile", "midpoint",
            "thirdQuartile", "complete");

    /**
     * The DV tag is the URL of the &lt;Impression id="DV_TAG"&gt; element. For each event of EVENTS the
     * map holds the query string of the first &lt;Tracking event="..."&gt; URL on the tag's host; other
     * vendors' trackers are left out. Without a DV tag, or for a stream that is no XML, the map is
     * empty.
     */
    public static Map<String, String> GetVastUrlParams(InputStream inputStream) {
        Map<String, String> params = new HashMap<>();
        List<String[]> trackers = new ArrayList<>();
        String dvTag = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("Impression".equals(parser.getName()) && DV_TAG.equals(parser.getAttributeValue(null, "id"))) {
                    dvTag = parser.nextText().trim();
                } else if ("Tracking".equals(parser.getName())) {
                    String event = parser.getAttributeValue(null, "event");
                    trackers.add(new String[]{event, parser.nextText().trim()});
                }
            }
        } catch (Exception e) {
            return new HashMap<>();
        }
        if (dvTag == null || dvTag.isEmpty()) {
            return params;
        }
        params.put(DV_TAG, dvTag);
        String dvHost = Uri.parse(dvTag).getHost();
        for (String[] tracker : trackers) {
            Uri uri = Uri.parse(tracker[1]);
            if (EVENTS.contains(tracker[0]) && !params.containsKey(tracker[0]) && dvHost != null
                    && dvHost.equals(uri.getHost())) {
                params.put(tracker[0], uri.getEncodedQuery() != null ? uri.getEncodedQuery() : "");
            }
        }
        return params;
    }
}
