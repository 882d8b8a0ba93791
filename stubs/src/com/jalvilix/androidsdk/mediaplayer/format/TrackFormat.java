// Stand-in for the Jalvilix media pipeline (renderer/codec, not rebuilt): the format of a track.
package com.jalvilix.androidsdk.mediaplayer.format;

public class TrackFormat {
    public int bitrate;
}
