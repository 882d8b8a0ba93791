package com.jalvilix.androidsdk.player.hls;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the variant streams of an HLS master playlist (#EXT-X-STREAM-INF, then the URI line),
 * resolved against the playlist's own URL.
 */
public class MasterPlaylistParser {

    private static final String TAG = MasterPlaylistParser.class.getSimpleName();

    private final List<String> variantUrls = new ArrayList<String>();

    public void parse(String url, String body) {
        variantUrls.clear();
        boolean variantNext = false;
        boolean mediaPlaylist = false;
        for (String line : body.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (line.startsWith("#EXTINF")) {
                mediaPlaylist = true;
            } else if (variantNext && line.length() > 0 && !line.startsWith("#")) {
                try {
                    variantUrls.add(new URL(new URL(url), line).toString());
                } catch (MalformedURLException e) {
                    AnvtLog.e(TAG, "Invalid variant URL: " + line);
                }
                variantNext = false;
            }
        }
        // A media playlist given as master is its own only variant
        if (variantUrls.isEmpty() && mediaPlaylist) {
            variantUrls.add(url);
        }
    }

    /**
     * The first variant listed, the one HLS starts with; null when there is none.
     */
    public String getVariantUrl() {
        return variantUrls.isEmpty() ? null : variantUrls.get(0);
    }
}
