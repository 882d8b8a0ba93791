/*
 * Walks a media playlist line by line, keeping a running stream time to which each #EXTINF segment
 * duration adds. Segments outside a cue pair go into content blocks, each made at the first
 * segment after the start or after a cue-in. Segments between cue-out and cue-in go into a pod
 * block, split into ads at each asset tag. The result lists the blocks in stream order with their
 * start times and summed durations, plus the total.
 */
package com.jalvilix.androidsdk.player.hls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an HLS media playlist into its timeline of blocks: content runs and ad pods. A pod runs
 * from #EXT-X-CUE-OUT to #EXT-X-CUE-IN; each #EXT-X-ASSET inside it starts one ad, whose attributes
 * (names in lower case) are the ad's info.
 */
public class MediaPlaylistParser {

    /**
     * A value is either double-quoted, and then may contain commas, or runs up to the next comma.
     * For ID=7,URI="a,b" this gives ID -> 7 and URI -> a,b.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=(\"[^\"]*\"|[^,]*)");

    public static class Ad {
        public double start;
        public double duration;
        public Map<String, String> info = new HashMap<String, String>();
    }

    public static class Block {
        public boolean isAdPod;
        /**
         * Start and length in stream seconds
         */
        public double start;
        public double duration;
        public List<Ad> ads = new ArrayList<Ad>();
    }

    public static class MediaPlaylist {
        public List<Block> blocks = new ArrayList<Block>();
        public double duration;
    }

    public MediaPlaylist parse(String body) {
        MediaPlaylist playlist = new MediaPlaylist();
        Block block = null;
        Map<String, String> pendingAd = null;
        double time = 0;
        for (String line : body.split("\r?\n")) {
            line = line.trim();
            // CUE-OUT-CONT also starts with CUE-OUT, so it is excluded to keep a continuing break
            // in the same pod. The empty map makes the pod's first segment start an ad even
            // without an asset tag.
            if (line.startsWith("#EXT-X-CUE-OUT") && !line.startsWith("#EXT-X-CUE-OUT-CONT")) {
                pendingAd = new HashMap<String, String>();
                block = newBlock(playlist, true, time);
            } else if (line.startsWith("#EXT-X-CUE-IN")) {
                // Ending the block makes the next segment open a fresh content block, so content
                // on either side of a pod is never merged.
                block = null;
                pendingAd = null;
            } else if (line.startsWith("#EXT-X-ASSET:") && block != null && block.isAdPod) {
                // Replaces any pending map, so an asset tag right after the cue-out gives its
                // attributes to the first ad. Asset tags outside a pod are ignored.
                pendingAd = attributes(line.substring("#EXT-X-ASSET:".length()));
            } else if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                // Only the number before the comma counts: "#EXTINF:6.006,title" gives 6.006. Text
                // that is not a number throws NumberFormatException out of parse.
                double duration = Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
                if (block == null) {
                    block = newBlock(playlist, false, time);
                }
                // A new ad begins at the first segment after the cue-out or after an asset tag;
                // later segments belong to the last ad.
                if (block.isAdPod && (pendingAd != null || block.ads.isEmpty())) {
                    Ad ad = new Ad();
                    ad.start = time;
                    if (pendingAd != null) {
                        ad.info = pendingAd;
                    }
                    block.ads.add(ad);
                    pendingAd = null;
                }
                if (block.isAdPod) {
                    // For example, a pod of 6 s, 6 s, then an asset tag and 4 s gives ads of 12 s
                    // and 4 s, and the pod lasts 16 s.
                    block.ads.get(block.ads.size() - 1).duration += duration;
                }
                block.duration += duration;
                time += duration;
            }
        }
        // The sum of all segments, pods included.
        playlist.duration = time;
        return playlist;
    }

    private Block newBlock(MediaPlaylist playlist, boolean isAdPod, double start) {
        Block block = new Block();
        block.isAdPod = isAdPod;
        block.start = start;
        playlist.blocks.add(block);
        return block;
    }

    private Map<String, String> attributes(String list) {
        Map<String, String> map = new HashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(list);
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.startsWith("\"")) {
                // Drops the surrounding quotes.
                value = value.substring(1, value.length() - 1);
            }
            map.put(matcher.group(1).toLowerCase(Locale.ROOT), value);
        }
        return map;
    }
}
