package com.jalvilix.androidsdk.player.hls;

import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the timeline events of an HLS stream with ad pods. Times are in seconds; "relative"
 * times count content only, "original" times count the whole stream.
 */
public interface HlsStreamListener {

    void onVastPositionSet(double seconds);

    void onVastAdStarted(Map<String, String> vastInfo, int podIndex, int numAds, double contentTs, double totalDuration, String type, double[] durations, int adIndex, double adDuration);

    void onAdPodStarted(int adPodIndex, int numAds, double totalDuration, double[] durations, String adPodType);

    void onAdStarted(int index, double duration, JSONObject adInfo);

    void onAdEnded(int index);

    void onAdPodEnded();

    void onChapterStarted(int index, double duration, double startTS);

    void onChapterEnded(int index, boolean graceful);

    void onSeekRequested(double destTS, int currBlock, int destBlock);

    void onAdListReceived(double[] durs, double[] ats);

    void onPlayheadUpdated(double relativeTime, double duration, double originalTime, int currBlockIndex, int currAdIndex);
}
