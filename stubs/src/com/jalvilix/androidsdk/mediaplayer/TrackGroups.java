// Stand-in for the Jalvilix media pipeline (renderer/codec, not rebuilt): the track groups of a stream.
package com.jalvilix.androidsdk.mediaplayer;

public class TrackGroups {
}
