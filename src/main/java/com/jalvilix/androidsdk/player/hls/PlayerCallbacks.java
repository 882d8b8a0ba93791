/*
 * Maps stream positions from the parsed playlist to block and ad transitions and reports them to
 * an HlsStreamListener. updatePlayhead drives it. The first call sends the list of pods, and each
 * call finds the block and ad that hold the stream time, closes the old ones and opens the new
 * ones, then reports the playhead. currentBlock and currentAd hold the last positions reported,
 * with -1 meaning none, and seekTo reads currentBlock to report where the seek starts. Content
 * time leaves the pods out, so the listener can show a content-only timeline.
 */
package com.jalvilix.androidsdk.player.hls;

import com.jalvilix.androidsdk.player.hls.MediaPlaylistParser.Ad;
import com.jalvilix.androidsdk.player.hls.MediaPlaylistParser.Block;
import com.jalvilix.androidsdk.player.hls.MediaPlaylistParser.MediaPlaylist;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Follows the playhead of a stream through its timeline of content blocks (chapters) and ad pods,
 * telling the listener where each block and ad starts and ends. Durations and seeks are in
 * content time, which leaves the ads out.
 */
public class PlayerCallbacks extends com.jalvilix.androidsdk.player.callbacks.PlayerCallbacks {

    private final MediaPlaylist playlist;
    private final HlsStreamListener listener;
    /**
     * Summed once in the constructor from the content blocks. For example, 30 s of content, a 15 s
     * pod and 60 s of content give 90.
     */
    private final double contentDuration;
    private int currentBlock = -1;
    private int currentAd = -1;
    /**
     * Set on the first playhead update, so the pod list is sent once per instance.
     */
    private boolean adListSent = false;

    public PlayerCallbacks(MediaPlaylist playlist, HlsStreamListener listener) {
        this.playlist = playlist;
        this.listener = listener;
        double content = 0;
        for (Block block : playlist.blocks) {
            if (!block.isAdPod) {
                content += block.duration;
            }
        }
        contentDuration = content;
    }

    /**
     * Content duration in seconds.
     */
    public double getDuration() {
        return contentDuration;
    }

    /**
     * Seeks to a content time; the listener gets the matching stream time.
     */
    public synchronized void seekTo(double contentTs) {
        // Walks the content blocks only, subtracting each one passed. With content at 0-30, a pod
        // at 30-45 and content at 45-105, seekTo(40) passes the first block (30 s) and lands 10 s
        // into the third, giving stream time 55 and block 2.
        double passed = 0;
        int dest = -1;
        double destTs = 0;
        for (int i = 0; i < playlist.blocks.size(); i++) {
            Block block = playlist.blocks.get(i);
            if (block.isAdPod) {
                continue;
            }
            dest = i;
            // min clamps a time past the end to the end of the last content block; seekTo(100) in
            // the layout above gives 105. A result below 0 is raised to 0 further down.
            destTs = block.start + Math.min(contentTs - passed, block.duration);
            if (contentTs < passed + block.duration) {
                break;
            }
            passed += block.duration;
        }
        if (dest >= 0) {
            // Passes the block reported last, which is -1 before any update. Nothing is sent when
            // the playlist has no content blocks.
            listener.onSeekRequested(Math.max(destTs, 0), currentBlock, dest);
        }
    }

    /**
     * Takes the stream time in seconds.
     */
    public synchronized void updatePlayhead(double originalTs) {
        if (!adListSent) {
            adListSent = true;
            // Sent before any block event, so the listener knows all pods first.
            sendAdList();
        }

        int blockIndex = blockAt(originalTs);
        // Any change closes the current block first, including leaving the timeline or landing in
        // a gap (-1), so each end comes before the next start.
        if (blockIndex != currentBlock) {
            endBlock();
            currentBlock = blockIndex;
            if (blockIndex >= 0) {
                Block block = playlist.blocks.get(blockIndex);
                if (block.isAdPod) {
                    listener.onAdPodStarted(podIndex(blockIndex), block.ads.size(), block.duration, adDurations(block), podType(blockIndex));
                } else {
                    // The chapter start is given in content time, so earlier pods are not counted.
                    listener.onChapterStarted(blockIndex, block.duration, contentTime(block.start));
                }
            }
        }

        if (currentBlock >= 0 && playlist.blocks.get(currentBlock).isAdPod) {
            Block block = playlist.blocks.get(currentBlock);
            int adIndex = adAt(block, originalTs);
            // Checked on each update inside a pod. Moving from one ad to the next ends the old ad
            // before the new one starts.
            if (adIndex != currentAd) {
                if (currentAd >= 0) {
                    listener.onAdEnded(currentAd);
                }
                currentAd = adIndex;
                if (adIndex >= 0) {
                    Ad ad = block.ads.get(adIndex);
                    // The ad's info is sent twice: once as JSON, and once as the raw map together
                    // with the pod's details.
                    listener.onAdStarted(adIndex, ad.duration, new JSONObject(ad.info));
                    listener.onVastAdStarted(ad.info, podIndex(currentBlock), block.ads.size(), contentTime(block.start), block.duration, podType(currentBlock), adDurations(block), adIndex, ad.duration);
                }
            }
        }

        // The position is sent in both time bases; stream time 50 in the layout above is content
        // time 35.
        listener.onPlayheadUpdated(contentTime(originalTs), contentDuration, originalTs, currentBlock, currentAd);
    }

    private void endBlock() {
        if (currentBlock < 0) {
            return;
        }
        if (playlist.blocks.get(currentBlock).isAdPod) {
            if (currentAd >= 0) {
                listener.onAdEnded(currentAd);
            }
            // Clearing the ad here lets the next pod start its first ad fresh.
            currentAd = -1;
            listener.onAdPodEnded();
        } else {
            // Always reported as graceful.
            listener.onChapterEnded(currentBlock, true);
        }
    }

    private void sendAdList() {
        List<Block> pods = new ArrayList<Block>();
        for (Block block : playlist.blocks) {
            if (block.isAdPod) {
                pods.add(block);
            }
        }
        double[] durs = new double[pods.size()];
        double[] ats = new double[pods.size()];
        for (int i = 0; i < pods.size(); i++) {
            durs[i] = pods.get(i).duration;
            // Durations are in stream seconds and start points in content time. The pod at stream
            // 30 above is at 30 in both, since no pod comes before it.
            ats[i] = contentTime(pods.get(i).start);
        }
        listener.onAdListReceived(durs, ats);
    }

    private int blockAt(double originalTs) {
        for (int i = 0; i < playlist.blocks.size(); i++) {
            Block block = playlist.blocks.get(i);
            // The interval is half-open, so a time equal to a block's end belongs to the next
            // block, and a time at or after the playlist end gives -1.
            if (originalTs >= block.start && originalTs < block.start + block.duration) {
                return i;
            }
        }
        return -1;
    }

    private int adAt(Block block, double originalTs) {
        for (int i = 0; i < block.ads.size(); i++) {
            Ad ad = block.ads.get(i);
            if (originalTs >= ad.start && originalTs < ad.start + ad.duration) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stream time less the ads before it; inside a pod, the content time where the pod stands.
     */
    private double contentTime(double originalTs) {
        double ads = 0;
        for (Block block : playlist.blocks) {
            if (block.isAdPod && block.start < originalTs) {
                // At stream 40, which is 10 s into the pod starting at 30, only those 10 s are
                // taken away. That gives 30, the content time where the pod stands.
                ads += Math.min(block.duration, originalTs - block.start);
            }
        }
        return originalTs - ads;
    }

    private int podIndex(int blockIndex) {
        // Counts the pods before the block, so the first pod is 0.
        int index = 0;
        for (int i = 0; i < blockIndex; i++) {
            if (playlist.blocks.get(i).isAdPod) {
                index++;
            }
        }
        return index;
    }

    private String podType(int blockIndex) {
        // The type comes from block position alone: the first block is preroll, the last is
        // postroll and any other is midroll.
        if (blockIndex == 0) {
            return "preroll";
        }
        return blockIndex == playlist.blocks.size() - 1 ? "postroll" : "midroll";
    }

    private double[] adDurations(Block block) {
        double[] durations = new double[block.ads.size()];
        for (int i = 0; i < durations.length; i++) {
            durations[i] = block.ads.get(i).duration;
        }
        return durations;
    }
}
